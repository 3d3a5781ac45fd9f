package com.weather.live.today.channel.widgets.items;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service that supplies the daily forecast item views of the widget.
 */
public class WidgetDailyService extends RemoteViewsService {
    /**
     * Each call builds a fresh factory bound to the widget id carried in the intent, so every
     * widget instance pages independently.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyViewsFactory(this, intent);
    }
}
