package com.weather.live.today.channel.base;

/**
 * Abstract MVP view
 */
public interface MvpView {
}
