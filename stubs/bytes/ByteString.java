// Stand-in for an outside byte-buffer library: an immutable string of bytes.
package bytes;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ByteString {
    /** The empty byte string. */
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    private final byte[] data;
    /** Cached hash; 0 means not yet computed. */
    private transient int hashCode;

    public ByteString(byte[] data) {
        this.data = data;
    }

    /** The backing array, not copied. */
    public byte[] internalArray() {
        return data;
    }

    /** The size, through the (possibly overridden) size(). */
    public int getSize() {
        return size();
    }

    /** The cached hash. */
    public int getHashCode() {
        return hashCode;
    }

    /** Keeps the cached hash. */
    public void setHashCode(int hash) {
        hashCode = hash;
    }

    public int size() {
        return data.length;
    }

    public byte getByte(int pos) {
        return data[pos];
    }

    public String utf8() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public String base64() {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * True if byteCount bytes from offset equal those of other from otherOffset; false when either
     * range is out of bounds.
     */
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        return offset >= 0 && offset <= data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Bounds.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
    }

    /** Compares through the other's rangeEquals, so a segmented view equals a plain one. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ByteString)) {
            return false;
        }
        ByteString other = (ByteString) o;
        return other.getSize() == data.length && other.rangeEquals(0, data, 0, data.length);
    }

    /** hash = 31 * hash + byte over the bytes, starting at 1, cached through getHashCode()/setHashCode(int). */
    @Override
    public int hashCode() {
        int cached = getHashCode();
        if (cached != 0) {
            return cached;
        }
        int hash = 1;
        for (byte b : data) {
            hash = hash * 31 + b;
        }
        setHashCode(hash);
        return hash;
    }

    /** The size and the bytes in hex, e.g. [size=2 hex=0aff]. */
    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return "[size=" + data.length + " hex=" + hex + "]";
    }
}
