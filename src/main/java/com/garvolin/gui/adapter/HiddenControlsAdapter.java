/*
 * Shows six booster entries, each with its icon from mapBoosterIcons, the quantity
 * InventoryManager reports at bind time and a mark for the selected booster. selectedBooster is
 * the shared state changed by clicks, setSelectedBooster and unselectBooster, and each change is
 * followed by a full refresh. A click goes through the listener. Without stock it reports a
 * missing booster, and on the last turn four kinds are reported unusable. Otherwise the listener's
 * boolean answer decides whether the selection toggles.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.utils.InventoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiddenControlsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final int ITEM_TYPE_BOOSTER = 0;
    /**
     * Drawable for each booster. getBoosterView unboxes the looked-up Integer, so binding a
     * booster with no entry here throws NullPointerException.
     */
    public static Map<Boosters, Integer> mapBoosterIcons = new HashMap<Boosters, Integer>();

    static {
        mapBoosterIcons.put(Boosters.BOOM, R.drawable.user_booster_bomb);
        mapBoosterIcons.put(Boosters.SHAKESPEARE, R.drawable.user_booster_shakespeare);
        mapBoosterIcons.put(Boosters.EXTENDER, R.drawable.user_booster_extender);
        mapBoosterIcons.put(Boosters.SKIPPER, R.drawable.user_booster_skipper);
        mapBoosterIcons.put(Boosters.SLIGHT_OF_HAND, R.drawable.user_booster_slight);
        mapBoosterIcons.put(Boosters.TRIPPLE_TAP, R.drawable.user_booster_triple);
    }

    private List<ItemWrapper> items;
    private Activity activity;
    private Listener listener;
    private Boosters selectedBooster;
    /**
     * Set only by setLastTurn; nothing in this class resets it.
     */
    private boolean isLastTurn;

    public HiddenControlsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener, clicks do nothing visible: the selection toggle needs onBoosterClick to
     * return true.
     */
    public void unsetListener() {
        this.listener = null;
    }

    /**
     * The add order below is the display order; calling again replaces the rows instead of adding
     * to them.
     */
    public void addBoosters() {
        if (items == null) items = new ArrayList<>();
        else items.clear();

        items.add(ItemWrapper.createBooster(Boosters.SHAKESPEARE));
        items.add(ItemWrapper.createBooster(Boosters.BOOM));
        items.add(ItemWrapper.createBooster(Boosters.EXTENDER));
        items.add(ItemWrapper.createBooster(Boosters.TRIPPLE_TAP));
        items.add(ItemWrapper.createBooster(Boosters.SLIGHT_OF_HAND));
        items.add(ItemWrapper.createBooster(Boosters.SKIPPER));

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

    /**
     * Only ITEM_TYPE_BOOSTER is handled; any other type returns a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case ITEM_TYPE_BOOSTER:
                View bView = activity.getLayoutInflater().inflate(R.layout.view_post_to_compose_booster, null);
                viewHolder = new BoosterHolder(bView);
                break;

            default:
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (type == ITEM_TYPE_BOOSTER) getBoosterView(position, (BoosterHolder) holder);
    }

    /**
     * quantity is read once per bind and captured by the click listener, so the adapter must be
     * refreshed after the inventory changes for clicks to see the new count.
     */
    private void getBoosterView(final int position, final BoosterHolder view) {
        ItemWrapper item = getItem(position);
        view.ivIcon.setImageResource(mapBoosterIcons.get(item.booster));

        final int quantity = InventoryManager.getBoosterQuantity(item.booster);
        view.tvQuantity.setText("" + quantity);
        view.selected.setVisibility(selectedBooster == item.booster ? View.VISIBLE : View.INVISIBLE);

        view.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantity > 0) {
                    // On the last turn BOOM, SHAKESPEARE, SKIPPER and SLIGHT_OF_HAND are reported
                    // as unusable, while EXTENDER and TRIPPLE_TAP still reach onBoosterClick.
                    if (isLastTurn && (item.booster == Boosters.BOOM || item.booster == Boosters.SHAKESPEARE
                            || item.booster == Boosters.SKIPPER || item.booster == Boosters.SLIGHT_OF_HAND)) {
                        if (listener != null) listener.onUnusableBoosterClick(item.booster);
                    } else if (listener != null && listener.onBoosterClick(item.booster, selectedBooster)) {
                        // select or unselect
                        if (selectedBooster == item.booster) selectedBooster = null;
                        else selectedBooster = item.booster;
                        // Runs only when the listener returned true. Clicking the selected booster
                        // clears the selection and clicking another replaces it; the full refresh
                        // redraws both the old mark and the new one.
                        notifyDataSetChanged();
                    }
                } else {
                    // Reached when the stored quantity is zero or less.
                    if (listener != null) listener.onMissingBoosterClick(item.booster);
                }
            }
        });
    }

    /**
     * getItem returns null for positions outside the list, which makes this throw
     * NullPointerException.
     */
    @Override
    public int getItemViewType(int position) {
        ItemWrapper item = getItem(position);
        return item.itemType;
    }

    public void unselectBooster() {
        selectedBooster = null;
        notifyDataSetChanged();
    }

    public void setSelectedBooster(Boosters booster) {
        selectedBooster = booster;
        notifyDataSetChanged();
    }

    public Boosters getSelectedBooster() {
        return selectedBooster;
    }

    public void setLastTurn() {
        isLastTurn = true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * onBoosterClick receives the clicked booster and the current selection and returns whether
     * the selection should toggle.
     */
    public interface Listener {
        public boolean onBoosterClick(Boosters booster, Boosters selectedBooster);

        public void onMissingBoosterClick(Boosters booster);

        public void onUnusableBoosterClick(Boosters booster);
    }

    private static class ItemWrapper {
        Boosters booster;
        private int itemType;

        public static ItemWrapper createBooster(Boosters booster) {
            ItemWrapper item = new ItemWrapper();
            item.booster = booster;
            item.itemType = ITEM_TYPE_BOOSTER;
            return item;
        }
    }

    private static class BoosterHolder extends RecyclerView.ViewHolder {
        TextView tvQuantity;
        ImageView ivIcon;
        View container;
        View selected;

        public BoosterHolder(View itemView) {
            super(itemView);
            this.tvQuantity = (TextView) itemView.findViewById(R.id.tvQuantity);
            this.ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
            this.container = itemView.findViewById(R.id.firstLine);
            this.selected = itemView.findViewById(R.id.viewBoosterSelected);
        }
    }
}
