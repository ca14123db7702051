// Stand-in for an outside byte-buffer library: one segment of a Buffer.
package bytes;

/** Readable bytes are data[pos] up to data[limit - 1]. */
public final class Segment {
    public byte[] data;
    public int pos;
    public int limit;
    /** Set once data is referenced elsewhere, e.g. by a SegmentedByteString. */
    public boolean shared;
    public Segment next;
}
