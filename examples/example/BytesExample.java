package example;

import bytes.Buffer;
import bytes.ByteString;
import bytes.Segment;
import bytes.SegmentedByteString;

import java.nio.charset.StandardCharsets;

/**
 * Views "Hello, wörld!" held in three segments (the ö split across the first edge, two spare
 * bytes at the end) as a SegmentedByteString, and prints what a reader sees.
 */
public final class BytesExample {
    public static void main(String[] args) {
        Segment a = segment("..Hello, w\u00c3", 2);
        Segment b = segment("\u00b6rld", 0);
        Segment c = segment("!??", 0);
        a.next = b;
        b.next = c;
        Buffer buffer = new Buffer();
        buffer.head = a;

        SegmentedByteString view = new SegmentedByteString(buffer, 14);
        ByteString plain = new ByteString("Hello, w\u00f6rld!".getBytes(StandardCharsets.UTF_8));
        System.out.println("buffer size " + buffer.size() + ", view size " + view.size());
        System.out.println("getByte 7, 8, 9, 13: " + view.getByte(7) + " " + view.getByte(8) + " "
                + view.getByte(9) + " " + view.getByte(13));
        System.out.println("utf8     " + view.utf8());
        System.out.println("base64   " + view.base64() + " (plain " + plain.base64() + ")");
        System.out.println("toString " + view);
        System.out.println("view.equals(plain) " + view.equals(plain) + ", plain.equals(view) "
                + plain.equals(view));
        System.out.println("hashCode view " + view.hashCode() + ", plain " + plain.hashCode());
        System.out.println("segments shared " + a.shared + " " + b.shared + " " + c.shared);
    }

    /** A segment over the ISO-8859-1 bytes of chars, readable from pos. */
    private static Segment segment(String chars, int pos) {
        Segment s = new Segment();
        s.data = chars.getBytes(StandardCharsets.ISO_8859_1);
        s.pos = pos;
        s.limit = s.data.length;
        return s;
    }
}
