package okio;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {
  long read(Buffer sink, long byteCount);

  /** Returns the timeout for this source. */
  Timeout timeout();

  /**
   * Unlike Sink.close, this close may throw IOException.
   */
  @Override void close() throws IOException;
}
