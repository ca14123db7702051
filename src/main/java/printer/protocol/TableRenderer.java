/*
 * Renders a receipt layout of text items, a table grid and footer items onto page-sized bitmaps,
 * then encodes each page to bytes. toPageBytes converts millimetres to dots at 180 per inch and
 * fixes every cell's width and row height from the header row. renderPages then draws text, header
 * items, grid and footer, splitting grid rows across pages with splitRows when they do not fit.
 * Without fill the footer follows the grid once and may spill onto one extra page; with fill a
 * pre-rendered footer is stamped under the grid on every page.
 */
package printer.protocol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.bitmap.codec.BitmapEncoderC;
import app.text.layout.BitmapElement;
import app.text.layout.LayoutConfig;
import app.text.layout.TextItem;

import java.util.ArrayList;
import java.util.List;

public class TableRenderer {

    /**
     * Also draws the cells, through layoutRows, and returns the height of the completed rows;
     * renderPages uses it to place the table below the text items.
     */
    private static int measureHeight(Canvas canvas, int startY, int maxWidth, int maxBottom, List<TextItem> cellList) {
        return layoutRows(canvas, cellList, startY, maxWidth, maxBottom);
    }

    // Draws the items row by row and returns the total height consumed by completed rows
    private static int layoutRows(Canvas canvas, List<TextItem> cellList, int startY, int maxWidth, int maxBottom) {
        int offsetX = 0;
        int offsetY = startY;
        int rowHeight = 0;
        int consumedHeight = 0;
        for (TextItem cell : cellList) {
            Rect rect = cell.drawBlock(canvas, offsetX, offsetY, maxWidth, maxBottom);
            if (rect == null) {
                continue;
            }

            // Cells stay on one row until a fill-width cell ends it; y then advances by the
            // tallest cell plus wrapGap, so cells 30 and 40 high move the next row down by 40 plus
            // wrapGap.
            rowHeight = Math.max(rowHeight, rect.height());
            if (cell.isFillWidth()) {
                int lineSpacing = TextItem.wrapGap;
                offsetY = offsetY + rowHeight + lineSpacing;
                consumedHeight = consumedHeight + rowHeight + lineSpacing;
                offsetX = 0;
                rowHeight = 0;
            } else {
                offsetX = offsetX + rect.width();
            }
        }
        return consumedHeight;
    }

    /**
     * Adds one dot per row plus one for the grid lines, each row's layout height from its first
     * cell, and wrapGap; three rows 30 high give 4 + 90 + wrapGap. Each row must hold at least one
     * cell.
     */
    private static int totalHeight(List<List<TextItem>> regionRows) {
        int totalHeight = 1 * (regionRows.size() + 1);
        for (List<TextItem> row : regionRows) {
            totalHeight += row.get(0).getLayoutHeight();
        }
        totalHeight += TextItem.wrapGap;
        return totalHeight;
    }

    private static int computeRowHeight(List<TextItem> regionRow, List<TextItem> headerRow) {
        int rowHeight = 0;
        for (int colIndex = 0; colIndex < regionRow.size(); colIndex++) {
            // Each cell is measured at its header column's width and the tallest sets the row
            // height, so the header row needs at least as many cells as this row.
            rowHeight = Math.max(rowHeight, regionRow.get(colIndex).getHeight(headerRow.get(colIndex).getMeasuredWidth()));
        }
        return rowHeight;
    }

