/*
 * Runs a slide-up chat overlay for one story inside a host activity: it inflates the panel on
 * first show, lists messages in a one-column grid, sends new ones and keeps the list current with
 * background tasks. Every backend task shares the doingBackendCommunication flag, so only one
 * request runs at a time. Each task cancels the pending auto-reload when created and schedules it
 * again when it finishes, which forms a polling loop while the panel is visible and a listener is
 * set. The host must call onStart/onStop (EventBus registration, photo loader, listener) and
 * onResume/onPause (keyboard watcher) in pairs. Message lists survive recreation through
 * onSaveInstanceState and the constructor's extras.
 */
package com.garvolin.utils;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.model.ChatMessage;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.gui.activity.story.SmoothScrollingGridLayoutManager;
import com.garvolin.gui.adapter.ChatAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatHelper {

    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;


    private static final String EXTRA_CHAT_MESSAGES = "EXTRA_CHAT_MESSAGES";
    private static final String EXTRA_IS_VISIBLE = "EXTRA_IS_VISIBLE";
    private static final String EXTRA_STORY_ID = "EXTRA_STORY_ID";

    /**
     * Span count of the grid; the span lookup gives every item all 4 spans, so each message fills
     * a full row.
     */
    private static final int MAX_CELLS_COUNT = 4;

    private final DisplayMetrics displayMetrics;


    private BaseActivity activity;

    private boolean isSoloMode;


    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;

    private ViewGroup chatOverlay;
    private View rootChatOverlay, viewBackground;

    private EditText editChatMessage;
    private SoftKeyboardUtil sku;
    private RecyclerView gridChat;
    private ChatAdapter adapter;
    private boolean canScroll;
    private SmoothScrollingGridLayoutManager mLayoutManager;

    /**
     * Single guard shared by loading, loading older and sending; set with compareAndSet before a
     * task starts and cleared in each task's post-execute. Created only on the first initScreen.
     */
    private AtomicBoolean doingBackendCommunication;
    /**
     * Last scroll state seen by the grid's scroll listener; compared with SCROLL_STATE_IDLE to
     * decide whether auto-scrolling to the end is allowed.
     */
    private int currentScrollState;

    private static final int TRANSITION_DURATION = 500;


    private Listener listener;
    /**
     * Set once a request for older messages comes back empty; nothing here clears it, so further
     * pulls at the top stop requesting history.
     */
    private boolean hasCompletedOlderMessages;
    private int counter;


    private ViewGroup flChatContainer;
    private String storyId;
    boolean initialized = false;

    /**
     * Messages restored from saved state, held until onStart hands them to the adapter and drops
     * them.
     */
    List<ChatMessage> messages;


    /**
     * Saves only after the panel has been built (adapter exists); the message list, visibility and
     * story id are what the constructor reads back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (adapter != null) {
            savedInstanceState.putParcelableArrayList(EXTRA_CHAT_MESSAGES, (ArrayList) adapter.getChatMessages());
            savedInstanceState.putBoolean(EXTRA_IS_VISIBLE, this.isVisible());
            savedInstanceState.putString(EXTRA_STORY_ID, storyId);
        }
    }

    public ChatHelper(BaseActivity baseActivity, Bundle extras, boolean isSoloMode) {
        this.activity = baseActivity;
        this.isSoloMode = isSoloMode;
        this.profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
        flChatContainer=(ViewGroup)activity.findViewById(R.id.flChatContainer);

        // Restores from saved extras: if the panel was visible and had a story, it is rebuilt
        // without loading, because onStart later puts the saved messages into the adapter.
        if (extras != null && extras.containsKey(EXTRA_CHAT_MESSAGES)) {
            this.messages = extras.getParcelableArrayList(EXTRA_CHAT_MESSAGES);
            this.storyId = extras.getString(EXTRA_STORY_ID);
            if (extras.getBoolean(EXTRA_IS_VISIBLE) && storyId != null) {
                initScreen(false,false);
            }
        }

        displayMetrics = activity.getResources().getDisplayMetrics();
    }

    /**
     * Builds the overlay once, guarded by initialized; later calls only request focus and make the
     * root visible. loadMessages is forwarded to initView, so only the first call can start a load
     * from here.
     */
    private void initScreen(final boolean loadMessages, final boolean reqFocus) {
        if (!initialized) {
            this.initialized = true;
            this.doingBackendCommunication = new AtomicBoolean(false);
            activity.getLayoutInflater().inflate(R.layout.view_chat_overlay, flChatContainer);
            rootChatOverlay = activity.findViewById(R.id.rootChatOverlay);
            viewBackground = activity.findViewById(R.id.viewBackground);
            chatOverlay = (ViewGroup) activity.findViewById(R.id.chatOverlay);
            initView(loadMessages, reqFocus);
            viewBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePanel();
                }
            });
            // Drag-to-dismiss on the panel header: moving down pushes the panel down and fades the
            // background; letting go past a third of the screen height hides it, otherwise it
            // snaps back.
            activity.findViewById(R.id.chatTop).setOnTouchListener(new View.OnTouchListener() {
                public float downY=0;
                public boolean touching=false;
                public float currentTranslationY=0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float y = event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downY = y;
                        touching=true;
                        currentTranslationY = 0;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // getY is relative to the header, which moves with the panel, so each move
                        // adds only the finger's change since the last position. Dragging above
                        // the start resets to fully open.
                        if (currentTranslationY + y > downY) {
                            currentTranslationY = currentTranslationY + y - downY;
                            chatOverlay.setTranslationY(currentTranslationY);
                            // Background alpha falls with the drag distance: on a 1800 px screen,
                            // a 700 px drag gives (1800 - 700) / 1800 ≈ 0.61.
                            viewBackground.setAlpha((displayMetrics.heightPixels - currentTranslationY) / displayMetrics.heightPixels);
                        } else {
                            chatOverlay.setTranslationY(0);
                            viewBackground.setAlpha(1);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Example on a 1800 px screen: letting go after 700 px (more than 600)
                        // hides the panel; letting go after 500 px resets translation and alpha.
                        if (currentTranslationY > displayMetrics.heightPixels / 3) {
                            hidePanel();
                        } else {
                            viewBackground.setAlpha(1);
                            chatOverlay.setTranslationY(0);
                            currentTranslationY=0;
                            touching=false;
                        }
                    }
                    return true;
                }
            });
        }
        if (reqFocus) {
            editChatMessage.requestFocus();
        }
        rootChatOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the story and then shows the panel. On the first call initScreen already starts a load,
     * so the loadMessages call below is dropped by the busy flag while that load is running.
     */
    public void showView(String storyId,final boolean reqFocus) {
        this.storyId=storyId;
        this.initScreen(true, reqFocus);

        // Starts the panel one screen height below its place with a transparent background so the
        // animation slides it up and fades the background in alongside.
        chatOverlay.setTranslationY(displayMetrics.heightPixels);
        viewBackground.setAlpha(0);

        chatOverlay.animate().setDuration(TRANSITION_DURATION)
                .translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewBackground.animate().setDuration(TRANSITION_DURATION).alpha(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                viewBackground.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        if (storyId!=null) {
            loadMessages();
        }
    }

    /**
     * Wires every control of the freshly inflated overlay: mute toggle, send button, grid with
     * adapter and layout manager, pull-for-history touch handling and the keyboard watcher. It
     * must run after inflation, since every view is looked up by id in the activity.
     */
    private void initView(boolean loadMessages, boolean reqFocus) {
        final ImageView ivEnablePushNotifications = (ImageView) activity.findViewById(R.id.ivEnablePushNotifications);

        if (this.isSoloMode) {
            TextView textView = (TextView) activity.findViewById(R.id.tvChatPanelTitle);
            textView.setText(R.string.story_notes);
        }

        // In solo mode the mute control and its label are hidden together, since the label copies
        // the icon's visibility.
        ivEnablePushNotifications.setVisibility(this.isSoloMode ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.tvEnablePushNotifications).setVisibility(ivEnablePushNotifications.getVisibility());
        ivEnablePushNotifications.setImageResource(CorePrefsUtil.areChatPushNotificationsMute() ? R.drawable.mute : R.drawable.unmute);
        ivEnablePushNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored mute preference and shows the icon and toast for the new state,
                // computed from the value read before the switch.
                boolean muted = CorePrefsUtil.areChatPushNotificationsMute();
                CorePrefsUtil.switchChatPushNotificationsState(!muted);
                ivEnablePushNotifications.setImageResource(!muted ? R.drawable.mute : R.drawable.unmute);
                ToastUtil.makeToastAndShow(activity, !muted ? R.string.chat_push_notifications_muted : R.string.chat_push_notifications_unmuted, android.widget.Toast.LENGTH_LONG);
            }
        });
        this.editChatMessage = (EditText) activity.findViewById(R.id.editChatMessage);
        TextView btnSend = (TextView) activity.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored; a click while another request is running is dropped too,
                // leaving the text in the box. The last timestamp lets the send call return any
                // messages newer than those already shown.
                String message = editChatMessage.getText() != null ? editChatMessage.getText().toString() : null;
                if (message != null && message.length() > 0) {
                    if (doingBackendCommunication.compareAndSet(false, true)) {
                        new CreateMessageTask(activity, message, storyId,
                                adapter.getLastTimestamp()).execute();
                    }
                }
            }
        });

        gridChat = (RecyclerView) activity.findViewById(R.id.gridChat);
        adapter = new ChatAdapter(activity, profilePhotoAsyncLoader,
                storyId, isSoloMode,
                new ChatAdapter.Listener() {


                });

        mLayoutManager = new
                SmoothScrollingGridLayoutManager(activity, MAX_CELLS_COUNT);


        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize=MAX_CELLS_COUNT;
                adapter.getItemViewType(position);
                return spanSize;
            }
        };
        mLayoutManager.setSpanSizeLookup(spanSizeLookup);

        gridChat.setLayoutManager(mLayoutManager);
        gridChat.setAdapter(adapter);

        gridChat.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        // Starts the adapter with a null list before any load; LoadMessagesTask or onStart later
        // fill it.
        adapter.setMessages(null);
        // Detects a downward pull while the first item is fully visible and then asks for older
        // messages. Returning false leaves normal scrolling in place.
        gridChat.setOnTouchListener(new View.OnTouchListener() {
            public static final int HISTORY_SIZE_TO_CONSIDER = 1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int historySize = event.getHistorySize();
                if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    if (historySize > HISTORY_SIZE_TO_CONSIDER) {
                        boolean isDecreasingYSuccessively = true;
                        // With HISTORY_SIZE_TO_CONSIDER = 1 this compares only historical samples
                        // 0 and 1; for y values 100 then 120 (finger moving down) the flag stays
                        // true and older messages load, for 120 then 100 it becomes false.
                        for (int i = 0; i < HISTORY_SIZE_TO_CONSIDER && isDecreasingYSuccessively; i++) {

                            if (event.getHistoricalY(i) > event.getHistoricalY(i + 1)) {
                                isDecreasingYSuccessively = false;
                            }
                        }

                        if (isDecreasingYSuccessively) {
                            if (!hasCompletedOlderMessages) {
                                loadOlderMessages();
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Focus changes and clicks on the input refresh canScroll, so the keyboard listener knows
        // whether to jump to the newest message when the keyboard opens.
        editChatMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                checkScrollingState();

            }
        });
        editChatMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkScrollingState();
            }
        });

        // The keyboard watcher is resumed at once because the panel can be built after the host's
        // onResume; later onResume/onPause calls are forwarded to it.
        this.sku = new SoftKeyboardUtil(activity, gridChat, reqFocus);
        this.sku.onResume();

        this.sku.setListener(new SoftKeyboardUtil.Listener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                // Scrolls to the last message only if the user was already near the bottom and
                // idle when the input was touched, and only when more than one item exists.
                if (canScroll && visible) {
                    if (adapter.getItemCount() > 1) {
                        gridChat.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onLayoutChange() {

            }
        });

        if (loadMessages) {
            loadMessages();
        }
    }

    /**
     * The user counts as near the end when the grid is idle and the last visible position is
     * within the last three items: with 20 items, a last visible position of 17 or more sets
     * canScroll.
     */
    private void checkScrollingState() {
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        canScroll = (currentScrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition >= adapter.getItemCount() - 3);
    }


    /**
     * Returns true if the open panel was told to hide, so a caller can tell the overlay was open.
     */
    public boolean hideIfNecessary() {
        if (rootChatOverlay != null && rootChatOverlay.getVisibility() == View.VISIBLE) {
            hidePanel();
            return true;
        }
        return false;
    }

    /**
     * Does nothing before the panel exists. Closes the keyboard, slides the panel down one screen
     * height while fading the background, stops the reload loop and tells the listener.
     */
    private void hidePanel() {
        if (this.initialized) {
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

            if (editChatMessage != null) {
                if (editChatMessage.hasFocus()) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    GUIUtils.checkAndCloseSoftKeyboardForView(inputMethodManager, editChatMessage);
                }
            }

            chatOverlay.animate().setDuration(TRANSITION_DURATION)
                    .translationY(displayMetrics.heightPixels).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    viewBackground.animate().setDuration(TRANSITION_DURATION).alpha(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The root is hidden only at the end of the animation, so isVisible stays true
                    // while the panel slides out.
                    rootChatOverlay.setVisibility(View.GONE);
                    viewBackground.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            if (gridChat != null) {
                gridChat.removeCallbacks(runnableReloadChatMessages);
            }
            if (listener != null) {
                listener.onHideView();
            }
        }
    }

    public boolean isVisible() {
        return rootChatOverlay != null && rootChatOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Forwards to the keyboard watcher only once the panel has been built.
     */
    public void onResume() {
        if (sku != null) {
            sku.onResume();
        }
    }


    /**
     * Must be paired with onStop: registers for push events on the EventBus and sets the listener,
     * which the reload loop needs in order to keep running.
     */
    public void onStart(Listener listener) {
        this.listener = listener;
        EventBus.getDefault().register(this);
        profilePhotoAsyncLoader.onStart(activity);
        if (storyId != null) {
            if (isVisible()) {
                // Saved messages from a recreated activity are used once instead of a network
                // load, then cleared so a later onStart loads fresh data.
                if (this.messages != null) {
                    adapter.setMessages(this.messages);
                    this.messages = null;
                } else {
                    loadMessages();
                }
            }
        }
    }

    /**
     * Clearing the listener and removing the pending reload stops the polling loop while the
     * activity is stopped.
     */
    public void onStop() {
        this.listener = null;
        EventBus.getDefault().unregister(this);
        profilePhotoAsyncLoader.onStop();
        if (gridChat != null) {
            gridChat.removeCallbacks(runnableReloadChatMessages);
        }
    }

    public void onDestroy() {
        profilePhotoAsyncLoader.destroy();
    }


    /**
     * One step of the polling loop: reloads only while a listener is set and the panel is visible.
     * Each task's post-execute schedules it again.
     */
    final Runnable runnableReloadChatMessages = new Runnable() {
        @Override
        public void run() {
            if (listener != null && isVisible()) {
                loadMessages();
            }
        }
    };


    /**
     * Full load when the adapter is empty, otherwise a fetch of messages newer than the last
     * timestamp. If a request is already running the call is dropped silently.
     */
    private void loadMessages() {
        if (doingBackendCommunication.compareAndSet(false, true)) {
            if (adapter.getMessagesCount() == 0) {
                // Aún no tengo nada
                new LoadMessagesTask(activity, storyId)
                        .execute();
            } else {
                new LoadOtherMessagesTask(storyId, adapter.getLastTimestamp(), true).execute();
            }
        }
    }

    /**
     * Fetches messages before the first timestamp; with nothing loaded there is no anchor, so the
     * busy flag is released right away.
     */
    private void loadOlderMessages() {
        if (doingBackendCommunication.compareAndSet(false, true)) {
            if (adapter.getMessagesCount() > 0) {
                // Ya tengo mensajes
                new LoadOtherMessagesTask(storyId, adapter.getFirstTimestamp(), false).execute();
            } else {
                doingBackendCommunication.set(false);
            }
        }
    }

    /**
     * Fetches newer (loadingNext) or older messages around a timestamp and merges them into the
     * adapter without a dialog. It registers on the EventBus in its constructor so backend errors
     * raised during the request reach onEvent, and unregisters when finished.
     */
    private class LoadOtherMessagesTask extends AsyncTask<Void, Void, List<ChatMessage>> {


        private final String timestamp;
        private final boolean loadingNext;
        private String storyId;
        private OnBackendErrorEvent errorResponse;


        public LoadOtherMessagesTask(String storyId, String timestamp, boolean loadingNext) {
            // Cancels any scheduled reload; post-execute schedules it again, so only one reload is
            // pending at a time.
            gridChat.removeCallbacks(runnableReloadChatMessages);
            this.timestamp = timestamp;
            this.loadingNext = loadingNext;
            this.storyId = storyId;
            EventBus.getDefault().register(this);
        }

        @Override
        protected List<ChatMessage> doInBackground(Void... params) {

            BackendManager.checkTokenValidationIfNecessary();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return loadingNext ? BackendManager.getNewerMessages(storyId, timestamp) : BackendManager.getOlderMessages(storyId, timestamp);
        }

        @Override
        protected void onPostExecute(List<ChatMessage> objects) {
            // Releases the shared busy flag before anything else so the next load or send can
            // start.
            doingBackendCommunication.set(false);
            EventBus.getDefault().unregister(this);

            if (objects != null) {
                if (loadingNext) {
                    // determinamos si estamos viendo el último elemento

                    int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                    // Measured before adding items: auto-scroll happens only if the grid was idle
                    // showing its last item.
                    boolean scrollToEnd = currentScrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition == adapter.getItemCount() - 1;
                    adapter.addNewerMessages(objects);

                    if (scrollToEnd) {
                        gridChat.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }

                } else {

                    // estamos cargando elementos anteriores
                    if (objects.size() > 0) {

                        // Keeps the visible content in place while history is put in front.
                        // Example: item 1 at top 40 and 10 older messages added; that item moves
                        // to position 11 (size + 1) and is scrolled back to offset 40.
                        int lastFirstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();

                        View nextView = mLayoutManager.findViewByPosition(lastFirstVisiblePosition + 1);
                        int offset = nextView != null ? nextView.getTop() : 0;
                        adapter.addOlderMessages(objects);

                        mLayoutManager.scrollToPositionWithOffset(objects.size() + 1, offset);

                    } else {
                        hasCompletedOlderMessages = true;
                    }

                }
            } else {
                // A null result means the request failed; the toast prefers the server's response
                // message, then the error event's text, then the default string.
                String message = activity.getString(R.string.chat_message_get_error);

                if (errorResponse != null) {
                    if (errorResponse != null) {
                        if (errorResponse.errorResponse != null && errorResponse.errorResponse.getMessage() != null && errorResponse.errorResponse.getMessage().length() > 0) {
                            message = errorResponse.errorResponse.getMessage();
                        } else if (errorResponse.errorMessage != null && errorResponse.errorMessage.length() > 0) {
                            message = errorResponse.errorMessage;
                        }
                    }
                }

                ToastUtil.makeToastAndShow(activity, message, Toast.LENGTH_LONG);
            }
            // Reschedules the reload after both success and failure, continuing the polling loop.
            gridChat.postDelayed(runnableReloadChatMessages, Constants.TIME_AUTOMATIC_RELOAD_CHAT_MESSAGES);
        }


        /**
         * Called by EventBus while the task is registered; stores the last backend error so
         * post-execute can show it.
         */
        public void onEvent(OnBackendErrorEvent errorResponse) {
            this.errorResponse = errorResponse;
        }
    }


    /**
     * Initial load of the full message list, run through a DialogAsynTask and not cancelable. An
     * empty result leaves the adapter unchanged; a filled one replaces the list and scrolls to the
     * newest message.
     */
    private class LoadMessagesTask extends DialogAsynTask<Void, Void, List<ChatMessage>> {
        private OnBackendErrorEvent errorResponse;
        private String storyId;

        public LoadMessagesTask(Activity activity, String storyId) {
            super(activity);
            gridChat.removeCallbacks(runnableReloadChatMessages);
            this.activity = activity;
            this.storyId = storyId;
            EventBus.getDefault().register(this);
        }

        @Override
        protected List<ChatMessage> doInBackground(Void... params) {

            BackendManager.checkTokenValidationIfNecessary();
            return BackendManager.getMessages(storyId);
        }

        @Override
        protected void doPostExecute(List<ChatMessage> objects) {
            doingBackendCommunication.set(false);
            EventBus.getDefault().unregister(this);

            if (objects != null) {
                if (objects.size() > 0) {
                    adapter.setMessages(objects);
                    gridChat.smoothScrollToPosition(adapter.getItemCount() - 1);

                }

            } else {
                String message = activity.getString(R.string.chat_message_get_error);

                if (errorResponse != null) {
                    if (errorResponse != null) {
                        if (errorResponse.errorResponse != null && errorResponse.errorResponse.getMessage() != null && errorResponse.errorResponse.getMessage().length() > 0) {
                            message = errorResponse.errorResponse.getMessage();
                        } else if (errorResponse.errorMessage != null && errorResponse.errorMessage.length() > 0) {
                            message = errorResponse.errorMessage;
                        }
                    }
                }

                ToastUtil.makeToastAndShow(activity, message, Toast.LENGTH_LONG);
            }
            gridChat.postDelayed(runnableReloadChatMessages, Constants.TIME_AUTOMATIC_RELOAD_CHAT_MESSAGES);
        }


        public void onEvent(OnBackendErrorEvent errorResponse) {
            this.errorResponse = errorResponse;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }


    /**
     * Sends one message and appends the newer messages the call returns. On success the input is
     * cleared and the grid scrolls to the end; on failure the text stays for another try and a
     * send error is shown.
     */
    private class CreateMessageTask extends DialogAsynTask<Void, Void, List<ChatMessage>> {

        private final String lastTimestamp;
        private OnBackendErrorEvent errorResponse;
        private String text;
        private String storyId;

        public CreateMessageTask(Activity activity, String message, String storyId, String lastTimestamp) {
            super(activity);
            gridChat.removeCallbacks(runnableReloadChatMessages);
            this.activity = activity;
            this.text = message;
            this.storyId = storyId;
            this.lastTimestamp = lastTimestamp;
            EventBus.getDefault().register(this);
        }

        @Override
        protected List<ChatMessage> doInBackground(Void... params) {

            BackendManager.checkTokenValidationIfNecessary();
            return BackendManager.sendChatMessage(text, storyId, lastTimestamp);
        }

        @Override
        protected void doPostExecute(List<ChatMessage> objects) {
            doingBackendCommunication.set(false);
            EventBus.getDefault().unregister(this);


            if (objects != null) {
                adapter.addNewerMessages(objects);
                editChatMessage.setText("");
                gridChat.smoothScrollToPosition(adapter.getItemCount() - 1);
            } else {
                String message = activity.getString(R.string.chat_message_send_error);

                if (errorResponse != null) {
                    if (errorResponse != null) {
                        if (errorResponse.errorResponse != null && errorResponse.errorResponse.getMessage() != null && errorResponse.errorResponse.getMessage().length() > 0) {
                            message = errorResponse.errorResponse.getMessage();
                        } else if (errorResponse.errorMessage != null && errorResponse.errorMessage.length() > 0) {
                            message = errorResponse.errorMessage;
                        }
                    }
                }

                ToastUtil.makeToastAndShow(activity, message, Toast.LENGTH_LONG);
            }

            gridChat.postDelayed(runnableReloadChatMessages, Constants.TIME_AUTOMATIC_RELOAD_CHAT_MESSAGES);
        }


        public void onEvent(OnBackendErrorEvent errorResponse) {
            this.errorResponse = errorResponse;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    ;

    public void onPause() {
        if (sku != null) {
            sku.onPause();
        }
    }

    /**
     * Called on the main thread by EventBus: a new-chat-message push for the story on screen
     * triggers a load of newer messages, unless a request is already running.
     */
    public void onEventMainThread(OnPushNotificationReceivedEvent event) {
        if (storyId != null && isVisible()) {
            if (event.storyId != null && event.storyId.equals(storyId)) {

                if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE) {
                    loadMessages();
                }
            }
        }
    }


    public interface Listener {

        void onHideView();
    }
}
