/*
 * Callback for a clicked view, with its open or closed state.
 */
package com.weather.live.today.channel.weather.listeners;

import android.view.View;

public interface ForecastClickListener {
    public void onViewClicked(View view, boolean open);
}
