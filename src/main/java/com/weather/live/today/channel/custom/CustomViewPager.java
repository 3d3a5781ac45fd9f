package com.weather.live.today.channel.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home screen's pager (R.id.pager in activity_home). MainActivity uses only what ViewPager
 * offers, so nothing is added.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Both constructors only pass through. The one taking attrs is used when the pager is inflated
     * from a layout.
     */
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
