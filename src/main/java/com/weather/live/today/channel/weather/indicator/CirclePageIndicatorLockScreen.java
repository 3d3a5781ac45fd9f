package com.weather.live.today.channel.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The circle indicator of the lock screen pages and the widget guide pages. Those pagers show
 * their pages once each, without the home pager's wrap-around copies, so the filled circle snaps
 * to the selected page: position 0 fills the first circle.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it wins over any snap value the base constructor set; every instance
        // of this class snaps.
        setSnap(true);
    }
}
