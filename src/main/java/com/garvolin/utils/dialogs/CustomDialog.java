/*
 * Base for legacy-theme dialogs that are drawn inside a ScrollView supplied by the caller rather
 * than in a separate window. The constructor inflates the layout, wires the optional tvNo, tvYes
 * and tvOk buttons and the overlay click, then attaches the content at once to a shared
 * FrameLayout overlay that is the container's first child, so the dialog appears as soon as it is
 * constructed. closeDialog detaches the content, drops the overlay once no dialog is left in it,
 * and then tells the listener.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;

public abstract class CustomDialog implements ICustomDialog {

    protected final View content;
    private ScrollView container;
    private Listener listener;
    /**
     * Defaults to false, so overlay and root taps do nothing until a subclass calls
     * setCloseOnOverlayClick.
     */
    private boolean closeOnOverlayClick;

    protected CustomDialog(Activity activity, ScrollView container, int dialogId, Listener listener) {
        this(activity, container, dialogId, listener, 0, 0);
    }

    protected CustomDialog(Activity activity, ScrollView container, int dialogId, final Listener listener, int yesTextRes, int noTextRes) {
        this.container = container;
        this.listener = listener;
        this.content = LayoutInflater.from(activity)
                .inflate(dialogId, null);

        View.OnClickListener closeOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeOnOverlayClick) {
                    closeDialog();
                }
            }
        };
        // Taps on the dialog's root view are handled the same way as taps on the grey overlay.
        content.findViewById(R.id.rootDialog).setOnClickListener(closeOnClick);

        TextView tvNo = (TextView) content.findViewById(R.id.tvNo);
        if (tvNo != null) {
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();
                }
            });
            if (noTextRes > 0) {
                tvNo.setText(noTextRes);
            }
        }

        TextView tvYes = (TextView) content.findViewById(R.id.tvYes);
        if (tvYes != null) {
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Returning false keeps the dialog open; with no listener the dialog
                        // closes.
                        if (listener.onClickPositiveButton()) {
                            closeDialog();
                        }
                    } else {
                        closeDialog();
                    }

                }
            });
            if (yesTextRes > 0) {
                tvYes.setText(yesTextRes);
            }
        }

        TextView tvOk = (TextView) content.findViewById(R.id.tvOk);
        if (tvOk != null) {
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike tvYes, the listener's result is ignored and the dialog closes in
                    // every case.
                    if (listener != null) {
                        listener.onClickPositiveButton();
                    }
                    closeDialog();
                }
            });
        }

        FrameLayout frameLayout;
        // The first dialog creates the overlay FrameLayout and later ones reuse it, so stacked
        // dialogs share one grey background; child 0 is cast to FrameLayout on that basis.
        if (container.getChildCount() == 0) {
            frameLayout = new FrameLayout(activity);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            container.addView(frameLayout);
        } else {
            frameLayout = (FrameLayout) container.getChildAt(0);
        }

        FrameLayout.LayoutParams params;
        // New theme: full width, pinned to the top. Otherwise the content keeps its own size,
        // centred with dim16 margins on every side.
        if(PrefsUtil.isNewTheme()){
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        }else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            int padding = (int) activity.getResources().getDimension(R.dimen.dim16);
            params.setMargins(padding, padding, padding, padding);
        }
        frameLayout.setBackgroundResource(R.color.grayOverlay);
        // Each new dialog replaces the overlay's click listener, so overlay taps follow the most
        // recently added dialog's flag and close that dialog.
        frameLayout.setOnClickListener(closeOnClick);
        frameLayout.addView(content, params);
    }

    public void setCloseOnOverlayClick(boolean closeOnOverlayClick) {
        this.closeOnOverlayClick = closeOnOverlayClick;
    }

    @Override
    public void closeDialog() {
        if (container.getChildCount() > 0) {
            FrameLayout frameLayout = (FrameLayout) container.getChildAt(0);
            frameLayout.removeView(content);
            // The overlay goes away only with its last dialog, so closing one of two stacked
            // dialogs leaves the other's background in place.
            if (frameLayout.getChildCount() == 0) {
                container.removeViewAt(0);
            }
        }
        // Reached even if the content was not attached, so the listener hears about every
        // closeDialog call.
        if (listener != null) {
            listener.onCloseDialog();
        }
    }

    @Override
    public void hide() {
        // INVISIBLE keeps the content's space in the layout, unlike GONE.
        content.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        content.setVisibility(View.VISIBLE);
    }
}