    /**
     * Lays out the footer items as layoutRows does, starting wrapGap below the top, and returns a
     * copy cropped to the rows drawn.
     */
    private static Bitmap renderTable(int regionWidth, int receiptHeight, List<TextItem> cellList) {
        // The width is regionWidth and the height is the second argument; callers pass the receipt
        // height there. The content is later cropped to usedHeight.
        Bitmap renderedBitmap = Bitmap.createBitmap(regionWidth, receiptHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderedBitmap);
        int startY = TextItem.wrapGap;
        int startX = 0;
        int rowHeight = 0;
        int usedHeight = 0;
        for (TextItem cell : cellList) {
            Rect rect = cell.drawBlock(canvas, startX, startY, regionWidth, receiptHeight);
            if (rect == null) {
                continue;
            }

            rowHeight = Math.max(rowHeight, rect.height());
            if (cell.isFillWidth()) {
                int lineSpacing = TextItem.wrapGap;
                usedHeight = usedHeight + rowHeight + lineSpacing;
                startY = startY + rowHeight + lineSpacing;
                startX = 0;
                rowHeight = 0;
            } else {
                startX = startX + rect.width();
            }
        }
        // Crops to the height of the rows, a trailing row with no fill-width item included. An
        // empty list keeps one blank dot row, since a bitmap cannot be 0 high.
        if (rowHeight > 0) {
            usedHeight = usedHeight + rowHeight + TextItem.wrapGap;
        }
        return Bitmap.createBitmap(renderedBitmap, 0, 0, regionWidth, Math.max(usedHeight, 1), null, false);
    }

