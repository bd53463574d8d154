/*
 * Shows a story's chat in a RecyclerView backed by a list of rows: a spacer row first, the
 * messages from oldest to newest, then a trailing spacer once newer messages have been added.
 * setMessages clears the state and goes through addNewerMessages. addOlderMessages inserts
 * directly after the leading spacer, and addNewerMessages strips the trailing spacer, appends, and
 * puts it back. Each message is classed as sent or received by comparing its creator with the
 * logged-in username, and solo stories use a separate sent layout. Binding the trailing spacer
 * saves the newest message's time as the story's last-read mark.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.model.ChatMessage;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final boolean DEBUG_VERBOSE = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;

    /**
     * These values double as view types, returned by getItemViewType and switched on in both the
     * create and bind methods.
     */
    public static final int ITEM_EMPTY_LINE = 0;
    public static final int ITEM_RECEIVED_MESSAGE = 1;
    public static final int ITEM_SENT_MESSAGE = 2;
    public static final int ITEM_INFO_MESSAGE = 3;
    public static final int ITEM_SENT_MESSAGE_SOLO = 4;

    private boolean isSoloStory;

    public interface Listener {

    }

    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private Listener listener;
    private final Activity activity;

    /**
     * Null until the first set or add call; every reader checks for that.
     */
    private List<ItemWrapper> items;
    private String firstTimestamp, lastTimestamp;
    /**
     * Index of the trailing spacer, not of the newest message. Binding that row, meaning the list
     * has reached its end, marks the newest message as read.
     */
    private int positionLastTimestamp;
    private int messagesCount;
    private String storyId;

    public ChatAdapter(final Activity activity,
                       final ProfilePhotoAsyncLoader profilePhotoAsyncLoader,
                       String storyId,
                       boolean isSolo,
                       Listener listener) {
        this.activity = activity;
        this.profilePhotoAsyncLoader = profilePhotoAsyncLoader;
        this.storyId = storyId;
        this.isSoloStory = isSolo;
        this.listener = listener;
    }

    /**
     * With a null or empty list the adapter ends up with no rows and a count of zero.
     */
    public void setMessages(List<ChatMessage> messages) {
        messagesCount = 0;
        items = new ArrayList<>();
        addNewerMessages(messages);
        notifyDataSetChanged();
    }

    /**
     * Messages must arrive oldest first: the first one becomes firstTimestamp and they are
     * inserted at 1, 2, … so their order is kept ahead of existing rows. For example, [spacer, C,
     * D, spacer] plus [A, B] gives [spacer, A, B, C, D, spacer], and positionLastTimestamp moves
     * from 3 to 5.
     */
    public void addOlderMessages(List<ChatMessage> messages) {
        if (items == null) {
            items = new ArrayList<>();
        }

        if (messages != null && messages.size() > 0) {
            // On an empty list only the leading spacer is added; the trailing one is added only by
            // addNewerMessages.
            if (items.size() == 0) {
                //add space for new posts to be added
                //at the beginning
                items.add(ItemWrapper.createEmptyLine());
            }
            messagesCount += messages.size();
            positionLastTimestamp += messages.size();
            int position = 0;
            String username = CorePrefsUtil.getLoggedInUser().getUsername();
            firstTimestamp = messages.get(0).getTimestamp();
            for (ChatMessage message : messages) {
                ItemWrapper item;
                if (message.getCreatorUsername() != null &&
                        message.getCreatorUsername().equals(username)) {
                    item = isSoloStory ? ItemWrapper.createSentMessageSolo(message) : ItemWrapper.createSentMessage(message);
                } else {
                    item = ItemWrapper.createReceivedMessage(message);
                }
                items.add(++position, item);
            }
        }
        notifyDataSetChanged();
    }

    public void addNewerMessages(List<ChatMessage> messages) {
        if (items == null) {
            items = new ArrayList<>();
        }

        if (messages != null && messages.size() > 0) {
            messagesCount += messages.size();
            // Removing the trailing spacer lets new messages follow the last message directly; a
            // new spacer is appended after the loop.
            if (items.size() >= 1 &&
                    items.get(items.size() - 1).itemType == ITEM_EMPTY_LINE) {
                items.remove(items.size() - 1);
            }
            // First load: the leading spacer and the oldest timestamp are set once here.
            if (items.size() == 0) {
                //add space for new posts to be added
                //at the beginning
                items.add(ItemWrapper.createEmptyLine());
                firstTimestamp = messages.get(0).getTimestamp();
            }
            String username = CorePrefsUtil.getLoggedInUser().getUsername();
            for (ChatMessage message : messages) {
                if (message.getCreatorUsername() != null &&
                        message.getCreatorUsername().equals(username)) {
                    if (isSoloStory) {
                        items.add(ItemWrapper.createSentMessageSolo(message));

                    } else {
                        items.add(ItemWrapper.createSentMessage(message));
                    }
                } else {
                    items.add(ItemWrapper.createReceivedMessage(message));
                }

            }
            lastTimestamp = messages.get(messages.size() - 1).getTimestamp();
            // Records the index the trailing spacer is about to take. Starting from empty with [C,
            // D] gives rows [spacer, C, D, spacer] and a value of 3.
            positionLastTimestamp = items.size();
            items.add(ItemWrapper.createEmptyLine());
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder holder = null;

        View convertView;

        switch (viewType) {
            // Info rows reuse the spacer layout.
            case ITEM_EMPTY_LINE:
                convertView = activity.getLayoutInflater().
                        inflate(R.layout.view_empty_line, null);
                holder = new EmptyLineHolder(convertView);
                break;
            case ITEM_RECEIVED_MESSAGE:
                convertView = activity.getLayoutInflater().
                        inflate(R.layout.view_chat_message_received, null);
                holder = new ReceivedMessageHolder(convertView);
                break;
            case ITEM_SENT_MESSAGE:
                convertView = activity.getLayoutInflater().
                        inflate(R.layout.view_chat_message_sent, null);
                holder = new SentMessageHolder(convertView);
                break;
            case ITEM_INFO_MESSAGE:
                convertView = activity.getLayoutInflater().
                        inflate(R.layout.view_empty_line, null);
                holder = new InfoMessageHolder(convertView);
                break;
            case ITEM_SENT_MESSAGE_SOLO:
                convertView = activity.getLayoutInflater().
                        inflate(R.layout.view_chat_message_sent_solo, null);
                holder = new SentMessageHolder(convertView);
                break;

        }

        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Info rows have no bind case, so their holder is shown as inflated.
        switch (getItemViewType(position)) {
            case ITEM_EMPTY_LINE:
                getEmptyLineView(position, (EmptyLineHolder) holder);
                break;
            case ITEM_RECEIVED_MESSAGE:
                getReceivedMessageView(position, (ReceivedMessageHolder) holder);
                break;
            case ITEM_SENT_MESSAGE:
                getSentMessageView(position, (SentMessageHolder) holder);
                break;
            case ITEM_SENT_MESSAGE_SOLO:
                getSentMessageView(position, (SentMessageHolder) holder);
                break;
        }
        // UUID.fromString throws IllegalArgumentException on a malformed string, and timestamp()
        // throws UnsupportedOperationException unless the UUID is version 1. The saved value is
        // the UUID's count of 100-nanosecond intervals, not Unix milliseconds.
        if (position == positionLastTimestamp && lastTimestamp != null) {
            //now read
            UUID uuid = UUID.fromString(lastTimestamp);
            long timestamp = uuid.timestamp();
            CorePrefsUtil.setLastVisibleChatMessageTimestamp(storyId, timestamp);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ItemWrapper item = getItem(position);

        // Out-of-range positions report the spacer type instead of failing.
        return item != null ? item.itemType : ITEM_EMPTY_LINE;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public ItemWrapper getItem(int position) {
        return items != null && position >= 0 && position < items.size() ?
                items.get(position) : null;
    }

    private void getEmptyLineView(final int position, EmptyLineHolder holder) {

    }

    /**
     * Name and photo appear only on the first of consecutive received messages from the same
     * creator. For received rows from B, B and C, the second B hides both. Position 0 is skipped
     * because it has no previous row.
     */
    private void getReceivedMessageView(final int position, final ReceivedMessageHolder holder) {

        ItemWrapper item = getItem(position);

        boolean canLoadProfilePhoto = true;
        if (position > 0) {
            //Solo en el primer mensaje recibido de una conversacion se muestra foto y nombre
            ItemWrapper itemBack = getItem(position - 1);
            canLoadProfilePhoto = itemBack.itemType != ITEM_RECEIVED_MESSAGE ||
                    !itemBack.chatMessage.getCreatorUsername().equals(
                            item.chatMessage.getCreatorUsername());
        }

        if (canLoadProfilePhoto) {
            holder.tvAuthor.setText(item.chatMessage.getCreatorUsername());
            profilePhotoAsyncLoader.loadProfilePhoto(holder, position,
                    holder.ivAuthor, item.chatMessage.getPhotoTmb());
        }

        // Both visibilities are set on every bind because holders are recycled. The photo stays
        // INVISIBLE so bubbles keep their indent, while the name is GONE so it takes no height.
        holder.tvAuthor.setVisibility(canLoadProfilePhoto ? View.VISIBLE : View.GONE);
        holder.ivAuthor.setVisibility(canLoadProfilePhoto ? View.VISIBLE : View.INVISIBLE);

        holder.tvMessage.setText(item.chatMessage.getText());
    }

    private void getSentMessageView(final int position, final SentMessageHolder holder) {
        ItemWrapper item = getItem(position);
        holder.tvMessage.setText(item.chatMessage.getText());

        // Returning false leaves each touch unconsumed, so the text view's default touch handling
        // still runs.
        holder.tvMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * The oldest loaded message's timestamp string, or null before any messages arrive.
     */
    public String getFirstTimestamp() {
        return firstTimestamp;
    }

    public String getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Total messages passed to the add methods since the last setMessages.
     */
    public int getMessagesCount() {
        return messagesCount;
    }

    /**
     * Returns the messages in display order and skips spacer rows.
     */
    public List<ChatMessage> getChatMessages() {
        List<ChatMessage> chatMessages = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).itemType == ITEM_RECEIVED_MESSAGE
                        || items.get(i).itemType == ITEM_SENT_MESSAGE
                        || items.get(i).itemType == ITEM_SENT_MESSAGE_SOLO) {
                    chatMessages.add(items.get(i).chatMessage);
                }
            }
        }
        return chatMessages;
    }

    /**
     * Pairs a row's view type with its message; spacer rows leave chatMessage null.
     */
    private static class ItemWrapper {
        private int itemType;

        private ChatMessage chatMessage;

        public static ItemWrapper createReceivedMessage(ChatMessage chatMessage) {
            ItemWrapper item = new ItemWrapper();
            item.chatMessage = chatMessage;
            item.itemType = ITEM_RECEIVED_MESSAGE;
            return item;
        }
        public static ItemWrapper createSentMessage(ChatMessage chatMessage) {
            ItemWrapper item = new ItemWrapper();
            item.chatMessage = chatMessage;
            item.itemType = ITEM_SENT_MESSAGE;
            return item;
        }

        public static ItemWrapper createSentMessageSolo(ChatMessage chatMessage) {
            ItemWrapper item = new ItemWrapper();
            item.chatMessage = chatMessage;
            item.itemType = ITEM_SENT_MESSAGE_SOLO;
            return item;
        }

        public static ItemWrapper createEmptyLine() {
            ItemWrapper item = new ItemWrapper();
            item.itemType = ITEM_EMPTY_LINE;
            return item;
        }

    }

    /**
     * Inside this adapter the name resolves to this nested class, not
     * AdapterUtils.EmptyLineHolder. It holds no views because spacer rows bind nothing.
     */
    private static class EmptyLineHolder extends RecyclerView.ViewHolder {

        public EmptyLineHolder(View itemView) {
            super(itemView);
        }
    }

    private static class InfoMessageHolder extends RecyclerView.ViewHolder {

        TextView tvHeader;

        public InfoMessageHolder(View itemView) {
            super(itemView);
            tvHeader = (TextView)itemView.findViewById(R.id.tvHeader);
        }
    }

    private static class ReceivedMessageHolder extends RecyclerView.ViewHolder {

        View containerPost;
        TextView tvAuthor;
        TextView tvMessage;
        ImageView ivAuthor;

        public ReceivedMessageHolder(View itemView) {
            super(itemView);
            containerPost = itemView.findViewById(R.id.containerMessage);
            tvAuthor = (TextView) itemView.findViewById(R.id.tvAuthor);
            tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
            ivAuthor = (ImageView) itemView.findViewById(R.id.ivProfilePicture);
        }
    }

    private static class SentMessageHolder extends RecyclerView.ViewHolder {

        View containerPost;
        TextView tvMessage;

        public SentMessageHolder(View itemView) {
            super(itemView);
            containerPost = itemView.findViewById(R.id.containerMessage);
            tvMessage = (TextView)itemView.findViewById(R.id.tvMessage);
        }
    }

}
