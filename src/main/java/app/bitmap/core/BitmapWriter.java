package app.bitmap.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bitmap as one-bit printer images, dark pixels printed: the raster image GS v 0 as the
 * standard format, and the 24-dot column image ESC * as the alternate one (command mode).
 */
public class BitmapWriter {
    private final Bitmap bitmap;

    public BitmapWriter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Dark: mostly opaque, and of a luminance under half. */
    private boolean isDark(int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }

    /** GS v 0: the row width in bytes and the height, then each row, leftmost dot in the top bit. */
    public int writeStandard(OutputStream out) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        out.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)});
        byte[] row = new byte[rowBytes];
        for (int y = 0; y < height; y++) {
            java.util.Arrays.fill(row, (byte) 0);
            for (int x = 0; x < width; x++) {
                if (isDark(x, y)) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row);
        }
        return 1;
    }

    /**
     * ESC 3 24 makes bands meet; then each band of 24 rows is ESC * 33 with the width, three bytes
     * a column with the top dot in the top bit, and a line feed.
     */
    public int writeAlternate(OutputStream out) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        out.write(new byte[]{0x1B, 0x33, 24});
        for (int top = 0; top < height; top += 24) {
            out.write(new byte[]{0x1B, 0x2A, 33, (byte) width, (byte) (width >> 8)});
            byte[] columns = new byte[width * 3];
            for (int x = 0; x < width; x++) {
                for (int dot = 0; dot < 24 && top + dot < height; dot++) {
                    if (isDark(x, top + dot)) {
                        columns[x * 3 + dot / 8] |= (byte) (0x80 >> (dot % 8));
                    }
                }
            }
            out.write(columns);
            out.write(0x0A);
        }
        return 1;
    }
}
