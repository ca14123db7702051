/*
 * Holds what a page layout is built from: rows of text items, a flat text item list, header and
 * footer items and bitmap elements, plus a spacing value and on/off flags read through getters.
 */
package app.text.layout;

import java.util.ArrayList;
import java.util.List;

public class LayoutConfig {
    private List<List<TextItem>> itemRows = new ArrayList();
    private List<BitmapElement> bitmapElements = new ArrayList();
    private List<TextItem> headerItems = new ArrayList();
    private List<TextItem> footerItems = new ArrayList();
    /**
     * None of these flags or the spacing has a setter here, so they keep their defaults: fill,
     * page numbers and wrap on, bitmapsOnEveryPage off, spacing 60.
     */
    private boolean bitmapsOnEveryPage = false;
    private boolean fillEnabled = true;
    private boolean pageNumbersEnabled = true;
    private int spacing = 60;
    private List<TextItem> textItems = new ArrayList();
    private boolean wrapEnabled = true;

    /**
     * Returns the field's own list, not a copy, so items a caller adds land in this configuration;
     * every list getter here works the same way.
     */
    public List<List<TextItem>> getItemRows() {
        return this.itemRows;
    }

    public List<BitmapElement> getBitmapElements() {
        return this.bitmapElements;
    }

    public List<TextItem> getFooterItems() {
        return this.footerItems;
    }

    public List<TextItem> getHeaderItems() {
        return this.headerItems;
    }

    public List<TextItem> getTextItems() {
        return this.textItems;
    }

    public int getSpacing() {
        return this.spacing;
    }

    public boolean isFillEnabled() {
        return this.fillEnabled;
    }

    public boolean isWrapEnabled() {
        return this.wrapEnabled;
    }

    public boolean isBitmapsOnEveryPage() {
        return this.bitmapsOnEveryPage;
    }

    public boolean isPageNumbersEnabled() {
        return this.pageNumbersEnabled;
    }
}
