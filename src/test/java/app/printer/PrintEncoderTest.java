/*
 * Checks the printer job helpers: an encryption that undoes itself, framing, page size, bitmap
 * scaling, and the two raster forms BitmapWriter emits.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.bitmap.core.BitmapWriter;
import printer.protocol.PrintProtocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PrintEncoderTest {

    @Test
    public void encryptedJobComesBackWhole() {
        byte[] job = "打印 test".getBytes(java.nio.charset.Charset.forName("GBK"));
        byte[] encrypted = PrintEncoder.encrypt(PrintEncoder.KEY, job);
        assertFalse(Arrays.equals(job, encrypted));
        // Encrypting twice with the same KEY gives the job back, so one method serves both ways.
        assertArrayEquals(job, PrintEncoder.encrypt(PrintEncoder.KEY, encrypted));

        byte[] framed = PrintEncoder.wrap(encrypted);
        // The frame's length field counts the payload plus 4, and the payload starts at byte 10.
        assertEquals(encrypted.length + 4, PrintProtocol.readLength(framed));
        assertArrayEquals(encrypted, Arrays.copyOfRange(framed, 10, framed.length));
    }

    @Test
    public void pageIsHeadWideAndAsHighAsThePaper() {
        // 100 mm at 180 dots per inch is 708 dots: C4 02.
        byte[] start = PrintEncoder.pageStart(100);
        // Bytes 10 to 13 hold the width 560 (0x0230, low byte first) and then the height 708.
        assertArrayEquals(new byte[]{0x30, 0x02, (byte) 0xC4, 0x02}, Arrays.copyOfRange(start, 10, 14));
        assertArrayEquals(new byte[]{0x0C}, PrintEncoder.pageEnd());

        Bitmap prepared = PrintEncoder.prepareBitmap(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888));
        // 1000 pixels wide scales to 560 and the height by the same 0.56, so 100 becomes 56; the
        // 10-pixel bitmap is not stretched to 560 but comes out 16 wide.
        assertEquals(560, prepared.getWidth());
        assertEquals(56, prepared.getHeight());
        assertEquals(16, PrintEncoder.prepareBitmap(Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888)).getWidth());
    }

    @Test
    public void darkPixelsArePrintedInBothImageFormats() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.RED);
        bitmap.setPixel(1, 1, Color.BLUE);
        bitmap.setPixel(2, 1, Color.YELLOW);
        bitmap.setPixel(3, 1, Color.TRANSPARENT);

        ByteArrayOutputStream standard = new ByteArrayOutputStream();
        assertEquals(1, new BitmapWriter(bitmap).writeStandard(standard));
        // Two rows of 2 bytes for the 10 pixels: row 0 has black at bit 0x80 of byte 0 and red, x
        // 9, at 0x40 of byte 1; row 1 has only blue at 0x40, as yellow and transparent print
        // blank.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0x40, 0x40, 0},
                standard.toByteArray());

        ByteArrayOutputStream alternate = new ByteArrayOutputStream();
        assertEquals(1, new BitmapWriter(bitmap).writeAlternate(alternate));
        byte[] expected = new byte[3 + 5 + 30 + 1];
        // After the line spacing and the 10-column image header come 3 bytes per column: byte 8 is
        // column 0 (black), byte 11 column 1 (blue, row 1), byte 35 column 9 (red), then a line
        // feed.
        System.arraycopy(new byte[]{0x1B, 0x33, 24, 0x1B, 0x2A, 33, 10, 0}, 0, expected, 0, 8);
        expected[8] = (byte) 0x80;
        expected[8 + 3] = 0x40;
        expected[8 + 27] = (byte) 0x80;
        expected[38] = 0x0A;
        assertArrayEquals(expected, alternate.toByteArray());
    }
}
