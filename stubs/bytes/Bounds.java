package bytes;

public final class Bounds {
    public static void b(long size, long offset, long byteCount) { throw new UnsupportedOperationException("not yet written"); }
    public static boolean a(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) { throw new UnsupportedOperationException("not yet written"); }
}
