/*
 * Displays instruction rows, each pairing a string resource id (first) with a drawable resource id
 * (second), using a single row type. addItems appends wrapped pairs and refreshes the list.
 * Binding sets the text and icon and pads the first row's top by the action bar height.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;

import java.util.ArrayList;
import java.util.List;

public class InstructionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final int ITEM_TYPE_INSTRUCTION = 0;

    private List<ItemWrapper> items;
    private Activity activity;

    public InstructionsAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Appends to any existing rows, so repeated calls add up; a null argument makes the for-each
     * throw NullPointerException.
     */
    public void addItems(List<Pair<Integer, Integer>> items) {
        if (this.items == null) this.items = new ArrayList<>();

        for (Pair<Integer, Integer> item : items) {
            this.items.add(new ItemWrapper(item));
        }

        notifyDataSetChanged();
    }

    public ItemWrapper getItem(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View eView = activity.getLayoutInflater().inflate(R.layout.view_instruction, null);
        return new InstructionViewHolder(eView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getInstructionView(position, (InstructionViewHolder) holder);
    }

    private void getInstructionView(int position, InstructionViewHolder view) {
        final ItemWrapper currentItem = getItem(position);

        // Only position 0 gets the action bar height as top padding. Every other row is reset to
        // 0, because holders are recycled and could otherwise keep that padding from an earlier
        // first row.
        view.itemView.setPadding(view.itemView.getPaddingLeft(),
                (int) (position == 0 ? activity.getResources().getDimension(R.dimen.actionbar_height) : 0),
                view.itemView.getPaddingRight(),
                view.itemView.getPaddingBottom());

        // first is passed to setText(int), so it must be a string resource id.
        view.tvText.setText(currentItem.instructionItem.first);
        // A second value of 0 means no icon. The drawable is cleared so a recycled holder does not
        // keep an earlier row's icon.
        if (currentItem.instructionItem.second != 0) {
            view.ivIcon.setImageResource(currentItem.instructionItem.second);
        } else {
            view.ivIcon.setImageDrawable(null);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE_INSTRUCTION;
    }

    /**
     * Holds one instruction pair as given, without copying it.
     */
    private static class ItemWrapper {
        public Pair<Integer, Integer> instructionItem;

        public ItemWrapper(Pair<Integer, Integer> instructionItem) {
            this.instructionItem = instructionItem;
        }
    }

    private static class InstructionViewHolder extends RecyclerView.ViewHolder {
        TextView tvText;
        ImageView ivIcon;

        public InstructionViewHolder(View itemView) {
            super(itemView);
            this.tvText = (TextView) itemView.findViewById(R.id.tvText);
            this.ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
        }
    }
}
