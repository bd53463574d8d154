/*
 * Enlarges a thumbnail by placing the expanded image view over the thumbnail's on-screen
 * rectangle, scaled to its size, and animating it out to the container's full area. onClickPicture
 * stores the expanded view and the thumbnail, which onBackPressed needs later. Before any picture
 * was opened, onBackPressed returns false. Tapping the enlarged image closes it the same way.
 */
package com.garvolin.utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

/**
 * shows a picture enlarged in the expanded image view of the screen, zooming out of the clicked thumbnail
 */
public class ImageZoomHelper {

    private int expandedImageId, containerId;
    private ImageView expandedImage;
    private View thumbView;

    public ImageZoomHelper(Activity activity, int expandedImageId, int containerId) {
        this.expandedImageId = expandedImageId;
        this.containerId = containerId;
    }

    public void onClickPicture(Activity activity, View thumbView, String photo) {
        expandedImage = (ImageView) activity.findViewById(expandedImageId);
        View container = activity.findViewById(containerId);
        // If the screen lacks either view, nothing is shown.
        if (expandedImage == null || container == null) {
            return;
        }
        this.thumbView = thumbView;
        GUIUtils.loadImageToView(activity, expandedImage, photo, 0);
        expandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Rect start = new Rect();
        Rect end = new Rect();
        Point offset = new Point();
        thumbView.getGlobalVisibleRect(start);
        container.getGlobalVisibleRect(end, offset);
        // Moves the thumbnail rectangle into container coordinates, using the container's global
        // origin placed in offset. For example, a thumbnail at global (40, 300) in a container at
        // (0, 80) becomes (40, 220).
        start.offset(-offset.x, -offset.y);

        expandedImage.setVisibility(View.VISIBLE);
        // The pivot is at the top-left corner, so scaling keeps that corner on the translated
        // thumbnail position.
        expandedImage.setPivotX(0);
        expandedImage.setPivotY(0);
        expandedImage.setTranslationX(start.left);
        expandedImage.setTranslationY(start.top);
        // The starting scale is thumbnail size over container size, for example 200 / 1000 = 0.2.
        // A zero-sized container falls back to 1 instead of dividing by zero.
        expandedImage.setScaleX(end.width() > 0 ? (float) start.width() / end.width() : 1);
        expandedImage.setScaleY(end.height() > 0 ? (float) start.height() / end.height() : 1);
        expandedImage.animate().translationX(0).translationY(0).scaleX(1).scaleY(1);
        // Hides the thumbnail while the enlarged copy covers it. onBackPressed restores it.
        thumbView.setAlpha(0);
    }

    /**
     * closes the enlarged picture, returns false if none was shown
     */
    public boolean onBackPressed() {
        if (expandedImage == null || expandedImage.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Stops an unfinished zoom animation before hiding, so it cannot keep changing the view.
        expandedImage.animate().cancel();
        expandedImage.setVisibility(View.GONE);
        // Drops the drawable, so the large image is not held while hidden.
        expandedImage.setImageDrawable(null);
        thumbView.setAlpha(1);
        return true;
    }
}
