/*
 * Shows one-time tutorial overlays by inflating a layout into a ScrollView container and
 * positioning its explanation views over target views found by id. CorePrefsUtil records each
 * explanation id as shown, and an explanation is shown only when its id is unrecorded and the
 * container is empty. A fade-in sets the animating flag, and taps and back presses do not dismiss
 * the overlay until the fade ends or is cancelled. Delayed tutorials are posted on the root view
 * and shown only if they are still pending and the host is started. Dismissing empties the
 * container so a later tutorial can be inflated.
 */
package com.garvolin.utils;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garvolin.R;
import com.garvolin.core.utils.CorePrefsUtil;

public class TutorialUtils {

    private static final boolean DEBUG_VERBOSE = true;

    private static final boolean VERBOSE = false;

    /**
     * Used only to post delayed tutorials.
     */
    private View rootView;
    /**
     * The container the explanation layouts are inflated into
     */
    private ScrollView explanationsContainer;
    private Activity activity;

    /**
     * Action from prepareTutorial waiting for the overlay to be dismissed; cleared on dismissal so
     * it runs at most once.
     */
    private Runnable explanationRunnable;

    /**
     * True from animateView until the fade ends or is cancelled; dismissal and view clicks are
     * ignored meanwhile.
     */
    private boolean animating;

    /**
     * True from posting a delayed tutorial until its runnable runs; onBackPressed clears it while
     * nothing is visible, which cancels the pending show.
     */
    private boolean showingTutorialDelayed;

    public interface Listener {
        void onClickView(View view);
    }
    private Listener listener;

    /**
     * Maintained by onStart and onStop; a delayed tutorial is shown only while true.
     */
    private boolean started;

