package com.weather.live.today.channel.base;

/**
 * Abstract base view
 */
public interface BaseView extends MvpView {
}
