/*
 * Callback for a toggled item, giving its view, index and open state.
 */
package com.weather.live.today.channel.weather.listeners;

import android.view.View;

public interface ItemClickListener {
    public void onItemToggled(View view, int index, boolean open);
}
