// Stand-in for an outside byte-buffer library: array helpers.
package bytes;

public final class ByteArrays {
    /** Copies length bytes of src from srcPos to dest at destPos. */
    public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }
}
