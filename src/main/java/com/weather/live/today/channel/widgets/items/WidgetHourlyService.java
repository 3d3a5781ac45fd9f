package com.weather.live.today.channel.widgets.items;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service that supplies the hourly forecast item views of the widget.
 */
public class WidgetHourlyService extends RemoteViewsService {

    /**
     * Each call builds a fresh factory bound to the widget id carried in the intent, so every
     * widget instance pages independently.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyViewsFactory(this, intent);
    }
}
