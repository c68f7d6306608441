/*
 * Presents bytes that are still held in a buffer's segment arrays as one ByteString, without
 * copying them. The constructor walks the buffer's segment chain twice: first to count the
 * segments that cover byteCount bytes, then to record each segment's array, its cumulative end
 * offset and its start position. Byte-level reads find the segment holding a logical position by
 * binary-searching those cumulative offsets, then translate the position into an index in that
 * array. Text output, case conversion and substring first copy everything into a flat ByteString.
 */
package okio;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  /**
   * One array per segment, in buffer order, parallel to both halves of directory.
   */
  final transient byte[][] segments;

  /**
   * First segments.length entries are cumulative end offsets (exclusive), so the last equals
   * size(); second half holds each segment's start pos in its array. Segments of 3 bytes at pos 10
   * and 5 bytes at pos 0 give {3, 8, 10, 0}.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    // Passes no flat array to the base; the overrides below read from segments instead.
    super(null);
    // byteCount must lie within 0..buffer.size, so neither walk runs past the buffer's bytes.
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      // An empty segment would add a zero-width directory entry that segment() could resolve to.
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    segments = new byte[segmentCount][];
    directory = new int[segmentCount * 2];
    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += s.limit - s.pos;
      // Despite sharing more bytes, only report having up to byteCount.
      offset = Math.min(offset, byteCount);
      directory[segmentCount] = offset;
      directory[segmentCount + segments.length] = s.pos;
      // Marked shared because this string now references the segment's array.
      s.shared = true;
      segmentCount++;
    }
  }

  /** Returns a copy as a non-segmented byte string. */
  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  /**
   * Searches for pos + 1 among the end offsets. A hit means pos is that segment's last byte; a
   * miss gives ~insertion point, the first segment ending after pos. With {3, 8}: pos 2 finds 3 at
   * index 0; pos 3 searches 4 and lands at index 1.
   */
  private int segment(int pos) {
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public boolean equals(Object o) {
    return o == this || o instanceof ByteString && ((ByteString) o).size() == size()
        && rangeEquals(0, (ByteString) o, 0, size());
  }

  @Override public byte getByte(int pos) {
    // Throws unless 0 <= pos < size().
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int i = segment(pos);
    int segmentOffset = i == 0 ? 0 : directory[i - 1];
    byte[] segment = segments[i];
    // Logical position minus the segment's start offset, plus its pos in the array: pos 5 in {3,
    // 8, 10, 0} gives 5 - 3 + 0 = 2 in the second array.
    int segmentPos = pos - segmentOffset + directory[segments.length + i];
    return segment[segmentPos];
  }

  @Override public int hashCode() {
    // Zero marks the cached hash as not yet computed.
    int result = hashCode;
    if (result != 0) return result;

    // Polynomial hash 31 * h + b over every byte in logical order, seeded with 1.
    result = 1;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      for (int i = segmentPos, limit = nextSegmentOffset - (s == 0 ? 0 : directory[s - 1])
          + segmentPos; i < limit; i++) {
        result = 31 * result + segment[i];
      }
    }
    return hashCode = result;
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Out-of-range requests return false instead of throwing; bounds on other are left to
    // other.rangeEquals.
    if (offset < 0 || offset > size() - byteCount) return false;

    // Compares one chunk per segment, each the smaller of the bytes left to check and the bytes
    // left in that segment; only the first chunk can start partway into a segment.
    int segment = segment(offset);
    while (byteCount > 0) {
      int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
      int segmentSize = directory[segment] - segmentOffset;
      int stepSize = Math.min(byteCount, segmentSize - (offset - segmentOffset));
      int segmentPos = offset - segmentOffset + directory[segments.length + segment];
      if (!other.rangeEquals(otherOffset, segments[segment], segmentPos, stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      segment++;
    }

    return true;
  }

  @Override public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    // Unlike the ByteString overload, the array's bounds are checked here too.
    if (offset < 0 || offset > size() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int segment = segment(offset);
    while (byteCount > 0) {
      int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
      int segmentSize = directory[segment] - segmentOffset;
      int stepSize = Math.min(byteCount, segmentSize - (offset - segmentOffset));
      int segmentPos = offset - segmentOffset + directory[segments.length + segment];
      if (!Util.arrayRangeEquals(
          segments[segment], segmentPos, other, otherOffset, stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      segment++;
    }

    return true;
  }

  @Override public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override public ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public byte[] toByteArray() {
    // Concatenates each segment's visible bytes back to back.
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentOffsetStart = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int segmentSize = directory[s] - segmentOffsetStart;
      System.arraycopy(segments[s], segmentPos, result, segmentOffsetStart, segmentSize);
      segmentOffsetStart += segmentSize;
    }
    return result;
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override void write(Buffer buffer) {
    int segmentOffsetStart = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int segmentSize = directory[s] - segmentOffsetStart;
      // Each new Segment wraps the same array over pos..pos + size, so no bytes are copied.
      Segment segment = new Segment(
          segments[s], segmentPos, segmentPos + segmentSize, true, false);
      if (buffer.head == null) {
        // Into an empty buffer, the segment becomes a one-element circular list linked to itself.
        buffer.head = segment.next = segment.prev = segment;
      } else {
        // Otherwise it is pushed after head.prev, the tail of the circular list, appending in
        // order.
        buffer.head.prev.push(segment);
      }
      segmentOffsetStart += segmentSize;
    }
    // Size grows once by the total after every segment is linked.
    buffer.size += segmentOffsetStart;
  }
}
