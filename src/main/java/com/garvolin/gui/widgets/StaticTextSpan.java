package com.garvolin.gui.widgets;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

/**
 * Span which locks other chars in line;
 * To be sure the text is valid text should be the last one in line.
 * Otherwise the font size is taken relative to the height of first char (which is the biggest one in some strange languages).
 */
public class StaticTextSpan implements LineHeightSpan.WithDensity {

    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = false;
    /**
     * Shared by all spans and measured lazily; 0 means it has not been measured yet.
     */
    private static float sProportion;
    private int mSize;
    private int firstV;
    int counter;
    private int secondV;

    public StaticTextSpan(int mSize) {
        this.mSize = mSize;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv,
                             int lineHeight, Paint.FontMetricsInt fm, TextPaint paint) {

        // Span sits on last char
        // otherwise line height is taken relative to bottom of first symbol (for example russian)
        if (start == 0) {
            counter = 0;
        } else {
            counter++;
        }

        // get the margin vertical shift for first line
        if (counter == 1) {
            firstV = lineHeight;
        } else if (counter == 2) {
            secondV = lineHeight;
        }

        // Adapt for the density
        int size = mSize;
        // With a null paint, as from the four-argument overload, size stays unscaled.
        if (paint != null) {
            size *= paint.density;
        }

        double margin = 0;

        // When the font is shorter than size, the top is pushed up by the difference and the
        // ascent moves by the same amount.
        if (fm.bottom - fm.top < size) {
            int oldTop = fm.top;

            fm.top = fm.bottom - size;
            fm.ascent += fm.top - oldTop;

            if (counter == 1) {
                margin = (size - firstV) * paint.density * 2;
            } else if (counter > 1) {
                int secondL = (secondV - firstV);
                // q is how far this line sits past the second line, measured in second-to-third
                // line spacings.
                double q = (double) (lineHeight - firstV) / secondL;
                float shift = paint.density * (size - firstV);
                margin = (size - shift / 2 - secondL) * q + shift;
            }
        } else {
            if (sProportion == 0) {
                final Paint measurePaint = new Paint();
                measurePaint.setTextSize(100);

                final Rect bounds = new Rect();
                measurePaint.getTextBounds("ABCDEFG", 0, 7, bounds);

                // This is the ratio of capital-letter height to ascent; both are negative.
                // Multiplying -fm.top by it later estimates the visible height of capitals.
                sProportion = (1.0f * bounds.top) / measurePaint.ascent();
            }
            final int top = (int) Math.ceil(-fm.top * sProportion);

            // Keep the descent if size still leaves room for it. Otherwise fit within size, and if
            // even the capitals do not fit, the line becomes exactly size tall, ending at the
            // baseline.
            if (size - fm.descent >= top) {
                fm.top = fm.bottom - size;
                fm.ascent = fm.descent - size;
            } else if (size >= top) {
                fm.top = fm.ascent = -top;
                fm.bottom = fm.descent = fm.top + size;
            } else {
                fm.top = fm.ascent = -size;
                fm.bottom = fm.descent = 0;
            }
        }

        // Fractional margins are truncated when stored into the int metrics fields.
        fm.leading -= margin / 3;
        fm.top -= margin;
        fm.bottom += margin / 2;
        fm.ascent -= margin;
        fm.descent -= margin;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv,
                             int v, Paint.FontMetricsInt fm) {
        chooseHeight(text, start, end, spanstartv, v, fm, null);
    }
}
