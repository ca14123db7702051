/*
 * Base for positioned bitmaps: draw paints getBitmap() at (x, y), or only logs an error when it is
 * null or (x, y) lies outside 0..width by 0..height, both ends included.
 */
package app.text.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import printer.protocol.PrintProtocol;

public abstract class BitmapElement {
    public int x;
    public int y;

    public void draw(Canvas canvas, int width, int height) {
        if (getBitmap() == null) {
            PrintProtocol.logError("bitmap is null");
        } else if (this.x < 0 || this.x > width || this.y < 0 || this.y > height) {
            PrintProtocol.logError("x 或者 y 坐标异常:(" + this.x + "," + this.y + "),(" + width + "," + height + "" + ")");
        } else {
            canvas.drawBitmap(getBitmap(), (float) this.x, (float) this.y, null);
        }
    }

    abstract Bitmap getBitmap();
}
