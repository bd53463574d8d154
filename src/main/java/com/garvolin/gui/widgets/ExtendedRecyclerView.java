/*
 * Draws a scrolling background behind the list, or a flat theme background instead. Each vertical
 * scroll delta from the scroll listener goes into translate, which shifts matrixCells. onDraw maps
 * the origin through that matrix to get the current offset. It then tiles the shared paper bitmap
 * across the view, mirroring alternate tiles, and adds optional ruled lines. When
 * PrefsUtil.isNewTheme() is true, it fills a theme colour and an optional drawable instead. The
 * owner can save and restore the matrix through a Bundle, so the background offset survives
 * recreation.
 */
package com.garvolin.gui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.garvolin.R;
import com.garvolin.utils.PrefsUtil;

public class ExtendedRecyclerView extends RecyclerView {

    /**
     * Accumulated background translation. Bitmaps are drawn through it and it is saved as nine
     * values.
     */
    private Matrix matrixCells;
    /**
     * Both flips are set to true by init. They mirror odd-numbered tile columns and rows.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;

    private float[] dst;
    private float[] points;
    /**
     * Running sum of the negated offsets passed to translate.
     */
    private float totalDX = 0;
    private float totalDY = 0;

    /**
     * Bundle key under which the nine matrix values are stored.
     */
    private static final String EXTRA_MATRIX_VALUES = "EXTRA_MATRIX_VALUES";
    private static final int DAYS_ROW_HEIGHT = 200;
    private static final int HOURS_COLUMN_WIDTH = 200;
    private static final int COLUMN_WIDTH = 200;
    private static final int ROW_HEIGHT = 150;
    private static final int NUMBER_OF_HOURS = 48;
    private static final int NUMBER_OF_DAYS = 14;
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = false;
    /**
     * Static, so it is decoded by the first instance's init and reused by every later instance.
     */
    private static Bitmap movingBackground;
    /**
     * Sum of every dy reported by onScrolled.
     */
    private int totalScrollY;

    /**
     * Spacing between ruled lines: text line height plus divider height.
     */
    private float textLineDimen;
    private Paint paintHorizontalLine;
    private Paint paintVerticalLine;
    private boolean showHorizontalLines;
    private boolean showVerticalLines;
    private float verticalLineMarginLeft;
    private float verticalLineMarginRight;
    /**
     * Only the origin pair is used by onDraw. Mapping it through matrixCells gives the matrix's
     * current translation in dstDraw.
     */
    private float[] points2;
    private float[] dstDraw;
    /**
     * Zero means no drawable is drawn in the new-theme path.
     */
    private int backgroundDrawableResId;
    /**
     * Loaded lazily in onDraw and cleared by setBackgroundDrawableResId, so a new id is loaded on
     * the next draw.
     */
    private Drawable backgroundDrawable;
    private float dx;
    private float dy;

    public ExtendedRecyclerView(Context context) {
        super(context);
        init();
    }

