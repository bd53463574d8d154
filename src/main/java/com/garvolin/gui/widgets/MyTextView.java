/*
 * A TextView whose constructors each call init. init prepares a Paint with text size 50, the
 * view's typeface at construction time, and an empty Rect for text bounds.
 */
package com.garvolin.gui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
    private Paint paint;
    private int width;
    private int height;
    private Rect textBounds;

    public MyTextView(Context context) {
        super(context);
        init(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("NewApi")
    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        // Paint text size is in pixels and does not scale with density.
        paint.setTextSize(50);

        // Read once, so a later setTypeface on the view does not change this Paint.
        Typeface tf = getTypeface();
        paint.setTypeface(tf);
        textBounds = new Rect();
    }
}
