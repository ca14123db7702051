/*
 * Measures and draws one run of text on an Android Canvas, wrapping it into lines by summed
 * per-character width when it does not fit. getHeight, getWidth and both draw methods each build a
 * fresh black Paint from size, bold and underline, and take line height from font metrics.
 * drawBlock stores the width it computes in measuredWidth, and drawAligned lays out against that
 * stored value, so drawBlock or setMeasuredWidth must run first.
 */
package app.text.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字内容
 * 包含：文字、对齐、边距、大小等
 * 宽度：wrap_content、固定像素、百分比
 */
public class TextItem {
    /**
     * 换行间隙
     */
    public static int wrapGap = 10;
    /**
     * 行间距
     */
    public static int lineGap = 5;
    /**
     * 文字
     */
    private String text;
    /**
     * 文字大小
     */
    private int textSize;
    /**
     * Applied through Paint.setUnderlineText on every paint this class builds.
     */
    private boolean underline;
    /**
     * Applied on both sides: twice the padding is taken from the width left for text, and
     * getHeight adds it above and below.
     */
    private int padding;
    //水平对齐
    private Align align;
    //绘制区域右侧附加的边距
    private int margin = 0;
    /**
     * 加粗
     */
    private boolean bold;
    /**
     * 宽度规范
     * 单位：像素（px）、百分比（%），为空时按文字宽度
     */
    private String widthSpec;
    /**
     * 未指定宽度时，可以横向填满
     */
    private boolean fillWidth;
    //最终布局后的宽度
    private int measuredWidth;
    /**
     * Only stored and returned; no measuring or drawing code here reads it.
     */
    private int layoutHeight;
    //水平偏移
    private int x;

    /**
     * Lines break between any two characters, not at spaces. The running total is cast to int
     * after each addition, dropping each fraction. Example: 10 px characters, maxWidth 25, text
     * abc: a and b sum to 20, c makes 30, so ab is emitted and c, measured again, becomes the last
     * line. Empty text gives an empty list.
     */
    private List<String> wrapText(int maxWidth, Paint paint) {
        List<String> strings = new ArrayList();
        String str = this.text;
        int len = 0;
        int start = 0;
        for (int index = 0; index < str.length(); index++) {
            float charWidth = measureTextWidth(String.valueOf(str.charAt(index)), paint);
            // With maxWidth 0 or less every character lands here, one per line.
            if (charWidth >= ((float) maxWidth)) {
                // A char as wide as the line ends the pending text and takes a line of its own.
                if (start < index) {
                    strings.add(str.substring(start, index));
                }
                strings.add(String.valueOf(str.charAt(index)));
                start = index + 1;
                len = 0;
            } else {
                len = (int) (((float) len) + charWidth);
                int nextStart;
                if (len == maxWidth) {
                    nextStart = index + 1;
                    strings.add(str.substring(start, nextStart));
                    len = 0;
                } else if (len > maxWidth) {
                    strings.add(str.substring(start, index));
                    len = 0;
                    nextStart = index;
                    //当前字符放到下一行重新计算
                    index--;
                } else {
                    nextStart = start;
                }
                // Only the last character flushes the tail; when len is 0 the tail was already
                // added above.
                if (index == str.length() - 1 && len != 0) {
                    strings.add(str.substring(nextStart, index + 1));
                }
                start = nextStart;
            }
        }
        return strings;
    }