    public ExtendedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor. It registers the scroll listener, loads the shared bitmap once,
     * and reads colours and sizes from resources.
     */
    private void init() {
        points = new float[]{
                200, 200,
                3000, 7400,
                400, 350,
        };

        points2 = new float[]{
                0, 0,
                100, 100,
        };

        dstDraw = new float[points2.length];
        dst = new float[points.length];
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Moves the background with the content: a dy of 30 pre-translates the matrix by
                // -30, so the paper shifts up 30 pixels.
                translate(0, dy);

                totalScrollY += dy;
            }
        });

        if (movingBackground == null) {
            movingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.paper);
        }

        if (matrixCells == null) {
            matrixCells = new Matrix();
        }

        // For example, a 40px line height plus a 2px divider gives lines every 42px.
        textLineDimen = getResources().getDimension(R.dimen.text_line_height) + getResources().getDimension(R.dimen.dividerHeight) * 1.0f;

        paintHorizontalLine = new Paint();
        paintHorizontalLine.setColor(getResources().getColor(R.color.colorHorizontalLine));
        paintHorizontalLine.setStrokeWidth(getResources().getDimension(R.dimen.paper_line_stroke));

        paintVerticalLine = new Paint();
        paintVerticalLine.setColor(getResources().getColor(R.color.colorVerticalLine));
        paintVerticalLine.setStrokeWidth(getResources().getDimension(R.dimen.paper_vertical_line_stroke));

        verticalLineMarginLeft = getResources().getDimension(R.dimen.vertical_line_margin_left);
        verticalLineMarginRight = getResources().getDimension(R.dimen.vertical_line_margin_right);

        flipHorizontal = true;
        flipVertical = true;
    }

    /**
     * Drops the cached drawable and redraws, so the new resource is loaded in onDraw.
     */
    public void setBackgroundDrawableResId(int backgroundDrawableResId) {
        this.backgroundDrawableResId =  backgroundDrawableResId;
        this.backgroundDrawable = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In layout preview, only the default drawing runs.
        if (isInEditMode()) {
            return;
        }

        if (!PrefsUtil.isNewTheme()) {

            // Maps (0,0), so dstDraw holds the total translation. After scrolling down 300px in
            // total, dy is -300.
            matrixCells.mapPoints(dstDraw, points2);

            int canvasWidth = getWidth();
            int measuredHeight = getHeight();
            int bitmapWidth = movingBackground.getWidth();
            int bitmapHeight = movingBackground.getHeight();
            dx = dstDraw[0];
            dy = dstDraw[1];

            // Tile columns until the first one past the right edge of the view
            for (int i = 0; ; i++) {

                // Left edge of tile column i on screen. Columns start at index 0 and move right.
                float x1 = i * bitmapWidth + dx;
                // A column off either side is skipped. The first one strictly past the right edge
                // triggers the line drawing and ends the loop. A column starting exactly at the
                // edge moves on to the next index, which is then past the edge.
                if (x1 >= canvasWidth || (x1 + bitmapWidth * 1.f) <= 0) {
                    if (x1 > canvasWidth) {
                        // Draw horizontal lines for the rest of view
                        if (showHorizontalLines) {
                            // Lines follow the scroll offset. With dy -100 and spacing 42, the
                            // count truncates to -2 and lineY is 84. Lines are drawn at -16, 26,
                            // 68 and so on, up to just below height - 16.
                            int skipLinesCount = (int) (dy / textLineDimen);
                            float lineY = Math.abs(textLineDimen * skipLinesCount);
                            for (float y = lineY; y < measuredHeight + lineY; y += textLineDimen) {
                                float lineYY = (y + dy);
                                canvas.drawLine(0, lineYY, canvasWidth, lineYY, paintHorizontalLine);
                            }
                        }

                        // Draw veritcal line
                        if (showVerticalLines) {
                            // Drawn at a fixed x, so it does not move with scrolling.
                            canvas.drawLine(verticalLineMarginLeft, 0, verticalLineMarginLeft, measuredHeight, paintVerticalLine);
                        }
                        break;
                    }
                    continue;
                }
                // Starting 20 rows above the origin covers backgrounds shifted down by up to 20
                // bitmap heights. Rows above the view are skipped until one is visible.
                for (int j = -20; ; j++) {

                    float y1 = j * bitmapHeight + dy;
                    if (y1 >= measuredHeight || (y1 + bitmapHeight * 1.f) <= 0) {
                        if (y1 > measuredHeight) {
                            break;
                        }
                        continue;
                    }
                    canvas.save();
                    // Moves to the tile's grid cell. The scroll offset is added afterwards by
                    // drawing through matrixCells.
                    canvas.translate(i * bitmapWidth * 1.f, j * bitmapHeight * 1.f);
                    if ((i % 2 == 1 && flipHorizontal) || (j % 2 == 1 && flipVertical)) {
                        float dyFlip = 0;
                        float dxFlip = 0;

                        if (flipVertical) {
                            // Scaling by -1 mirrors the bitmap around the origin. Pre-translating
                            // by h + 2*dy puts it back in its cell. With h 500 and dy -100, the
                            // span [-100,400] becomes 300 - y, which is again [-100,400].
                            dyFlip = bitmapHeight + dy * 2;
                        }

                        if (flipHorizontal) {
                            dxFlip = bitmapWidth + dx * 2;
                        }

                        // The outer test passes when either index is odd, so an axis with an even
                        // index gets no offset here and no scale below.
                        dxFlip = i % 2 == 0 ? 0 : dxFlip;
                        dyFlip = j % 2 == 0 ? 0 : dyFlip;
                        canvas.translate(dxFlip, dyFlip);

                        float flipX = 1;
                        if ((i % 2 != 0) && flipHorizontal) {
                            flipX = -1;
                        }
                        float flipY = 1;
                        if ((j % 2 != 0) && flipVertical) {
                            flipY = -1;
                        }
                        canvas.scale(flipX, flipY);
                    }
                    // The matrix is combined with the canvas transform, so the bitmap lands at the
                    // grid cell plus the scroll offset.
                    canvas.drawBitmap(movingBackground, matrixCells, null);
                    // Undoes this tile's translate and scale before the next tile.
                    canvas.restore();
                }
            }

        } else {
            // new theme;
            canvas.drawColor(getResources().getColor(R.color.theme2_background));
            // The drawable, if any, is painted over the theme colour, stretched to the whole view
            // on every draw.
            if (backgroundDrawableResId != 0) {
                if (backgroundDrawable == null) {
                    backgroundDrawable = ContextCompat.getDrawable(getContext(), backgroundDrawableResId);
                }
                if (backgroundDrawable != null) {
                    backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
                    backgroundDrawable.draw(canvas);
                }
            }
        }
    }

    /**
     * Pre-translating by the negated delta moves the background opposite to the scroll delta. Both
     * matrices also write the mapped points into dst.
     */
    private void translate(float dx, float dy) {
        totalDX -= dx * 1.f;
        totalDY -= dy * 1.f;
        Matrix tempMatrix = new Matrix(matrixCells);
        tempMatrix.preTranslate(-dx, -dy);
        tempMatrix.mapPoints(dst, points);

        matrixCells.preTranslate(-dx, -dy);
        matrixCells.mapPoints(dst, points);
    }

    /**
     * No invalidate here, so the change shows on the next draw.
     */
    public void showLines(boolean showVertical, boolean showHorizontal) {
        showVerticalLines = showVertical;
        showHorizontalLines = showHorizontal;
    }

    public void setFlipping(boolean flipHorizontal, boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /**
     * Accepts a null bundle or a missing key. It restores only the matrix; totalScrollY and the
     * running sums are not restored.
     */
    public void onRestoreInternalState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_MATRIX_VALUES)) {
                float[] matrixValues = savedInstanceState.getFloatArray(EXTRA_MATRIX_VALUES);
                if (matrixValues != null) {
                    if (matrixCells == null) {
                        matrixCells = new Matrix();
                    }
                    matrixCells.setValues(matrixValues);
                }
            }
        }
    }

    /**
     * Stores the nine matrix values. Nothing is written when the bundle is null.
     */
    public void onSaveInternalState(Bundle bundle) {
        if (bundle != null && matrixCells != null) {
            float[] matrixValues = new float[9];
            matrixCells.getValues(matrixValues);
            bundle.putFloatArray(EXTRA_MATRIX_VALUES, matrixValues);
        }
    }
}
