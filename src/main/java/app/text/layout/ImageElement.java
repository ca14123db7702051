package app.text.layout;

import android.graphics.Bitmap;

/**
 * A bitmap placed on the first page of a layout (every page when the layout has bitmapsOnEveryPage) at x, y.
 */
public class ImageElement extends BitmapElement {
    private final Bitmap bitmap;

    public ImageElement(Bitmap bitmap, int x, int y) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
    }

    @Override
    Bitmap getBitmap() {
        return bitmap;
    }
}