    private static List<Bitmap> renderPages(int regionWidth, int receiptHeight, LayoutConfig layoutConfig) {
        List<Bitmap> pages = new ArrayList<>();
        Bitmap renderedBitmap = Bitmap.createBitmap(regionWidth, receiptHeight, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new Canvas(renderedBitmap);
        int margin = layoutConfig.getSpacing();
        // Text items are drawn on page one now; the returned heights place the header items and
        // then the grid beneath them.
        int textHeight = measureHeight(canvas, margin, regionWidth, receiptHeight, layoutConfig.getTextItems());
        int tableTop = margin + textHeight;
        int headerHeight = measureColumns(canvas, tableTop, regionWidth, receiptHeight, layoutConfig.getHeaderItems());
        int gridTop = tableTop + headerHeight;
        int gridHeight = totalHeight(layoutConfig.getItemRows());
        if (!layoutConfig.isFillEnabled()) {
            // A grid that fits, or an empty one, is drawn in place; drawGrid draws nothing for no
            // rows, yet gridTop still advances by 1 plus wrapGap.
            if (gridTop + gridHeight <= receiptHeight || layoutConfig.getItemRows().isEmpty()) {
                drawGrid(canvas, layoutConfig.getItemRows(), gridTop, receiptHeight);
                gridTop += gridHeight;
            } else {
                // The first item row serves as the column header row that later slices repeat at
                // their top.
                List<TextItem> headerRow = layoutConfig.getItemRows().get(0);
                // Only this page's height below gridTop is passed; splitRows works out the height
                // of later pages itself, with no footer reserved in this mode.
                List<List<List<TextItem>>> gridSlices = splitRows(
                        layoutConfig.getItemRows(),
                        headerHeight,
                        receiptHeight - gridTop,
                        receiptHeight,
                        layoutConfig.isWrapEnabled(),
                        layoutConfig.isFillEnabled(),
                        0,
                        headerRow.get(0).getLayoutHeight(),
                        margin
                );

                for (int sliceIndex = 0; sliceIndex < gridSlices.size(); sliceIndex++) {
                    List<List<TextItem>> visibleRows = gridSlices.get(sliceIndex);
                    if (layoutConfig.isWrapEnabled() && sliceIndex != 0) {
                        // With wrap enabled each later page redraws the header items at its top,
                        // gridTop being the margin there.
                        measureColumns(canvas, gridTop, regionWidth, receiptHeight, layoutConfig.getHeaderItems());
                        gridTop += headerHeight;
                    }

                    // Measured before the header row is inserted, so the header row's height is
                    // added separately. A slice that starts with it (the grid moved whole off page
                    // one) keeps just that one.
                    int visibleHeight = totalHeight(visibleRows);
                    if (sliceIndex != 0 && visibleRows.get(0) != headerRow) {
                        visibleRows.add(0, headerRow);
                        visibleHeight += headerRow.get(0).getLayoutHeight();
                    }

                    drawGrid(canvas, visibleRows, gridTop, receiptHeight);
                    gridTop += visibleHeight;
                    // Every slice but the last ends its page: that bitmap is added and a fresh one
                    // begins at the margin.
                    if (sliceIndex != gridSlices.size() - 1) {
                        pages.add(renderedBitmap);
                        gridTop = margin;
                        renderedBitmap = Bitmap.createBitmap(regionWidth, receiptHeight, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(renderedBitmap);
                    }
                }
            }

            // The footer follows the last slice; items that do not fit are returned for the next
            // page.
            List<TextItem> remainingItems = collectOverflow(canvas, gridTop, regionWidth, receiptHeight, layoutConfig.getFooterItems());
            pages.add(renderedBitmap);

            if (!remainingItems.isEmpty()) {
                renderedBitmap = Bitmap.createBitmap(regionWidth, receiptHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(renderedBitmap);
                // The result of this second call is not used, so at most one extra page is made
                // for the footer.
                collectOverflow(canvas, margin, regionWidth, receiptHeight, remainingItems);
                pages.add(renderedBitmap);
            }

            return pages;
        }

        // The footer is pre-rendered and repeated below the grid on every page
        Bitmap footerBitmap = renderTable(regionWidth, receiptHeight, layoutConfig.getFooterItems());
        // With fill, the grid and the pre-rendered footer must both fit for a single-page layout,
        // unless there is no grid.
        if (gridTop + gridHeight + footerBitmap.getHeight() <= receiptHeight || layoutConfig.getItemRows().isEmpty()) {
            drawGrid(canvas, layoutConfig.getItemRows(), gridTop, receiptHeight);
            gridTop += gridHeight;
            canvas.drawBitmap(footerBitmap, 0, gridTop, null);
        } else {
            List<TextItem> headerRow = layoutConfig.getItemRows().get(0);
            List<List<List<TextItem>>> gridSlices = splitRows(
                    layoutConfig.getItemRows(),
                    headerHeight,
                    receiptHeight - gridTop - footerBitmap.getHeight(),
                    receiptHeight,
                    layoutConfig.isWrapEnabled(),
                    layoutConfig.isFillEnabled(),
                    footerBitmap.getHeight(),
                    headerRow.get(0).getLayoutHeight(),
                    margin
            );

            for (int sliceIndex = 0; sliceIndex < gridSlices.size(); sliceIndex++) {
                List<List<TextItem>> visibleRows = gridSlices.get(sliceIndex);
                if (layoutConfig.isWrapEnabled() && sliceIndex != 0) {
                    measureColumns(canvas, gridTop, regionWidth, receiptHeight, layoutConfig.getHeaderItems());
                    gridTop += headerHeight;
                }

                int visibleHeight = totalHeight(visibleRows);
                if (sliceIndex != 0 && visibleRows.get(0) != headerRow) {
                    visibleRows.add(0, headerRow);
                    visibleHeight += headerRow.get(0).getLayoutHeight();
                }

                drawGrid(canvas, visibleRows, gridTop, receiptHeight);
                gridTop += visibleHeight;
                // The footer is stamped right under each slice, so every page ends with it.
                canvas.drawBitmap(footerBitmap, 0, gridTop, null);
                if (sliceIndex != gridSlices.size() - 1) {
                    pages.add(renderedBitmap);
                    gridTop = margin;
                    renderedBitmap = Bitmap.createBitmap(regionWidth, receiptHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(renderedBitmap);
                }
            }
        }

        // The last page is added here, as the loops above add only pages that are followed by
        // another.
        pages.add(renderedBitmap);
        return pages;
    }

    public static List<byte[]> toPageBytes(LayoutConfig layoutConfig, double paperWidthMm, double paperHeightMm) {
        // 180 dots per inch: 80 mm gives 80 * 180 / 25.4 = 566.9, truncated to 566 dots; the
        // height loses a further 20 dots, so 100 mm gives 708 - 20 = 688.
        int paperWidth = (int) (paperWidthMm * 180 / 25.4);
        int receiptHeight = (int) (paperHeightMm * 180 / 25.4) - 20;
        PrintProtocol.logError("tableToEsc start: " + paperWidth + "   " + receiptHeight);

        // Must run before renderPages, since totalHeight, splitRows and drawGrid read the widths
        // and heights it sets.
        fillRowHeights(layoutConfig.getItemRows(), paperWidth);
        List<Bitmap> renderedBitmaps = renderPages(paperWidth, receiptHeight, layoutConfig);
        PrintProtocol.logError("bitmaps: " + renderedBitmaps.size());

        List<byte[]> pages = new ArrayList<>();
        for (int pageIndex = 0; pageIndex < renderedBitmaps.size(); pageIndex++) {
            Bitmap pageBitmap = renderedBitmaps.get(pageIndex);
            // Page numbers are drawn only now, when the page count is known.
            if (layoutConfig.isPageNumbersEnabled()) {
                drawPageNumber(pageBitmap, pageIndex + 1, renderedBitmaps.size());
            }
            // Bitmap elements go on the first page only, unless isBitmapsOnEveryPage is true.
            if (layoutConfig.isBitmapsOnEveryPage() || pageIndex == 0) {
                drawItems(layoutConfig.getBitmapElements(), pageBitmap);
            }
            pages.add(new BitmapEncoderC().encode(pageBitmap));
        }
        return pages;
    }

    // Splits the rows into per-page slices, recursing for the rows that do not fit
    private static List<List<List<TextItem>>> splitRows(List<List<TextItem>> regionRows, int headerHeightOnWrap, int remainingHeight, int paperHeight, boolean wrapEnabled, boolean fillEnabled, int footerHeight, int headerRowHeight, int margin) {
        PrintProtocol.logError("divisionTable: " + regionRows.size() + "  " + headerHeightOnWrap + "   " + remainingHeight);
        List<List<List<TextItem>>> pageData = new ArrayList<>();
        List<List<TextItem>> currentPageRows = new ArrayList<>();
        List<List<TextItem>> nextPageRows = new ArrayList<>();
        // Counted as totalHeight draws a slice: one pixel per row plus one, and wrapGap.
        int usedHeight = 1 + TextItem.wrapGap;
        // usedHeight grows with every row, overflowed ones included; with remainingHeight 100,
        // wrapGap 4 and rows 30 high, it goes 5, 36, 67, 98 and the fourth row's 129 sends it to
        // the next slice.
        for (List<TextItem> row : regionRows) {
            usedHeight += row.get(0).getLayoutHeight() + 1;
            if (usedHeight <= remainingHeight) {
                currentPageRows.add(row);
            } else {
                nextPageRows.add(row);
            }
        }
        // The current slice is kept even when empty, as when the first row does not fit;
        // renderPages then moves to a new page for the next slice.
        pageData.add(currentPageRows);

        if (nextPageRows.isEmpty()) {
            return pageData;
        }

        // A later page loses its top margin and the repeated header row, plus the header items
        // when wrap is on and the footer when fill is on.
        int nextPageHeight = paperHeight - margin - headerRowHeight;
        if (wrapEnabled) {
            nextPageHeight -= headerHeightOnWrap;
        }

        if (fillEnabled) {
            nextPageHeight -= footerHeight;
        }

        // A row that fits no page goes alone on this one, where it is cut at the page end.
        if (currentPageRows.isEmpty() && nextPageHeight <= remainingHeight) {
            currentPageRows.add(nextPageRows.remove(0));
            if (nextPageRows.isEmpty()) {
                return pageData;
            }
        }

        // Each recursion handles the rows left over and adds at least one slice. If a row fits
        // nowhere, the level after an empty slice has nextPageHeight equal to remainingHeight and
        // takes that row, so the recursion ends.
        pageData.addAll(splitRows(
                nextPageRows,
                headerHeightOnWrap,
                nextPageHeight,
                paperHeight,
                wrapEnabled,
                fillEnabled,
                footerHeight,
                headerRowHeight,
                margin
        ));
        return pageData;
    }

    private static void drawPageNumber(Bitmap bitmap, int pageNumber, int pageCount) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);
        // The page-number text is drawn over the finished page, 250 dots in from the right edge
        // with its baseline 50 dots from the top.
        canvas.drawText("第" + pageNumber + "页/共" + pageCount + "页", bitmap.getWidth() - 250, 50, paint);
    }

    private static void drawGrid(Canvas canvas, List<List<TextItem>> rows, int startY, int paperHeight) {
        // An empty slice, such as no item rows, draws nothing.
        if (rows.isEmpty()) {
            return;
        }
        // The border is as wide as the first row's cells together and as tall as all rows' layout
        // heights added up.
        int tableWidth = 0;
        int tableHeight = 0;
        for (TextItem item : rows.get(0)) {
            tableWidth += item.getMeasuredWidth();
        }

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            tableHeight += rows.get(rowIndex).get(0).getLayoutHeight();
        }

        PrintProtocol.logDebug("table: " + tableWidth + "  " + tableHeight);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        // With margin 0 the table starts at the left edge and at startY.
        int margin = 0;
        int left = margin;
        int top = startY;
        int right = tableWidth + margin + left;
        int bottom = tableHeight + startY - margin;
        canvas.drawRect(left, top, right, bottom, paint);

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<TextItem> row = rows.get(rowIndex);
            int rowTop = top + margin;
            int rowHeight = 0;
            int startX = left;
            for (int colIndex = 0; colIndex < row.size(); colIndex++) {
                TextItem item = row.get(colIndex);
                int itemWidth = item.getMeasuredWidth();
                rowHeight = Math.max(rowHeight, item.getLayoutHeight());
                item.drawAligned(canvas, startX, rowTop);
                startX += itemWidth + margin;
                // Column lines are drawn once, while on the first row, at each cell's right edge
                // and down the full table height.
                if (rowIndex == 0) {
                    canvas.drawLine(startX, rowTop, startX, rowTop + tableHeight, paint);
                }
            }
            rowTop += rowHeight;
            // Each row ends with a horizontal line at its bottom; top moves there so the next row
            // starts below it.
            canvas.drawLine(left, rowTop, left + tableWidth, rowTop, paint);
            top = rowTop;
        }
    }

