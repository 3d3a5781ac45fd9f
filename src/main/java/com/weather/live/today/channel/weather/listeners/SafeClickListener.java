package com.weather.live.today.channel.weather.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores clicks following the previous one too closely
 */
public abstract class SafeClickListener implements View.OnClickListener {
    /**
     * A click is dropped when it comes 600 ms or less after the previous one.
     */
    private static final long MIN_CLICK_INTERVAL = 600;

    private long lastClickTime;

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        // Recorded even for dropped clicks, so taps every 500 ms stay ignored.
        lastClickTime = currentClickTime;

        // ignore all click below the min interval
        if (elapsedTime <= MIN_CLICK_INTERVAL)
            return;

        // handle onClick
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
