package bytes;

public final class ByteArrays {
    public static void a(byte[] src, int srcPos, byte[] dest, int destPos, int length) { throw new UnsupportedOperationException("not yet written"); }
}
