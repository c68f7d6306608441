/*
 * Checks that a Buffer's snapshot of data spread over several segments acts like a plain
 * ByteString of the same bytes. It writes 20000 patterned bytes and skips three, so the head
 * segment is only partly read. It then compares size, contents, byte reads on each side of the
 * first segment edge, equality and hash, substrings and rangeEquals across that edge. Finally it
 * clears the buffer and fills a new one to check the snapshot keeps its bytes, and writes the
 * snapshot twice into another buffer.
 */
package okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SegmentedByteStringTest {
    private static final int FIRST = Segment.SIZE - 3; // bytes left in the head segment after skip(3)

    private static byte[] bytes() {
        byte[] bytes = new byte[20000];
        // Neighbouring bytes differ by 31 (mod 256), so a range shifted by one position never
        // matches the unshifted range.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }

    @Test public void snapshotOfSeveralSegments() throws Exception {
        Buffer buffer = new Buffer().write(bytes());
        buffer.skip(3);
        byte[] expected = Arrays.copyOfRange(bytes(), 3, 20000);
        ByteString plain = ByteString.of(expected);
        ByteString snapshot = buffer.snapshot();

        // The project's class, not the okio jar's, is the one loaded.
        assertSame(SegmentedByteString.class, snapshot.getClass());
        assertNotEquals(Buffer.class.getProtectionDomain().getCodeSource().getLocation(),
                SegmentedByteString.class.getProtectionDomain().getCodeSource().getLocation());

        assertEquals(expected.length, snapshot.size());
        assertArrayEquals(expected, snapshot.toByteArray());
        // FIRST - 1 is the last byte of the head segment and FIRST is the first byte of the next,
        // so these two reads cross the segment edge.
        assertEquals(expected[FIRST - 1], snapshot.getByte(FIRST - 1));
        assertEquals(expected[FIRST], snapshot.getByte(FIRST));
        assertEquals(expected[expected.length - 1], snapshot.getByte(expected.length - 1));
        // A read one past the end must throw ArrayIndexOutOfBoundsException; returning normally
        // fails the test.
        try {
            snapshot.getByte(expected.length);
            throw new AssertionError("no exception");
        } catch (ArrayIndexOutOfBoundsException expectedException) {
        }

        assertEquals(plain, snapshot);
        assertEquals(snapshot, plain);
        assertEquals(plain.hashCode(), snapshot.hashCode());
        assertEquals(plain.hashCode(), snapshot.hashCode());
        byte[] other = expected.clone();
        other[other.length - 1]++;
        assertNotEquals(snapshot, ByteString.of(other));
        assertEquals(plain.substring(0, 10000), buffer.snapshot(10000));

        // A 20-byte slice from 10 bytes before the edge to 10 bytes after it, so both segments are
        // compared.
        ByteString across = ByteString.of(expected, FIRST - 10, 20);
        assertEquals(across, snapshot.substring(FIRST - 10, FIRST + 10));
        assertTrue(snapshot.rangeEquals(FIRST - 10, across, 0, 20));
        assertTrue(snapshot.rangeEquals(FIRST - 10, expected, FIRST - 10, 20));
        // Starting one byte later shifts every byte against the pattern, so the comparison is
        // false.
        assertFalse(snapshot.rangeEquals(FIRST - 9, across, 0, 20));
        // A range that starts 10 bytes before the end but is 20 long runs past the end, and the
        // call gives false instead of throwing.
        assertFalse(snapshot.rangeEquals(expected.length - 10, expected, 0, 20));
        assertFalse(snapshot.rangeEquals(0, expected, expected.length - 10, 20));

        // Its segments are shared, so the buffer's reuse of memory leaves it intact.
        buffer.clear();
        new Buffer().write(new byte[20000]);
        assertEquals(plain, snapshot);

        Buffer out = new Buffer();
        out.write(snapshot);
        out.write(snapshot);
        assertEquals(2L * expected.length, out.size());
        assertEquals(plain, out.readByteString(expected.length));
        assertEquals(plain, out.readByteString());
    }
}
