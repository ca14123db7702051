/*
 * Presents the bytes of a Buffer's segment chain as one read-only byte string without copying
 * them, by keeping each segment's data array plus a directory that maps logical offsets to
 * segments. The constructor builds the directory and segmentIndex looks offsets up in it. getByte,
 * hashCode, rangeEquals, regionMatches and toByteArray walk the segments through that directory.
 * utf8, base64 and toString first copy everything into a contiguous ByteString.
 */
package bytes;

import java.util.Arrays;

public final class SegmentedByteString extends ByteString {
    /**
     * The first half holds each segment's cumulative end offset in this string and the second half
     * each segment's start position inside its data array; segments of 3 and 5 bytes cut to 6 give
     * [3, 6, pos0, pos1].
     */
    private final transient int[] directory;
    private final transient byte[][] segments;

    public SegmentedByteString(Buffer buffer, int byteCount) {
        // The superclass gets only the empty array; the bytes themselves are read through
        // segments.
        super(ByteString.EMPTY.internalArray());
        Bounds.checkOffsetAndCount(buffer.size(), 0L, byteCount);
        int offset = 0;
        int segmentCount = 0;
        // Counts how many segments are needed to cover byteCount; an empty segment in the chain
        // fails with an AssertionError.
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos");
            }
            offset += s.limit - s.pos;
            segmentCount++;
        }
        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];
        int filled = 0;
        int index = 0;
        Segment current = buffer.head;
        while (filled < byteCount) {
            this.segments[index] = current.data;
            filled += current.limit - current.pos;
            // The last segment may hold more bytes than needed, so its end is clamped to
            // byteCount, which makes the final end offset equal to the size.
            if (filled > byteCount) {
                filled = byteCount;
            }
            directory[index] = filled;
            directory[segments.length + index] = current.pos;
            // Sets shared on each segment whose data array this object now references.
            current.shared = true;
            index++;
            current = current.next;
        }
    }

    private final int segmentIndex(int pos) {
        // Searches for pos + 1 among the end offsets so that a position equal to an end falls into
        // the next segment: with ends [3, 6], pos 2 finds index 0, while pos 3 misses and its
        // insertion point 1 is returned.
        int i = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    private final ByteString toByteString() {
        return new ByteString(toByteArray());
    }

    @Override
    public int size() {
        return this.directory[this.segments.length - 1];
    }

    @Override
    public boolean equals(Object o) {
        if (o != this) {
            if (o instanceof ByteString) {
                ByteString other = (ByteString) o;
                if (other.getSize() == getSize() && regionMatches(0, other, 0, getSize())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String utf8() {
        return toByteString().utf8();
    }

    @Override
    public byte getByte(int pos) {
        Bounds.checkOffsetAndCount(this.directory[this.segments.length - 1], pos, 1L);
        int segment = segmentIndex(pos);
        // For pos 4 with ends [3, 6], segment 1 starts at logical offset 3, so the byte is read at
        // index 1 plus that segment's start position.
        int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
        int index = this.directory[this.segments.length + segment];
        return this.segments[segment][(pos - segmentOffset) + index];
    }

    @Override
    public int hashCode() {
        int cachedHash = getHashCode();
        // Zero means not yet computed, so a string whose hash really is 0 is recomputed on each
        // call.
        if (cachedHash != 0) {
            return cachedHash;
        }
        int hashCode = 1;
        int previousLimit = 0;
        int segmentCount = this.segments.length;
        for (int s = 0; s < segmentCount; s++) {
            byte[] data = this.segments[s];
            int pos = this.directory[segments.length + s];
            int limit = this.directory[s];
            int segmentSize = limit - previousLimit;
            for (int j = pos; j < segmentSize + pos; j++) {
                // A 31-based polynomial over every byte in order, starting from 1, so the result
                // depends only on the content and not on how it is split into segments.
                hashCode = (hashCode * 31) + data[j];
            }
            previousLimit = limit;
        }
        setHashCode(hashCode);
        return hashCode;
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Out-of-range offsets or counts return false rather than throwing.
        if (offset < 0 || offset > getSize() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        int currentOffset = offset;
        int currentOtherOffset = otherOffset;
        int remaining = byteCount;
        int segment = segmentIndex(offset);
        while (remaining > 0) {
            int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
            // Compares at most the bytes left in the current segment, then moves to the next
            // segment until byteCount bytes are covered.
            int count = Math.min(remaining, this.directory[segment] - segmentOffset + segmentOffset - currentOffset);
            int pos = this.directory[this.segments.length + segment] + (currentOffset - segmentOffset);
            if (!Bounds.arrayRangeEquals(this.segments[segment], pos, other, currentOtherOffset, count)) {
                return false;
            }
            currentOffset += count;
            currentOtherOffset += count;
            remaining -= count;
            segment++;
        }
        return true;
    }

    @Override
    public String base64() {
        return toByteString().base64();
    }

    public boolean regionMatches(int thisOffset, ByteString other, int otherOffset, int byteCount) {
        if (thisOffset < 0 || thisOffset > getSize() - byteCount) {
            return false;
        }
        int currentThisOffset = thisOffset;
        int currentOtherOffset = otherOffset;
        int remaining = byteCount;
        int segment = segmentIndex(thisOffset);
        while (remaining > 0) {
            int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
            int count = Math.min(remaining, this.directory[segment] - segmentOffset + segmentOffset - currentThisOffset);
            int pos = this.directory[this.segments.length + segment] + (currentThisOffset - segmentOffset);
            if (!other.rangeEquals(currentOtherOffset, this.segments[segment], pos, count)) {
                return false;
            }
            currentThisOffset += count;
            currentOtherOffset += count;
            remaining -= count;
            segment++;
        }
        return true;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int previousLimit = 0;
        int segmentCount = this.segments.length;
        for (int i = 0; i < segmentCount; i++) {
            int pos = this.directory[segments.length + i];
            int limit = this.directory[i];
            // Copies each segment's bytes to where the previous segment ended, so the result is
            // contiguous.
            ByteArrays.arraycopy(this.segments[i], pos, result, previousLimit, limit - previousLimit);
            previousLimit = limit;
        }
        return result;
    }

    @Override
    public String toString() {
        return toByteString().toString();
    }
}
