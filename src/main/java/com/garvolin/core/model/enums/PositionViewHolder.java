package com.garvolin.core.model.enums;

import android.view.View;

/**
 * Interface for dragging item adapter
 */
public interface PositionViewHolder {

    /**
     * Indicates current position in adapter of ViewHolder
     */
    public int getPosition();

    /**
     * Returns view of ViewHolder
     */
    public View getView();
}
