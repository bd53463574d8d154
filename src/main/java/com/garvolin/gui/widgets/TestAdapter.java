/*
 * Shows a list of strings, one TextView per row. setStrings replaces the list and notifies
 * observers. getCount is zero while no list is set. getView reuses recycled rows through a
 * ViewHolder stored in the view's tag.
 */
package com.garvolin.gui.widgets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvolin.R;

import java.util.List;

public class TestAdapter extends BaseAdapter {

    private List<String> data;
    private Activity activity;

    public TestAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list itself, so later changes to it need another notify to show.
     */
    public void setStrings(List<String> strings) {
        this.data = strings;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public String getItem(int position) {
        // Positions outside the list, or a missing list, give null instead of throwing.
        if (data != null && position >= 0 && position < data.size()) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent, so layout parameters on the root of the layout are not
            // applied.
            view = inflater.inflate(R.layout.view_text, null);

            holder = new ViewHolder();
            holder.tv = (TextView) view.findViewById(R.id.tvText);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder, which avoids another findViewById.
            holder = (ViewHolder) view.getTag();
        }

        holder.tv.setText(getItem(position));

        return view;
    }


    private static class ViewHolder {
        TextView tv;
    }
}