    /**
     * Header cells get their width from the paper width, then every row, header included, takes
     * the header column widths and its tallest cell's height; cells needing 30 and 60 at those
     * widths both get 60.
     */
    private static void fillRowHeights(List<List<TextItem>> rows, int paperWidth) {
        if (rows.isEmpty()) {
            return;
        }

        List<TextItem> headerRow = rows.get(0);
        for (TextItem headerCell : headerRow) {
            headerCell.setMeasuredWidth(headerCell.getWidth(paperWidth));
        }

        for (List<TextItem> regionRow : rows) {
            int rowHeight = computeRowHeight(regionRow, headerRow);
            for (int colIndex = 0; colIndex < regionRow.size(); colIndex++) {
                TextItem cell = regionRow.get(colIndex);
                cell.setMeasuredWidth(headerRow.get(colIndex).getMeasuredWidth());
                cell.setLayoutHeight(rowHeight);
            }
        }
    }

    private static void drawItems(List<BitmapElement> itemList, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        for (BitmapElement item : itemList) {
            // Each element draws itself, given the full page size.
            item.draw(canvas, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * Same drawing as measureHeight, used for the header items that sit above the grid.
     */
    private static int measureColumns(Canvas canvas, int startY, int maxWidth, int maxBottom, List<TextItem> cellList) {
        return layoutRows(canvas, cellList, startY, maxWidth, maxBottom);
    }

    // Draws the items until one does not fit and returns that item with all following ones
    private static List<TextItem> collectOverflow(Canvas canvas, int startY, int maxWidth, int maxBottom, List<TextItem> cellList) {
        List<TextItem> overflowItems = new ArrayList<>();
        int offsetX = 0;
        int offsetY = startY;
        boolean withinPage = true;
        int consumedHeight = 0;
        for (TextItem cell : cellList) {
            if (!withinPage) {
                overflowItems.add(cell);
                continue;
            }

            Rect rect = cell.drawBlock(canvas, offsetX, offsetY, maxWidth, maxBottom);
            if (rect == null) {
                // The first cell that returns no rect stops drawing; it and every later cell are
                // handed back for the next page.
                overflowItems.add(cell);
                withinPage = false;
                continue;
            }

            consumedHeight = Math.max(consumedHeight, rect.height());
            if (cell.isFillWidth()) {
                // A fill-width cell ends the row and moves down by the tallest cell plus wrapGap,
                // as layoutRows does.
                offsetY = offsetY + consumedHeight + TextItem.wrapGap;
                offsetX = 0;
                consumedHeight = 0;
            } else {
                offsetX = offsetX + rect.width();
            }
        }
        return overflowItems;
    }
}
