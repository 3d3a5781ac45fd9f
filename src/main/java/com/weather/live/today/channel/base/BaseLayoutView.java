package com.weather.live.today.channel.base;

/**
 * This will become the interface of the BaseLayout class to provide event for every custom view
 * class implemented.
 */
public interface BaseLayoutView extends BaseView {
}
