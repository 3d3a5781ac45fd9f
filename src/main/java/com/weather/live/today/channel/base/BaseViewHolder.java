package com.weather.live.today.channel.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * This will be used as the base view holder for view holders in a RecyclerView.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * The current position of the view holder appearing in the RecyclerView
     */
    protected int position;

    /**
     * The default constructor that will be called when the view holder being created
     *
     * @param itemView the view of item
     */
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The position is stored before onBind runs, so onBind always sees the current position.
     */
    public void bindPosition(int position) {
        this.position = position;
        onBind();
    }

    protected abstract void onBind();
}
