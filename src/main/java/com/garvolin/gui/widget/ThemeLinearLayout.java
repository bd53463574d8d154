/*
 * Paints the background of a LinearLayout under its children in one of two styles, chosen by
 * PrefsUtil.isNewTheme() on each draw. The old theme tiles a paper bitmap and mirrors alternate
 * columns and rows. The new theme fills a theme color and stretches an optional drawable set
 * through setBackgroundDrawableResId. Every constructor runs init, and drawPaperBackground runs
 * from dispatchDraw before the children and from onDraw.
 */
package com.garvolin.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garvolin.R;
import com.garvolin.utils.PrefsUtil;

public class ThemeLinearLayout extends LinearLayout {
    private static final boolean VERBOSE = false,
            DEBUG_VERBOSE = false;

    /**
     * Static, so the first instance decodes it and every later ThemeLinearLayout reuses that one
     * bitmap.
     */
    private static Bitmap movingBackground;
    private Matrix matrixCells;
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * 0 means no drawable, and the new theme then shows only the color.
     */
    private int backgroundDrawableResId;
    /**
     * Cache for backgroundDrawableResId. It is loaded on the first new-theme draw and cleared
     * whenever the id changes.
     */
    private Drawable backgroundDrawable;

    public ThemeLinearLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Nothing is set up in the layout editor. drawPaperBackground also returns early there, so
        // these fields are never read.
        if (isInEditMode())
            return;

        if (movingBackground == null)
            movingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.paper);

        matrixCells = new Matrix();
        flipHorizontal = true;
        flipVertical = true;
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Runs before super.dispatchDraw so the background lies under the children.
        drawPaperBackground(canvas);

        super.dispatchDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Repaints over whatever super.onDraw drew, such as the background drawable.
        drawPaperBackground(canvas);
    }

    /**
     * Clearing the cached drawable makes the next draw load the new id, and invalidate schedules
     * that draw.
     */
    public void setBackgroundDrawableResId(int resId) {
        this.backgroundDrawableResId = resId;
        this.backgroundDrawable = null;
        invalidate();
    }

    // Old theme: tiled, mirrored paper bitmap; new theme: plain color plus optional drawable.
    private void drawPaperBackground(Canvas canvas) {
        if (isInEditMode())
            return;

        // The theme is read on every draw, so a change shows at the next redraw without any reset
        // here.
        if (!PrefsUtil.isNewTheme()) {
            int ivwidth = getWidth();
            int ivheight = getHeight();

            int cellw = movingBackground.getWidth();
            int cellh = movingBackground.getHeight();

            int column = 0;
            float posx = 0;
            do {
                posx = column * cellw;
                if (posx >= ivwidth || posx + cellw <= 0) {
                    if (posx > ivwidth) {
                        break;
                    } else {
                        ++column;
                        continue;
                    }
                }
                // Negative rows lie wholly above the top and are skipped, so drawing starts at row
                // 0.
                int row = -20;
                float posy = 0;
                do {
                    posy = row * cellh;
                    if (posy >= ivheight || posy + cellh <= 0) {
                        if (posy > ivheight) {
                            break;
                        } else {
                            ++row;
                            continue;
                        }
                    }

                    canvas.save();
                    canvas.translate(posx, posy);

                    //region flipping
                    if ((column % 2 == 1 && flipHorizontal) || (row % 2 == 1 && flipVertical)) {
                        // An odd column is shifted one cell width to the right and scaled x by -1,
                        // so its mirrored tile still covers the same cell.
                        float translateY = flipVertical ? cellh : 0;
                        float translateX = flipHorizontal ? cellw : 0;

                        if (column % 2 == 0)
                            translateX = 0f;
                        if (row % 2 == 0)
                            translateY = 0f;
                        canvas.translate(translateX, translateY);

                        float scaleX = (column % 2 == 0 || !flipHorizontal) ? 1f : -1f;
                        float scaleY = (row % 2 == 0 || !flipVertical) ? 1f : -1f;
                        canvas.scale(scaleX, scaleY);
                    }
                    //endregion flipping

                    canvas.drawBitmap(movingBackground, matrixCells, null);
                    canvas.restore();

                    ++row;
                }
                while (posy < ivheight);

                ++column;
            }
            while (posx < ivwidth);
        }
        else {
            canvas.drawColor(getResources().getColor(R.color.theme2_background));
            if (backgroundDrawableResId != 0) {
                // Loaded once per id. If the lookup returns null, nothing is drawn and the lookup
                // is tried again on the next draw.
                if (backgroundDrawable == null)
                    backgroundDrawable = ContextCompat.getDrawable(
                            getContext(),
                            backgroundDrawableResId);
                if (backgroundDrawable != null){
                    // Bounds are reset on each draw to the current size, so the drawable always
                    // stretches over the whole view.
                    backgroundDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
                    backgroundDrawable.draw(canvas);
                }
            }

        }
    }
}
