/*
 * Declares a destination that takes bytes from a Buffer and supports flush, timeout and close.
 */
package okio;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Sink extends Closeable, Flushable {
  void write(Buffer source, long byteCount);

  @Override void flush() throws IOException;

  Timeout timeout();

  @Override void close();
}
