package com.weather.live.today.channel.models;

/**
 * Messages posted on the EventBus.
 */
public enum Event {
    /**
     * Each value is a signal only and carries no data of its own.
     */
    CURRENT_ADDRESS_CHANGED,
    CHECK_AUTO_START_MANAGER,
    DARK_BACKGROUND_ENABLE,
    WEATHER_NEWS_STATUS_CHANGED,
    OPEN_NAV_MENU,
    RECREATE_APP
}
