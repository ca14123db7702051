package bytes;

public class Buffer {
    public Segment head;
    public long f() { throw new UnsupportedOperationException("not yet written"); }
}
