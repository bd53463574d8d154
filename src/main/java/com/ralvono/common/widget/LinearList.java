/*
 * Non-scrolling list container: each time the adapter is set or reports a change, every child is
 * removed and one view per item is rebuilt through adapter.getView with no recycled view. An
 * optional divider goes between consecutive items. An inner DataSetObserver ties adapter
 * notifications to that rebuild, and a DividerFactory supplies the dividers; the default factory
 * makes a plain colored View sized for the orientation. Divider settings are read at rebuild time,
 * so a changed setting applies on the next refresh.
 */
package com.ralvono.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.ralvono.common.R;

/**
 * Muestra una lista de vistas en un LinearLayout horizontal o vertical.
 * Cuando se realiza el bind, las vistas correspondientes a los elementos del
 * adapter se agregan al LinearLayout.
 * Opcionalmente se puede agregar un divisor entre cada elemento, configurable
 * con dos parámetros: el color y la factory para crear cada uno.
 */
public class LinearList extends LinearLayout {

    private Adapter adapter;
    private Observer observer;
    private DividerFactory dividerFactory;
    private boolean dividerActive;
    private int dividerHeight;
    private int dividerWidth;
    private int dividerColor;

    public LinearList(Context context) {
        super(context);
        init(context, null);
    }

    public LinearList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // The superclass constructor has already applied any XML orientation. Horizontal lists get
        // 1-pixel-wide, full-height dividers and vertical ones full-width, 1-pixel-high dividers;
        // a later setOrientation does not update these sizes.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            this.dividerHeight = LinearLayout.LayoutParams.MATCH_PARENT;
            this.dividerWidth = 1;
        } else {
            this.dividerHeight = 1;
            this.dividerWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        }

        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.LinearList, 0, 0);
            try {
                setDividerActive(typedArray.getBoolean(R.styleable.LinearList_isDividerVisible, false));
                // dividerColor holds a resource id, not a color value, and stays 0 when unset.
                setDividerColor(typedArray.getResourceId(R.styleable.LinearList_dividerColor, 0));
            } finally {
                typedArray.recycle();
            }
        }

        observer = new Observer();
        // The default factory reads dividerColor, dividerWidth and dividerHeight each time a
        // divider is created, so setters called before a refresh take effect.
        dividerFactory = new DividerFactory() {
            @Override
            public View createDividerView(int position) {
                View view = new View(getContext());
                view.setBackgroundResource(dividerColor);
                view.setLayoutParams(new LayoutParams(dividerWidth, dividerHeight));
                return view;
            }
        };
    }

    private void refresh() {
        // Focus is captured before removeAllViews because removing the focused child drops it;
        // afterwards focus is requested again on the container.
        boolean hasFocus = hasFocus();

        removeAllViews();
        // A null adapter gives count 0 and an empty list. Dividers go only between items: for 3
        // items, i=0 and i=1 each add one, giving item, divider, item, divider, item. A factory
        // returning null just omits that divider.
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, this);
            addView(item);
            if (dividerActive && i < count - 1 && dividerFactory != null) {
                View divider = dividerFactory.createDividerView(i);
                if (divider != null)
                    addView(divider);
            }
        }

        if (hasFocus)
            requestFocus();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Unregistering from the old adapter first stops its later notifications from rebuilding this
     * list; the refresh below draws the new data at once.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (this.adapter != null)
            this.adapter.registerDataSetObserver(observer);

        // Al invocar esto, ya es suficiente; no llamar notifyDataInvalidated.
        refresh();
    }

    /**
     * Passing null turns dividers off even when dividerActive is true, since refresh checks for a
     * factory.
     */
    public void setDividerFactory(DividerFactory factory) {
        this.dividerFactory = factory;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public boolean isDividerActive() {
        return dividerActive;
    }

    public void setDividerActive(boolean dividerActive) {
        this.dividerActive = dividerActive;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    /**
     * Only the height has a setter; the width keeps the value chosen from the orientation in init.
     */
    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }
    // Inner classes

    protected class Observer extends DataSetObserver {

        /**
         * Change and invalidation both trigger the same full rebuild.
         */
        @Override
        public void onChanged() {
            super.onChanged();

            refresh();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();

            refresh();
        }

    }

    public interface DividerFactory {
        View createDividerView(int position);
    }
}