    public TutorialUtils(Activity activity, ScrollView explanationsContainer, @IdRes int rootViewId, Listener listener) {
        this.activity = activity;
        this.rootView = activity.findViewById(rootViewId);
        this.explanationsContainer = explanationsContainer;
        this.listener = listener;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    /**
     * Shows a single explanation next to the view baseViewId, or runs action right away if this
     * explanation was shown before or another overlay is in the container. When shown, action runs
     * later, on a tap on the overlay or on back. The explanation must use LinearLayout params, and
     * both branches rely on ids such as explanationParent and ivArrow being unique in the
     * activity.
     */
    public void prepareTutorial(int explanationId, @LayoutRes int layoutResId, @IdRes int baseViewId, @IdRes final int explanationLayoutId, boolean coordinatesRelativeToGlobalScreen, final Runnable action, boolean isAbsolute) {
        if(!CorePrefsUtil.hasShownExplanation(explanationId) && explanationsContainer.getChildCount() == 0){
            explanationRunnable = action;
            View activityView = activity.findViewById(baseViewId);
            // Inflated views are looked up through the activity, so they must be attached to the
            // container first.
            activity.getLayoutInflater().inflate(layoutResId, explanationsContainer);

            View parent = activity.findViewById(R.id.explanationParent);
            View explanation = activity.findViewById(explanationLayoutId);

            View ivArrow = activity.findViewById(R.id.ivArrow);
            // Global branch: left margin is the view's screen x, and bottom margin is screen
            // height minus the view's visible bottom, e.g. 1920 minus 1500 gives 420.
            if(coordinatesRelativeToGlobalScreen){
                int[] coordinates = new int[2];
                activityView.getLocationOnScreen(coordinates);


                Rect s2 = new Rect();
                activityView.getLocalVisibleRect(s2);
                Rect locationOnScreen = new Rect();
                activityView.getGlobalVisibleRect(locationOnScreen);//top left bottom right
                Rect s3 = new Rect();
                activityView.getDrawingRect(s3);
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) explanation.getLayoutParams();
                layoutParams.setMargins(coordinates[0], 0, 0, displayMetrics.heightPixels - locationOnScreen.bottom);
                explanation.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams ivArrowLayoutParams = (LinearLayout.LayoutParams)ivArrow.getLayoutParams();
                // The arrow keeps its layout left margin and is shifted right by the view's screen
                // x.
                ivArrowLayoutParams.setMargins(ivArrowLayoutParams.leftMargin + coordinates[0], ivArrowLayoutParams.topMargin, ivArrowLayoutParams.rightMargin, ivArrowLayoutParams.bottomMargin);
                ivArrow.setLayoutParams(ivArrowLayoutParams);
            }else{
                int[] coordinates = new int[2];
                activityView.getLocationOnScreen(coordinates);

                // Local branch: the explanation takes the target's width and height params and its
                // screen position, and the top is raised by absoluteDim26 when a status bar
                // occupies the top, e.g. y 300 with the dimension at 78px gives 222.
                ViewGroup.MarginLayoutParams activityLayoutParams = (ViewGroup.MarginLayoutParams)activityView.getLayoutParams();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) explanation.getLayoutParams();
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                boolean hasTopStatusBar = hasTopStatusBar();
                layoutParams.setMargins(coordinates[0], (int)(coordinates[1] - (!hasTopStatusBar ? 0 : activity.getResources().getDimension(R.dimen.absoluteDim26))), 0, 0);
                layoutParams.height = activityLayoutParams.height;
                layoutParams.width = activityLayoutParams.width;
                explanation.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams ivArrowLayoutParams = (LinearLayout.LayoutParams)ivArrow.getLayoutParams();
                ivArrowLayoutParams.setMargins(ivArrowLayoutParams.leftMargin + coordinates[0], ivArrowLayoutParams.topMargin, ivArrowLayoutParams.rightMargin, ivArrowLayoutParams.bottomMargin);
                ivArrow.setLayoutParams(ivArrowLayoutParams);
            }

            // Tapping the backdrop dismisses, clears the pending action, and then runs it.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!animating) {
                        explanationRunnable = null;
                        explanationsContainer.setVisibility(View.GONE);
                        explanationsContainer.removeAllViews();
                        if(action != null){
                            action.run();
                        }
                    }
                }
            });
            explanationsContainer.setVisibility(View.VISIBLE);
            // Only the isAbsolute case fades in; otherwise animating is left unchanged.
            if (isAbsolute)
                animateView(explanationsContainer);
            // The id is recorded when the overlay appears, not when it is dismissed.
            CorePrefsUtil.setExplanationShown(explanationId);
        }else if(action != null){
            action.run();
        }
    }

    /**
     * Fades from transparent to opaque over 2000 ms; the flag is set after the animation is
     * configured and is cleared by the end or cancel callback.
     */
    private void animateView(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0.0f);
        v.animate()
                .alpha(1f)
                .setDuration(2000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        animating = true;
    }

    /**
     * Immediate multi-view variant with no follow-up action.
     */
    public void prepareMultiTutorial(int explanationId, @LayoutRes int layoutResId, @IdRes int ... viewIds) {
        if(!CorePrefsUtil.hasShownExplanation(explanationId)){
            showMultiTutorial(explanationId, layoutResId, viewIds);
        }
    }

    /**
     * Returns whether the explanation had already been shown; true means nothing was scheduled.
     * The runnable checks the flags when it runs, so back presses or onStop during the delay
     * prevent the show.
     */
    public boolean prepareMultiTutorialDelayed(final int explanationId, final @LayoutRes int layoutToInflate, long delayMillis, @IdRes final int ... referenceViewsId) {
        boolean hasShownExplanation = CorePrefsUtil.hasShownExplanation(explanationId);
        if (!hasShownExplanation) {
            showingTutorialDelayed = true;
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showingTutorialDelayed && started) {
                        showMultiTutorial(explanationId, layoutToInflate, referenceViewsId);
                    }
                    // Cleared in every case, so afterwards isShowingTutorial depends only on
                    // container visibility.
                    showingTutorialDelayed = false;
                }
            }, delayMillis);
        }
        return hasShownExplanation;
    }

    /**
     * Ids come as pairs of reference view and explanation view, each explanation using
     * ConstraintLayout params. An odd count returns before inflating. A null array inflates the
     * layout without positioning anything.
     */
    private void showMultiTutorial(int explanationId, @LayoutRes int layoutResId, @IdRes int ... viewIds) {

        if (explanationsContainer.getChildCount() == 0) {
            // ids come in pairs: reference view id, explanation view id
            if (viewIds != null && viewIds.length % 2 != 0) {
                return;
            }
            activity.getLayoutInflater().inflate(layoutResId, explanationsContainer);

            View parent = activity.findViewById(R.id.explanationParent);

            if (viewIds != null) {
                for (int i = 0; i < viewIds.length; i += 2) {
                    int referenceViewId = viewIds[i];
                    int explanationLayoutId = viewIds[i + 1];

                    final View referenceView = activity.findViewById(referenceViewId);
                    final View explanation = activity.findViewById(explanationLayoutId);

                    // Only explanations marked clickable forward taps to the listener, and not
                    // during the fade.
                    if (explanation.isClickable()) {
                        explanation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    if (!animating) {
                                        listener.onClickView(v);
                                    }
                                }
                            }
                        });
                    }


                    int[] coordinates = new int[2];
                    referenceView.getLocationOnScreen(coordinates);

                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    boolean hasTopStatusBar = hasTopStatusBar();

                    ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) explanation.getLayoutParams();
                    // Aligns contents by padding, e.g. screen x 100, explanation padding 16 and
                    // reference padding 8 give 92.
                    constraintLayoutParams.leftMargin = coordinates[0] - explanation.getPaddingLeft() + referenceView.getPaddingLeft();
                    constraintLayoutParams.topMargin = (int)((coordinates[1] - (!hasTopStatusBar ? 0 : activity.getResources().getDimension(R.dimen.absoluteDim26))) - explanation.getPaddingTop() + referenceView.getPaddingTop());
                    explanation.setLayoutParams(constraintLayoutParams);

                }
            }

            // Tapping the backdrop dismisses without any action.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    if (!animating) {
                        explanationsContainer.setVisibility(View.GONE);
                        explanationsContainer.removeAllViews();
                    }
                }
            });
            explanationsContainer.setVisibility(View.VISIBLE);
            animateView(explanationsContainer);
            CorePrefsUtil.setExplanationShown(explanationId);

        }
    }

    /**
     * A visible display frame with a top above 0 means something, such as a status bar, takes the
     * top of the window.
     */
    public boolean hasTopStatusBar(){
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top > 0;
    }

    public boolean isShowingTutorial() {
        // Also true while a delayed tutorial is waiting to appear.
        return explanationsContainer.getVisibility() == View.VISIBLE || showingTutorialDelayed;
    }

    /**
     * Consumes back while the overlay is visible, even during the fade when it does not dismiss.
     * The action is copied and cleared before it runs, so it cannot run twice.
     */
    public boolean onBackPressed() {

        if (explanationsContainer.getVisibility() == View.VISIBLE) {
            if(!animating) {
                explanationsContainer.setVisibility(View.GONE);
                explanationsContainer.removeAllViews();

                if (explanationRunnable != null) {
                    Runnable action = explanationRunnable;
                    explanationRunnable = null;
                    action.run();
                }
            }
            return true;
        }else{
            // Nothing is visible, so any pending delayed tutorial is cancelled and back is not
            // consumed.
            showingTutorialDelayed = false;
            return false;
        }
    }


}