    /**
     * Ascent is negative, so its absolute value plus descent spans one line, whatever the string.
     */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return Math.abs(fontMetrics.ascent) + fontMetrics.descent;
    }

    /**
     * Height is the font's line height, not the glyphs of str, so every line of one item measures
     * the same; width is truncated to int.
     */
    private static Rect getTextBounds(String str, Paint paint) {
        return new Rect(0, 0, (int) measureTextWidth(str, paint), (int) getFontHeight(paint));
    }

    public static float measureTextWidth(String str, Paint paint) {
        return paint.measureText(str);
    }

    /**
     * Spaces are removed, and the last character dropped, only when a percent sign is present: "50
     * %" gives 50, but " 50" fails to parse and gives 0, as do null and empty input.
     */
    public static int parsePercent(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        if (str.contains("%")) {
            String stripped = str.replaceAll(" ", "");
            str = stripped.substring(0, stripped.length() - 1);
        }
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same scheme with a two-character unit: "120 px" becomes "120px", then "120", then 120; any
     * failure gives 0.
     */
    public static int parsePixels(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        if (str.contains("px")) {
            String stripped = str.replaceAll(" ", "");
            str = stripped.substring(0, stripped.length() - 2);
        }
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Wraps to maxWidth less both paddings, ignoring the width spec, and spaces lines by lineGap
     * as drawAligned does, while drawBlock uses wrapGap. Example: line height 30, padding 4 and
     * three lines give 90 + 10 + 8 = 108.
     */
    public int getHeight(int maxWidth) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize((float) this.textSize);
        paint.setFakeBoldText(this.bold);
        paint.setUnderlineText(this.underline);
        Rect textBounds = getTextBounds(this.text, paint);
        int height = textBounds.height() + 0;
        if (textBounds.width() > maxWidth - (this.padding * 2)) {
            List<String> lines = wrapText(maxWidth - (this.padding * 2), paint);
            height = 0;
            for (String line : lines) {
                height += getTextBounds(line, paint).height();
            }
            height += lineGap * (lines.size() - 1);
        }
        return height + (this.padding * 2);
    }

    /**
     * Same choice as computeWidth but without fillWidth. A px spec is tested before a percent one;
     * the result is capped at maxWidth, and an unparsable spec gives 0. Example: maxWidth 384 with
     * 25% gives 96.
     */
    public int getWidth(int maxWidth) {
        int width;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize((float) this.textSize);
        paint.setFakeBoldText(this.bold);
        paint.setUnderlineText(this.underline);
        Rect textBounds = getTextBounds(this.text, paint);
        if (TextUtils.isEmpty(this.widthSpec)) {
            width = (this.padding * 2) + textBounds.width();
        } else if (this.widthSpec.contains("px")) {
            width = parsePixels(this.widthSpec);
        } else if (this.widthSpec.contains("%")) {
            width = (maxWidth * parsePercent(this.widthSpec)) / 100;
        } else {
            width = (this.padding * 2) + textBounds.width();
        }
        return width <= maxWidth ? width : maxWidth;
    }

    /**
     * fillWidth counts only when no spec is set, and then gives maxWidth whatever the text
     * measures; a spec with neither unit falls back to the text width.
     */
    public int computeWidth(int maxWidth, Rect rect) {
        int width;
        if (TextUtils.isEmpty(this.widthSpec)) {
            width = (this.padding * 2) + rect.width();
            if (this.fillWidth) {
                width = maxWidth;
            }
        } else if (this.widthSpec.contains("px")) {
            width = parsePixels(this.widthSpec);
        } else if (this.widthSpec.contains("%")) {
            width = (maxWidth * parsePercent(this.widthSpec)) / 100;
        } else {
            width = (this.padding * 2) + rect.width();
        }
        return width <= maxWidth ? width : maxWidth;
    }

    /**
     * 在 (left, top) 处绘制文字，放不下时换行
     * 超出 maxBottom 时返回 null，否则返回占用的区域
     */
    public Rect drawBlock(Canvas canvas, int left, int top, int maxWidth, int maxBottom) {
        int contentHeight;
        int offset = 0;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize((float) this.textSize);
        paint.setFakeBoldText(this.bold);
        paint.setUnderlineText(this.underline);
        Rect textBounds = getTextBounds(this.text, paint);
        // Returns null before drawing anything when even one line would pass maxBottom.
        if (textBounds.height() + top > maxBottom) {
            return null;
        }
        this.measuredWidth = computeWidth(maxWidth, textBounds);
        // Text that fits the width less both paddings is drawn as one line; otherwise it is
        // wrapped to that inner width.
        if (textBounds.width() <= this.measuredWidth - (this.padding * 2)) {
            int textX;
            // A null align falls to the right-aligned branch. Center example: x 0, left 0, padding
            // 4, width 200 and text 100 wide give 4 + (192 - 100) / 2 = 50.
            if (this.align == Align.LEFT) {
                textX = (this.x + left) + this.padding;
            } else if (this.align == Align.CENTER) {
                textX = ((this.x + left) + this.padding) + ((this.measuredWidth - (this.padding * 2)) - textBounds.width()) / 2;
            } else {
                textX = (((this.x + left) + this.measuredWidth) - textBounds.width()) - this.padding;
            }
            // Baseline is the line's middle plus half of |ascent + descent|, which centers the
            // glyph box on that middle; no top padding is added here.
            canvas.drawText(this.text, (float) textX, ((float) ((top + 0) + (textBounds.height() >> 1))) + (Math.abs(paint.ascent() + paint.descent()) / 2.0f), paint);
            contentHeight = textBounds.height() + 0;
        } else {
            List<String> lines = wrapText(this.measuredWidth - (this.padding * 2), paint);
            // The whole block is checked before drawing, so wrapped text is drawn entirely or not
            // at all.
            if ((textBounds.height() * lines.size()) + top + (wrapGap * (lines.size() - 1)) > maxBottom) {
                return null;
            }
            for (String str : lines) {
                Rect lineBounds = getTextBounds(str, paint);
                int lineX;
                if (this.align == Align.LEFT) {
                    lineX = (this.x + left) + this.padding;
                } else if (this.align == Align.CENTER) {
                    lineX = ((this.x + left) + this.padding) + ((this.measuredWidth - (this.padding * 2)) - lineBounds.width()) / 2;
                } else {
                    lineX = (((this.x + left) + this.measuredWidth) - lineBounds.width()) - this.padding;
                }
                canvas.drawText(str, (float) lineX, ((float) ((top + offset) + (lineBounds.height() >> 1))) + (Math.abs(paint.ascent() + paint.descent()) / 2.0f), paint);
                offset += lineBounds.height() + wrapGap;
            }
            // Takes back the gap after the last line, leaving n lines and n - 1 gaps.
            contentHeight = offset - wrapGap;
        }
        // The right edge includes x and margin; the height covers the text only, without padding.
        return new Rect(left, top, this.x + left + this.measuredWidth + this.margin, top + contentHeight);
    }

    /**
     * Ignores x and uses measuredWidth as stored; if it is still 0 the inner width is 0 or less
     * and each character gets its own line. Text starts one padding below top, and wrapped lines
     * are spaced by lineGap.
     */
    public Rect drawAligned(Canvas canvas, int left, int top) {
        int textY;
        int textX;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize((float) this.textSize);
        paint.setFakeBoldText(this.bold);
        paint.setUnderlineText(this.underline);
        Rect textBounds = getTextBounds(this.text, paint);
        textY = this.padding + top;
        if (textBounds.width() <= this.measuredWidth - (this.padding * 2)) {
            if (this.align == Align.LEFT) {
                textX = left + this.padding;
            } else if (this.align == Align.CENTER) {
                textX = (left + this.padding) + ((this.measuredWidth - (this.padding * 2)) - textBounds.width()) / 2;
            } else {
                textX = (left + this.measuredWidth) - textBounds.width();
                textX -= this.padding;
            }
            canvas.drawText(this.text, (float) textX, ((float) ((textBounds.height() >> 1) + textY)) + (Math.abs(paint.ascent() + paint.descent()) / 2.0f), paint);
            textY += textBounds.height();
        } else {
            int lineX = 0;
            for (String str : wrapText(this.measuredWidth - (this.padding * 2), paint)) {
                textBounds = getTextBounds(str, paint);
                if (this.align == Align.LEFT) {
                    lineX = left + this.padding;
                } else if (this.align == Align.CENTER) {
                    lineX = (left + this.padding) + ((this.measuredWidth - (this.padding * 2)) - textBounds.width()) / 2;
                } else {
                    lineX = (left + this.measuredWidth) - textBounds.width();
                    lineX -= this.padding;
                }
                canvas.drawText(str, (float) lineX, ((float) ((textBounds.height() >> 1) + textY)) + (Math.abs(paint.ascent() + paint.descent()) / 2.0f), paint);
                textY += textBounds.height() + lineGap;
            }
            textX = lineX;
            textY -= lineGap;
        }
        // The rectangle starts where text was drawn, for wrapped text the last line's x, and its
        // bottom includes top padding but not bottom padding.
        return new Rect(textX, top, this.measuredWidth + textX, textY);
    }

    public int getLayoutHeight() {
        return this.layoutHeight;
    }

    public int getMeasuredWidth() {
        return this.measuredWidth;
    }

    public boolean isFillWidth() {
        return this.fillWidth;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    public void setMeasuredWidth(int measuredWidth) {
        this.measuredWidth = measuredWidth;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setAlign(Align align) {
        this.align = align;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setWidthSpec(String widthSpec) {
        this.widthSpec = widthSpec;
    }

    public void setFillWidth(boolean fillWidth) {
        this.fillWidth = fillWidth;
    }

    public void setX(int x) {
        this.x = x;
    }
}
