package printer.protocol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.text.layout.Align;
import app.text.layout.ImageElement;
import app.text.layout.LayoutConfig;
import app.text.layout.TextItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TableRendererTest {

    private static TextItem item(String text, String widthSpec, boolean fillWidth) {
        TextItem item = new TextItem();
        item.setText(text);
        item.setTextSize(24);
        item.setPadding(4);
        item.setAlign(Align.LEFT);
        item.setWidthSpec(widthSpec);
        item.setFillWidth(fillWidth);
        return item;
    }

    private static LayoutConfig grid(String... names) {
        LayoutConfig layout = new LayoutConfig();
        layout.getItemRows().add(new ArrayList<>(List.of(item("Name", "50%", false), item("Qty", "50%", false))));
        for (String name : names) {
            layout.getItemRows().add(new ArrayList<>(List.of(item(name, null, false), item("1", null, false))));
        }
        return layout;
    }

    /** Whether the dot at x, y of a GS v 0 page is printed. */
    private static boolean printed(byte[] page, int x, int y) {
        int rowBytes = (page[4] & 0xFF) | (page[5] & 0xFF) << 8;
        return (page[8 + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
    }

    private static byte[] rows(byte[] page, int from, int to) {
        int rowBytes = (page[4] & 0xFF) | (page[5] & 0xFF) << 8;
        return Arrays.copyOfRange(page, 8 + from * rowBytes, 8 + to * rowBytes);
    }

    /** The printed dots below the page's last grid rule (a row printed across), that is the footer's. */
    private static int footerDots(byte[] page) {
        int height = (page[6] & 0xFF) | (page[7] & 0xFF) << 8;
        int dots = 0;
        for (int y = 0; y < height; y++) {
            int rowDots = 0;
            for (int x = 0; x < 400; x++) {
                rowDots += printed(page, x, y) ? 1 : 0;
            }
            dots = rowDots == 400 ? 0 : dots + rowDots;
        }
        return dots;
    }

    @Test
    public void longGridSplitsIntoPagesWithTheHeaderRowRepeated() {
        LayoutConfig layout = new LayoutConfig();
        layout.getItemRows().add(new ArrayList<>(List.of(item("Name", "50%", false), item("Qty", "25%", false), item("Price", "25%", false))));
        for (int i = 1; i <= 12; i++) {
            layout.getItemRows().add(new ArrayList<>(List.of(item("Goods " + i, null, false), item("" + i, null, false), item(i + ".00", null, false))));
        }
        layout.getFooterItems().add(item("Total 78.00", null, true));
        Bitmap stamp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        stamp.eraseColor(Color.BLACK);
        layout.getBitmapElements().add(new ImageElement(stamp, 380, 5));

        // 58 x 50 mm: 411 dots wide, 354 - 20 = 334 high.
        List<byte[]> pages = TableRenderer.toPageBytes(layout, 58, 50);

        assertTrue(pages.size() >= 2);
        byte[] first = pages.get(0);
        byte[] second = pages.get(1);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 52, 0, 78, 1}, Arrays.copyOf(first, 8));
        // The grid starts below the 60-dot spacing on every page, with the header row on top.
        int headerHeight = layout.getItemRows().get(0).get(0).getLayoutHeight();
        assertArrayEquals(rows(first, 60, 61 + headerHeight), rows(second, 60, 61 + headerHeight));
        assertFalse(Arrays.equals(rows(first, 61 + headerHeight, 61 + 2 * headerHeight),
                rows(second, 61 + headerHeight, 61 + 2 * headerHeight)));
        // The bitmap element is on the first page only.
        assertTrue(printed(first, 390, 15));
        assertFalse(printed(second, 390, 15));
        assertEquals(first.length, second.length);

        // 58 x 80 mm: the footer under the first page's slice is as whole as on the last page.
        List<byte[]> tallPages = TableRenderer.toPageBytes(layout, 58, 80);
        assertEquals(2, tallPages.size());
        assertEquals(footerDots(tallPages.get(1)), footerDots(tallPages.get(0)));
    }

    @Test
    public void layoutsWithNoFooterRowsOrRoomLeftPrintWhole() {
        assertEquals(1, TableRenderer.toPageBytes(grid("Tea"), 58, 50).size());
        LayoutConfig inlineFooter = grid("Tea");
        inlineFooter.getFooterItems().add(item("Total", null, false));
        assertTrue(footerDots(TableRenderer.toPageBytes(inlineFooter, 58, 50).get(0)) > 0);
        LayoutConfig noRows = new LayoutConfig();
        noRows.getFooterItems().add(item("Total", null, true));
        assertEquals(1, TableRenderer.toPageBytes(noRows, 58, 50).size());
        // Text items leave less room than the header row (6), or none (7): the grid starts on
        // page two, its header row once.
        for (int texts = 6; texts <= 7; texts++) {
            LayoutConfig layout = grid("Tea", "Milk");
            layout.getFooterItems().add(item("Total", null, true));
            for (int i = 0; i < texts; i++) {
                layout.getTextItems().add(item("Line " + i, null, true));
            }
            List<byte[]> pages = TableRenderer.toPageBytes(layout, 58, 50);
            assertEquals(2, pages.size());
            int row = layout.getItemRows().get(0).get(0).getLayoutHeight();
            assertFalse(Arrays.equals(rows(pages.get(1), 60, 60 + row), rows(pages.get(1), 60 + row, 60 + 2 * row)));
        }
        // A row taller than a page goes alone on one, and the rows after it go on.
        assertEquals(3, TableRenderer.toPageBytes(grid("Tea", "x".repeat(400), "Milk"), 58, 50).size());
    }

    @Test
    public void cellsMeasureTheirText() {
        // In a 24-dot column a W takes a line of its own, after the text before it.
        LayoutConfig layout = new LayoutConfig();
        for (String text : List.of("N", "WW", "1W")) {
            layout.getItemRows().add(new ArrayList<>(List.of(item(text, "24px", false))));
        }
        TableRenderer.toPageBytes(layout, 58, 50);
        assertEquals(layout.getItemRows().get(1).get(0).getLayoutHeight(), layout.getItemRows().get(2).get(0).getLayoutHeight());
        TextItem cell = item("Goods", null, false);
        cell.setMeasuredWidth(200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        assertEquals(cell.drawAligned(canvas, 0, 0).height(), cell.drawAligned(canvas, 0, 50).height());
    }
}
