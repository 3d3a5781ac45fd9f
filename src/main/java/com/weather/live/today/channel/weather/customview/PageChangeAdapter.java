/*
 * Sits between the weather ViewPager and an optional external listener. Each selected position is
 * forwarded at once, lowered by one. 300 ms later an edge page is swapped without animation for
 * the inner page at the opposite end, and then the adapter binds the selected position. Scroll
 * offsets are forwarded with the same shift and scroll states unchanged. As a Handler callback it
 * tells the adapter which position became visible.
 */
package com.weather.live.today.channel.weather.customview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

import com.weather.live.today.channel.adapters.WeatherPagerAdapter;
import com.weather.live.today.channel.models.location.Address;

import java.util.ArrayList;

/**
 * Wraps the weather pager around its edge pages and forwards page events
 * with positions shifted by one
 */
public class PageChangeAdapter implements Handler.Callback, ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private WeatherPagerAdapter pagerCallback;
    private ViewPager.OnPageChangeListener externalListener;

    /**
     * Constructor for custom page change support
     */
    public PageChangeAdapter(ViewPager pager, WeatherPagerAdapter adapterInterface, ArrayList<Address> addresses) {
        this.viewPager = pager;
        this.pagerCallback = adapterInterface;
    }

    /**
     * Allow external listener to get active
     */
    public void setExternalListener(ViewPager.OnPageChangeListener l) {
        this.externalListener = l;
    }

    @Override
    public void onPageSelected(int position) {
        scheduleWrap(position);
        notifyPageSelected(position);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages with what equal to 1 that carry a "position" int reach the adapter; all
        // others are ignored.
        if (msg.what == 1) {
            Bundle data = msg.getData();
            if (data != null && data.containsKey("position")) {
                if (pagerCallback != null)
                    pagerCallback.notifyPageVisible(data.getInt("position"));
            }
        }
        // Returning false lets the Handler's own handleMessage still run after this callback.
        return false;
    }

    private void scheduleWrap(final int position) {
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                wrapToValidPage(position);
            }
        }, 300);
    }

    private void wrapToValidPage(int position) {
        // If viewPager.getAdapter().getCount() is 5, lastPosition is 4: position 0 jumps to 3 and
        // position 4 jumps to 1.
        int lastPosition = viewPager.getAdapter().getCount() - 1;
        if (position == 0)
            viewPager.setCurrentItem(lastPosition - 1, false);
        else if (position == lastPosition)
            viewPager.setCurrentItem(1, false);
        // bindPageAt gets the position as selected, not the wrapped one: with count 5, a selection
        // of 0 binds 0 while the pager moves to 3.
        pagerCallback.bindPageAt(position);
    }

    private void notifyPageSelected(int position) {
        if (externalListener != null)
            externalListener.onPageSelected(position - 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        notifyScrollStateChanged(state);
    }

    private void notifyScrollStateChanged(int state) {
        if (externalListener != null)
            externalListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        notifyPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    private void notifyPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (externalListener != null)
            externalListener.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
    }
}
