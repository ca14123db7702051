package bytes;

public class ByteString {
    public static final ByteString d = null;
    public ByteString(byte[] data) { throw new UnsupportedOperationException("not yet written"); }
    public byte[] c() { throw new UnsupportedOperationException("not yet written"); }
    public int l() { throw new UnsupportedOperationException("not yet written"); }
    public int d() { throw new UnsupportedOperationException("not yet written"); }
    public void j(int hash) { throw new UnsupportedOperationException("not yet written"); }
    public int size() { throw new UnsupportedOperationException("not yet written"); }
    public byte getByte(int pos) { throw new UnsupportedOperationException("not yet written"); }
    public String utf8() { throw new UnsupportedOperationException("not yet written"); }
    public String base64() { throw new UnsupportedOperationException("not yet written"); }
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) { throw new UnsupportedOperationException("not yet written"); }
}
