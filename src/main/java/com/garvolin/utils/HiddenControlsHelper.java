package com.garvolin.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * controls inflated into a container of a list item; status 0 shows them, any other status hides them
 */
public class HiddenControlsHelper {

    private ViewGroup container;
    private View controls;
    private Listener listener;

    public HiddenControlsHelper(Activity activity, View convertView, int containerId, int layoutRes) {
        container = (ViewGroup) convertView.findViewById(containerId);
        // Inflating with attachToRoot false gives the controls the container's layout params;
        // addView then attaches them.
        controls = activity.getLayoutInflater().inflate(layoutRes, container, false);
        container.addView(controls);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setStatus(int status) {
        controls.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
        // The listener hears every call, even one that repeats the current status.
        if (listener != null) {
            listener.onStatusChange(status);
        }
    }

    /**
     * the listener initializes the controls once the item is attached to the screen
     */
    public void onStart() {
        // Removing first keeps repeated onStart calls from registering the attach listener more
        // than once.
        container.removeOnAttachStateChangeListener(onAttach);
        if (container.isAttachedToWindow()) {
            // a rebound item is back in its list once the layout pass ends
            container.post(initializeWhenAttached);
        } else {
            container.addOnAttachStateChangeListener(onAttach);
        }
    }

    private final Runnable initializeWhenAttached = new Runnable() {
        @Override
        public void run() {
            // If the item was detached again before this ran, onStart waits for the next attach
            // rather than initializing a detached item.
            if (container.isAttachedToWindow()) {
                if (listener != null) {
                    listener.onInitialize();
                }
            } else {
                onStart();
            }
        }
    };

    private final View.OnAttachStateChangeListener onAttach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // One-shot: removed on its first attach, so later reattachments do not initialize
            // again.
            container.removeOnAttachStateChangeListener(this);
            if (listener != null) {
                listener.onInitialize();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
        }
    };

    public interface Listener {
        void onInitialize();

        void onStatusChange(int newStatus);
    }
}
