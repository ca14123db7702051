package app.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import app.bitmap.BitmapErrors;
import app.bitmap.core.BitmapWriter;
import printer.protocol.PrintProtocol;

/**
 * The bytes a printer takes, the same for every transport: text in the printer's charsets, a
 * reversible cipher for encrypted jobs, the frame that tells the printer where a job ends, and the
 * page commands around a rendered page.
 */
public class PrintEncoder {
    /** Key of the cipher that encrypts bytes, table and bitmap content. */
    public static final byte[] KEY = {0x5A, 0x3C, (byte) 0xA5, 0x0F, 0x69, (byte) 0xC3, 0x1E, (byte) 0x96};
    /** Charset of plain text (content type 1). */
    public static final String CHARSET_TEXT = "GBK";
    /** Charset of command text (content type 2). */
    public static final String CHARSET_COMMAND = "GB18030";
    /** Bitmap mode of encodeBitmap: 0 the standard raster image, otherwise the column image. */
    public static final int BITMAP_MODE = 0;
    /** Dots the print head takes in a row: 80 mm paper at 180 dots per inch, in whole bytes. */
    public static final int HEAD_WIDTH = 560;

    /** XORs each byte with the key, repeated; applying it twice gives the bytes back. */
    public static byte[] encrypt(byte[] key, byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /** Frames a job in PrintProtocol's 0xBC frame, whose length tells the printer where it ends. */
    public static byte[] wrap(byte[] data) {
        return PrintProtocol.encodeSettings(data);
    }

    public static byte[] encodeString(String charset, String text) {
        return text.getBytes(Charset.forName(charset));
    }

    public static byte[] toBytes(String text) {
        return PrintProtocol.toUtf8Bytes(text);
    }

    /**
     * ESC @ resets the printer, ESC L enters page mode and ESC W sets the page area: the head's
     * width and the paper height in mm at 180 dots per inch.
     */
    public static byte[] pageStart(double paperHeight) {
        int height = (int) (paperHeight * 180 / 25.4);
        return new byte[]{0x1B, 0x40, 0x1B, 0x4C, 0x1B, 0x57, 0, 0, 0, 0,
                (byte) HEAD_WIDTH, (byte) (HEAD_WIDTH >> 8), (byte) height, (byte) (height >> 8)};
    }

    /** FF prints the page and leaves page mode. */
    public static byte[] pageEnd() {
        return new byte[]{0x0C};
    }

    /** Scales an image wider than the head down to its width, and pads rows to whole bytes. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        int width = Math.min(bitmap.getWidth(), HEAD_WIDTH);
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        width = (width + 7) / 8 * 8;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static byte[] encodeBitmap(int mode, Bitmap bitmap) {
        BitmapWriter writer = new BitmapWriter(bitmap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (mode == 0) {
                writer.writeStandard(out);
            } else {
                writer.writeAlternate(out);
            }
        } catch (IOException e) {
            BitmapErrors.report(16387);
        }
        return out.toByteArray();
    }
}
