package com.weather.live.today.channel.weather.indicator;

import android.support.v4.view.ViewPager;

/**
 * A page indicator follows a ViewPager through its page-change callbacks, which
 * CirclePageIndicator overrides.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
}
