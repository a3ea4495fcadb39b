/*
 * Draws a short text string, usually an icon glyph from a custom font, scaled to fill a square of
 * a given size. The constructor sets the bounds, then binary-searches the largest text size whose
 * advance width and path height both stay under the bounds, recording centering offsets and the
 * glyph's path bounds at that size. draw then uses those saved values to place the text centered
 * in the bounds.
 */
package com.quadatia.filemanager.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
    Rect textBounds = new Rect();
    RectF pathBounds = new RectF();
    /**
     * Path bounds at the chosen size; draw shifts by its left and top.
     */
    RectF glyphBounds = new RectF();
    private Path textPath;
    /**
     * Copy of the text path at the last accepted size.
     */
    private Path fittedPath;
    private String text;
    private Paint measurePaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * Vertical and horizontal centering gaps from the last accepted size.
     */
    private float offsetY;
    private float offsetX;

    public TextDrawable(String text, Typeface typeface, float textSize, int color) {
        textPaint.setColor(color);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);

        this.text = text;
        this.textPath = new Path();
        this.fittedPath = new Path();
        // The square is the truncated textSize, e.g. 48.7 gives 48 x 48; this also fixes the
        // intrinsic size.
        this.setBounds(0, 0, (int) textSize, (int) textSize);
        textPaint.setTextSize(fitTextSize(text, getBounds().width(), getBounds().height()));
    }

    /**
     * Search runs between 2 and 300 and stops once the range is 0.5 or less; a width of 0 or less
     * skips it and returns 0.
     */
    private float fitTextSize(String text, int w, int h) {
        float max = 300;
        float min = 2;
        float best = 0;
        if (w > 0) {
            best = min;
            // do binary search to find best size
            measurePaint.set(textPaint);
            while (max - min > .5) {
                float s = (max + min) / 2;
                measurePaint.setTextSize(s);


                measurePaint.getTextBounds(text, 0, text.length(), textBounds);
                measurePaint.getTextPath(text, 0, text.length(), 0, 0, textPath);
                textPath.computeBounds(pathBounds, true);
                // A size is rejected when the advance width reaches w or the path height reaches
                // h, so the fit is strict.
                if (measurePaint.measureText(text) >= w || pathBounds.height() >= h) {
                    max = s;
                } else {
                    min = s;
                    best = s;

                    // Offsets are stored only for accepted sizes, so they always match the
                    // returned size; e.g. h 48 with a 40-pixel-high glyph gives offsetY 4.
                    offsetY = (h - pathBounds.height()) / 2;
                    offsetX = (w - pathBounds.width()) / 2;

                    glyphBounds.set(pathBounds);
                    fittedPath.set(textPath);
                }
            }


        }
        return best;
    }

    public void draw(Canvas canvas) {
        // The path was taken at baseline 0, so glyphBounds.top is usually negative. Translating by
        // it puts the glyph top offsetY below the bounds top. The canvas is restored afterwards.
        int saveCount = canvas.save();
        canvas.translate(-glyphBounds.left, -glyphBounds.top);
        canvas.drawText(text, getBounds().left+offsetX, getBounds().top+offsetY, textPaint);
        canvas.restoreToCount(saveCount);
    }

    public void setAlpha(int alpha) {

    }

    /**
     * Both intrinsic sizes report the current bounds, the constructor's square unless setBounds is
     * called again.
     */
    public int getIntrinsicHeight() {
        return getBounds().height();
    }

    public int getIntrinsicWidth() {
        return getBounds().width();
    }

    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // UNKNOWN makes no claim about whether the drawn pixels cover the bounds.
        return PixelFormat.UNKNOWN;
    }
}
