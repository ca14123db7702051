/*
 * Checks that a SegmentedByteString over a chain of Segments reads, hashes, compares and encodes
 * like a ByteString of the same bytes whatever the segment edges, and how it treats reads and
 * ranges out of bounds.
 */
package bytes;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SegmentedByteStringTest {
    private static final byte[] TEXT = "Hello, w\u00f6rld!".getBytes(StandardCharsets.UTF_8);

    /** A buffer over the ISO-8859-1 bytes of each part, read from pos 1 (a lead byte skipped). */
    private static Buffer buffer(String... parts) {
        Buffer buffer = new Buffer();
        Segment last = null;
        for (String part : parts) {
            Segment s = new Segment();
            s.data = part.getBytes(StandardCharsets.ISO_8859_1);
            // pos 1 skips each part's leading dot, so a part of just "." makes an empty segment.
            s.pos = 1;
            s.limit = s.data.length;
            if (last == null) {
                buffer.head = s;
            } else {
                last.next = s;
            }
            last = s;
        }
        return buffer;
    }

    /** "Hello, wörld!" with the ö split across the first edge and two spare bytes at the end. */
    private static SegmentedByteString view() {
        // Segment sizes are 9 (Hello, w and 0xC3), 5 (0xB6 and rld) and 3 (!??); a count of 14
        // ends after the !, leaving ?? outside the view.
        return new SegmentedByteString(buffer(".Hello, w\u00c3", ".\u00b6rld", ".!??"), 14);
    }

    @Test
    public void viewReadsAsThePlainByteString() {
        Buffer buffer = buffer(".Hello, w\u00c3", ".\u00b6rld", ".!??");
        SegmentedByteString view = new SegmentedByteString(buffer, 14);
        ByteString plain = new ByteString(TEXT);
        int viewHash = view.hashCode();
        assertTrue(view.equals(plain) && plain.equals(view));
        assertEquals(plain.hashCode(), viewHash);
        assertEquals(14, view.size());
        assertEquals((byte) 0xc3, view.getByte(8));
        assertEquals((byte) 0xb6, view.getByte(9));
        assertEquals('!', view.getByte(13));
        assertEquals("Hello, w\u00f6rld!", view.utf8());
        assertEquals("SGVsbG8sIHfDtnJsZCE=", view.base64());
        assertEquals(plain.toString(), view.toString());
        // Making the view marks the segments it covers as shared; the first and last are checked.
        assertTrue(buffer.head.shared && buffer.head.next.next.shared);
    }

    @Test
    public void comparesRangesAcrossSegments() {
        SegmentedByteString view = view();
        // Split after Hel instead, into 3 and 11 bytes, yet equal both ways.
        SegmentedByteString otherSplit =
                new SegmentedByteString(buffer(".Hel", ".lo, w\u00c3\u00b6rld!"), 14);
        assertTrue(view.equals(otherSplit) && otherSplit.equals(view));
        assertTrue(view.rangeEquals(10, "rld!".getBytes(StandardCharsets.UTF_8), 0, 4));
        // Bytes 4 to 13 cross both segment edges of view.
        assertTrue(view.rangeEquals(4, TEXT, 4, 10));
        assertTrue(view.regionMatches(7, new ByteString(TEXT), 7, 5));
        byte[] changed = TEXT.clone();
        // Byte 12 is the d, which lies in the middle segment.
        changed[12] = '?';
        assertFalse(view.equals(new ByteString(changed)) || new ByteString(changed).equals(view));
        assertNotEquals(view, new ByteString("Hello".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsOutOfRange() {
        SegmentedByteString view = view();
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> view.getByte(-1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> view.getByte(14));
        // Asking for 4 bytes from segments holding 3 throws.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new SegmentedByteString(buffer(".ab", ".c"), 4));
        // The middle part "." is an empty segment, which fails an assertion.
        assertThrows(AssertionError.class,
                () -> new SegmentedByteString(buffer(".ab", ".", ".c"), 3));
        // 11 + 4 = 15 passes the 14-byte end, so the answer is false rather than an exception; the
        // negative and too-late offsets below answer the same way.
        assertFalse(view.rangeEquals(11, TEXT, 0, 4));
        assertFalse(view.rangeEquals(0, TEXT, -1, 4));
        assertFalse(view.rangeEquals(0, TEXT, 11, 4));
        assertFalse(view.regionMatches(-1, new ByteString(TEXT), 0, 4));
        assertFalse(view.regionMatches(0, new ByteString(TEXT), 11, 4));
    }
}
