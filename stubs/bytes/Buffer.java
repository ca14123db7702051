// Stand-in for an outside byte-buffer library: bytes held in a chain of segments.
package bytes;

public class Buffer {
    /** The first segment; each links to the next, the last to null. */
    public Segment head;

    /** The size: the readable bytes of all segments. */
    public long size() {
        long size = 0;
        for (Segment s = head; s != null; s = s.next) {
            size += s.limit - s.pos;
        }
        return size;
    }
}
