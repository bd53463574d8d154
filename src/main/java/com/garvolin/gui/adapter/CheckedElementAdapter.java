/*
 * Feeds a RecyclerView with a flat list of rows built from SelectableElement objects, optionally
 * led by a spacer row and, for language lists, broken up by divider rows. The setElements and
 * setLanguages methods rebuild the shared items list and store the selected id. The binding
 * methods then read both: getItemViewType picks a layout from each wrapper's type, and element
 * rows show an icon, a text and a selection mark whose style depends on selectionMode. Tapping an
 * element row replaces the selection, tells the listener and redraws every row.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.model.SelectableElement;
import com.garvolin.core.utils.CoreUtils;
import com.garvolin.gui.adapter.general.DividerHolder;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.SelectableElementHelper;

import java.util.ArrayList;
import java.util.List;

public class CheckedElementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Values for setSelectionMode; selectionMode is an int field, so SHOW_SELECTION_CHECKED (0)
     * applies until another mode is set.
     */
    public static final int SHOW_SELECTION_CHECKED = 0;
    public static final int SHOW_SELECTION_COLORED = 1;
    public static final int MAX_CELLS_PER_ROW = 1;

    /**
     * Row types stored in ItemWrapper.itemType, returned by getItemViewType and matched in
     * onCreateViewHolder.
     */
    public static final int ITEM_ELEMENT = 1;
    public static final int ITEM_EMPTY = 2;
    public static final int ITEM_DIVIDER = 3;

    private List<ItemWrapper> items;
    private Listener listener;
    private Activity activity;
    /**
     * Id of the chosen element, compared with String.contains in getElementView, so an element
     * shows as selected whenever its id occurs anywhere inside this string.
     */
    private String selected;
    private int selectionMode;
    /**
     * When true, an element with no image URL and no positive resource id shows its id as text
     * where the icon would be.
     */
    private boolean showAlternativeToMissingIcon;
    /**
     * Chooses the larger element layout in onCreateViewHolder.
     */
    private boolean bigVersion;

    public CheckedElementAdapter(Activity activity, Listener listener) {
        this(activity, listener, false);
    }


    public CheckedElementAdapter(Activity activity, Listener listener, boolean bigVersion) {
        this.activity = activity;
        this.listener = listener;
        this.bigVersion = bigVersion;
    }

    public void showAlternativeToMissingIcon(boolean showAlternativeToMissingIcon) {
        this.showAlternativeToMissingIcon = showAlternativeToMissingIcon;
    }


    /**
     * Replaces all rows with one element row per entry and keeps the list instance; a null list
     * makes the for-each throw NullPointerException.
     */
    public void setElements(List<SelectableElement> elements, String selected) {
        this.selected = selected;

        // The list is created on first use, so getItemCount reports 0 until one of the setters
        // runs.
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        for (SelectableElement selectableElement : elements) {
            items.add(ItemWrapper.createElementItem(selectableElement));
        }

        notifyDataSetChanged();
    }

    /**
     * Like the other overload, but first adds a spacer row topLineHeight pixels tall; zero or a
     * negative height adds no spacer.
     */
    public void setElements(int topLineHeight, List<SelectableElement> elements, String selected) {
        this.selected = selected;

        if (items == null) {
            items = new ArrayList<ItemWrapper>();
        } else {
            items.clear();
        }

        if (topLineHeight > 0) {
            items.add(ItemWrapper.createEmptyItem(topLineHeight));
        }

        for (SelectableElement selectableElement : elements) {
            items.add(ItemWrapper.createElementItem(selectableElement));
        }

        notifyDataSetChanged();
    }

    /**
     * Builds language rows with dividers: one after the element whose id equals the current
     * language, and one before the first later element for which isOriginalLanguage is false. For
     * example, with current "en", elements [en, pl, de], pl original and de not, the rows are en,
     * divider, pl, divider, de.
     */
    public void setLanguages(int topLineHeight, List<SelectableElement> elements, String selected) {
        this.selected = selected;

        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        if (topLineHeight > 0) {
            items.add(ItemWrapper.createEmptyItem(topLineHeight));
        }

        // Counts element rows only, so the first element never gets a divider above it even when
        // it is not an original language.
        int pos = 0;
        String currentLanguage = CoreUtils.getCurrentLanguage();
        // Cleared after the first such divider, so at most one divider is added this way.
        boolean divider = true;

        for (SelectableElement selectableElement : elements) {
            if (pos > 0 && divider &&
                    !SelectableElementHelper.getInstance().isOriginalLanguage(selectableElement.getId())) {
                items.add(ItemWrapper.createDividerItem());
                divider = false;
            }
            items.add(ItemWrapper.createElementItem(selectableElement));

            if (selectableElement.getId().equals(currentLanguage)) {
                items.add(ItemWrapper.createDividerItem());
            }
            pos++;
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unknown view types fall through and return null.
        switch (viewType) {
            case ITEM_ELEMENT:
                View eView = activity.getLayoutInflater().inflate(
                        bigVersion ? R.layout.view_selectable_element_big
                                : R.layout.view_selectable_element,
                        null);
                return new ElementViewHolder(eView);
            case ITEM_EMPTY:
                View hView = activity.getLayoutInflater().inflate(R.layout.view_empty_line, null);
                return new EmptyLineHolder(hView);
            case ITEM_DIVIDER:
                View dView = activity.getLayoutInflater().inflate(R.layout.view_divider, null);
                return new DividerHolder(dView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);

        // Divider rows need no binding, so they have no case here.
        switch (type) {
            case ITEM_ELEMENT:
                getElementView(position, (ElementViewHolder) holder);
                break;
            case ITEM_EMPTY:
                getEmptyLineView(position, (EmptyLineHolder) holder);
                break;
        }
    }

    /**
     * Sets the spacer's inner view to the stored pixel height; the cast requires internalView's
     * layout params to be LinearLayout.LayoutParams.
     */
    private void getEmptyLineView(int position, EmptyLineHolder view) {
        ItemWrapper item = getItem(position);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.internalView.getLayoutParams();
        layoutParams.height = item.height;
        view.internalView.setLayoutParams(layoutParams);
    }

    @Override
    public int getItemViewType(int position) {
        ItemWrapper item = getItem(position);

        // Positions outside the list are reported as spacer rows instead of failing.
        if (item != null) {
            return item.itemType;
        }

        return ITEM_EMPTY;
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

    /**
     * Icon precedence is a non-empty image URL (loaded with empty_image as placeholder), then the
     * element's resource id, then the optional id text. tvIconAlternative is null-checked each
     * time because findViewById returns null when the inflated layout has no such view.
     */
    public void getElementView(int position, final ElementViewHolder holder) {
        final SelectableElement currentElement = getItem(position).element;
        boolean showSelectionCheked;
        boolean showSelectionColored;

        if (currentElement.getImageUrl() != null && currentElement.getImageUrl().length() > 0) {
            GUIUtils.loadImageToView(activity, holder.ivIcon, currentElement.getImageUrl(),
                    R.drawable.empty_image);
            holder.ivIcon.setVisibility(View.VISIBLE);
            if (holder.tvIconAlternative != null) {
                holder.tvIconAlternative.setVisibility(View.GONE);
            }
        } else {
            int resId = currentElement.getImageResourceId();
            // A resource id of 0 hides the icon.
            holder.ivIcon.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);

            if (resId > 0) {
                holder.ivIcon.setImageResource(resId);
                if (holder.tvIconAlternative != null) {
                    holder.tvIconAlternative.setVisibility(View.GONE);
                }
            } else {
                if (holder.tvIconAlternative != null) {
                    holder.tvIconAlternative.setVisibility(showAlternativeToMissingIcon ?
                            View.VISIBLE : View.GONE);

                    if (showAlternativeToMissingIcon) {
                        holder.tvIconAlternative.setText(currentElement.getId());
                    }
                }
            }
        }

        holder.tvText.setText(currentElement.getText());

        // Both flags always hold the same value; the mode below decides which one is shown.
        showSelectionCheked = showSelectionColored = (selected != null && selected.contains(currentElement.getId()));

        // In checked mode the mark switches between VISIBLE and INVISIBLE, so the row keeps its
        // space. Any other mode removes the mark and sets the selected state on the text views
        // instead.
        if (selectionMode == SHOW_SELECTION_CHECKED) {
            holder.selected.setVisibility(showSelectionCheked ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.selected.setVisibility(View.GONE);
            holder.tvText.setSelected(showSelectionColored);

            if (holder.tvIconAlternative != null) {
                holder.tvIconAlternative.setSelected(showSelectionColored);
            }
        }

        // Set again on every bind so a recycled holder reacts for its current element. A click
        // replaces selected with this single id and refreshes the whole list, so the previously
        // marked row is cleared as well.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = currentElement.getId();
                if (listener != null) {
                    listener.onSelectedItemChange(currentElement.getId());
                }
                notifyDataSetChanged();
            }
        });
    }

    public String getSelectedItem() {
        return selected;
    }

    /**
     * Ids equal positions, so they change whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Called after selected has been updated, with the clicked element's id.
     */
    public interface Listener {
        public void onSelectedItemChange(String selectedItem);
    }

    /**
     * Views of an element row; ivIcon is read from R.id.ivFlag and selected is the check mark
     * view.
     */
    private static class ElementViewHolder extends RecyclerView.ViewHolder {
        TextView tvText;
        ImageView ivIcon;
        TextView tvIconAlternative;
        View selected;

        public ElementViewHolder(View itemView) {
            super(itemView);
            this.tvText = (TextView) itemView.findViewById(R.id.tvText);
            this.ivIcon = (ImageView) itemView.findViewById(R.id.ivFlag);
            this.tvIconAlternative = (TextView) itemView.findViewById(R.id.tvIconAlternative);
            this.selected = itemView.findViewById(R.id.ivSelected);
        }
    }

    private static class EmptyLineHolder extends RecyclerView.ViewHolder {
        View internalView;

        public EmptyLineHolder(View itemView) {
            super(itemView);
            this.internalView = itemView.findViewById(R.id.internalView);
        }
    }

    /**
     * One row of the list; the private constructor forces the factories, each of which sets only
     * the fields its type uses: element for element rows, height for spacer rows, and neither for
     * dividers.
     */
    public static class ItemWrapper {
        private SelectableElement element;
        private int height;
        private int itemType;

        private ItemWrapper() {}

        public static ItemWrapper createElementItem(SelectableElement element) {
            ItemWrapper item = new ItemWrapper();
            item.element = element;
            item.itemType = ITEM_ELEMENT;
            return item;
        }

        public static ItemWrapper createEmptyItem(int height) {
            ItemWrapper item = new ItemWrapper();
            item.height = height;
            item.itemType = ITEM_EMPTY;
            return item;
        }

        public static ItemWrapper createDividerItem() {
            ItemWrapper item = new ItemWrapper();
            item.itemType = ITEM_DIVIDER;
            return item;
        }
    }
}
