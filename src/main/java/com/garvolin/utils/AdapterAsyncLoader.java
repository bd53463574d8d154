package com.garvolin.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garvolin.core.model.enums.PositionViewHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a background action for adapter items and delivers the result on the main thread
 * only while the item is still bound to the same position.
 */
public abstract class AdapterAsyncLoader<Inputs, Result> {

    /**
     * This map is written on the calling thread and read on the loader and UI threads. A later
     * call for the same position replaces the earlier inputs.
     */
    private Map<Integer, Inputs> mapInputsByPosition = Collections.synchronizedMap(new HashMap<Integer, Inputs>());
    protected Activity activity;
    protected long lastInvalidation;
    /**
     * This flag is set by onStart and onStop and read on the loader thread, so it must be
     * volatile.
     */
    private volatile boolean resumed;
    private boolean initialized = false;
    private volatile Handler asyncHandler;
    private static final int MSG_DO_ACTION = 1;
    private static final int MSG_DO_RECYCLER_VIEW_ACTION = 2;


    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    public AdapterAsyncLoader() {
        // A single thread owns the Looper, so background actions run one at a time in the order
        // they were queued.
        ExecutorService oneThreadExecutor = Executors.newSingleThreadExecutor();
        oneThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The Looper must exist on this thread before a Handler without an explicit Looper
                // can be created here.
                Looper.prepare();
                Handler.Callback handleMessageCallback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        try {
                            switch(message.what) {
                                case MSG_DO_ACTION:
                                case MSG_DO_RECYCLER_VIEW_ACTION:
                                    //The position bound to this message.
                                    final int position = message.arg1;
                                    // Messages handled while stopped are dropped, not requeued, so
                                    // those items get no result until they are added again.
                                    if (resumed) {
                                        // The map holds the latest inputs for the position, which
                                        // may be newer than those present when the message was
                                        // queued.
                                        Inputs inputs = mapInputsByPosition.get(position);
                                        if (inputs != null) {
                                            if (message.what == MSG_DO_ACTION) {
                                                //The view to pass to the callback.
                                                final View convertView = (View) message.obj;
                                                final Result result = doBackgroundAction(position, inputs);
                                                onPostExecute(position, convertView, result);
                                            } else {
                                                //The viewholder to pass to the callback.
                                                final RecyclerView.ViewHolder convertView = (RecyclerView.ViewHolder) message.obj;
                                                final Result result = doBackgroundAction(position, inputs);
                                                onRecyclerViewPostExecute(position, convertView, result);
                                            }
                                        }
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            //Errors of the background action are ignored.
                        }
                        // Returning false lets Handler.handleMessage run too; the plain Handler
                        // used here does nothing with it.
                        return false;
                    }
                };
                // This uses the same monitor as waitForHandler, so notifyAll wakes callers that
                // are blocked until the handler is set.
                synchronized (AdapterAsyncLoader.this) {
                    asyncHandler = new Handler(handleMessageCallback);
                    initialized = true;
                    AdapterAsyncLoader.this.notifyAll();
                }

                // This blocks the executor thread until destroy quits the Looper.
                Looper.loop();

            }
        });
    }

    /**
     * Use this method to initiate the async action.
     * @param convertView
     * @param position
     * @param inputs
     */
    public void addElement(View convertView, int position, Inputs inputs) {
        // This blocks the caller until the loader thread has published its handler.
        waitForHandler();
        //Remove all the messages that contains this convertView.
        asyncHandler.removeMessages(MSG_DO_ACTION, convertView);
        //Create a message with the convertView.
        Message message = asyncHandler.obtainMessage(MSG_DO_ACTION, convertView);
        //Add the position inside the message to know this convertView which position we're working on.
        message.arg1 = position;
        // The inputs are stored before sending, so the loader thread always finds them when it
        // handles the message.
        mapInputsByPosition.put(position, inputs);
        asyncHandler.sendMessage(message);
    }

    /**
     * Use this method to initiate the async action to work on a recyclerView.
     * @param viewHolder
     * @param position
     * @param inputs
     */
    public void addRecyclerViewElement(RecyclerView.ViewHolder viewHolder, int position, Inputs inputs) {
        waitForHandler();
        //Remove all the messages that contains this viewHolder.
        asyncHandler.removeMessages(MSG_DO_RECYCLER_VIEW_ACTION, viewHolder);
        //Create a message with the viewHolder.
        Message message = asyncHandler.obtainMessage(MSG_DO_RECYCLER_VIEW_ACTION, viewHolder);
        //Add the position inside the message to know this viewHolder which position we're working on.
        message.arg1 = position;
        mapInputsByPosition.put(position, inputs);
        asyncHandler.sendMessage(message);
    }

    /**
     * Waits until the background thread has created the handler.
     */
    private synchronized void waitForHandler() {
        while (!initialized) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Call this method during super.onStart().
     * @param activity
     */
    public void onStart(Activity activity) {
        // The activity is set before resumed, so an action accepted after onStart has an activity
        // to post to.
        this.activity = activity;
        resumed = true;
    }

    /**
     * Call this method during super.onStop().
     */
    public void onStop() {
        activity = null;
        resumed = false;
    }

    /**
     * Call this method during super.onDestroy().
     */
    public void destroy() {
        //Releases the Looper.
        if (asyncHandler != null) {
            // Quitting discards any messages still queued, and the loader thread then leaves
            // Looper.loop.
            asyncHandler.getLooper().quit();
        }
        this.activity = null;
    }

    /**
     * Do the processing on the background thread.
     * @param position
     * @param inputs
     * @return
     */
    protected abstract Result doBackgroundAction(int position, Inputs inputs);

    /**
     * Do the update graphic on main thread.
     * It verifies that the convertView is always bound to the desired position.
     * @param position
     * @param convertView
     * @param result
     */
    protected void onPostExecute(final int position, final View convertView, final Result result) {
        //Launch an action only if the item is bound to the desired position.
        if (position == ((PositionViewHolder) convertView.getTag()).getPosition()) {
            // The activity is null after onStop, and a finished result is then discarded.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The inputs are read again on the UI thread, so they may be newer than
                        // those the result was computed from.
                        Inputs inputs = mapInputsByPosition.get(position);
                        onValidPostExecute(position, convertView, inputs, result);
                    }
                });
            }
        }
    }

    /**
     * Do the update graphic on main thread.
     * It verifies that the viewHolder is always bound to the desired position.
     * @param position
     * @param viewHolder
     * @param result
     */
    protected void onRecyclerViewPostExecute(final int position, final RecyclerView.ViewHolder viewHolder, final Result result) {
        //Launch an action only if the item is bound to the desired position.
        if (position == viewHolder.getAdapterPosition()) {
            // getAdapterPosition returns -1 for an unbound holder, which never matches, so its
            // result is dropped.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Inputs inputs = mapInputsByPosition.get(position);
                        onValidPostExecute(position, viewHolder.itemView, inputs, result);
                    }
                });
            }
        }
    }

    /**
     * Run on the Main ui thread to manipulate the convertView.
     * @param position
     * @param convertView
     * @param inputs
     * @param result
     */
    protected abstract void onValidPostExecute(int position, View convertView, Inputs inputs, Result result);

    /**
     * Records the time of the last invalidation.
     */
    public void invalidate() {
        lastInvalidation = System.currentTimeMillis();
    }
}
