/*
 * Draws the image clipped to the largest circle that fits the view, then, if a nonzero border
 * color was set, strokes a ring just inside that circle. The stroke is 2 dp wide, sized once in
 * the constructor.
 */
package com.ralvono.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawing its image inside a circle, with an optional border of the given color.
 */
public class RoundedImageView extends ImageView {

    private static final float BORDER_WIDTH_DP = 2f;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final float borderWidth;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderWidth = BORDER_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(0); // no border until a color is set
        if (getScaleType() == ScaleType.FIT_CENTER) {
            // Runs after super has applied the layout's attributes, so a fitCenter scale type,
            // default or set, becomes centerCrop to fill the circle, while other types are kept.
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();

        if (borderPaint.getColor() != 0) {
            // Inset by half the stroke so the ring stays inside the view: radius 50 px with a 6 px
            // stroke draws at 47, covering 44 to 50.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2, borderPaint);
        }
    }
}
