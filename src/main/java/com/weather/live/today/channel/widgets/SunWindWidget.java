/*
 * Adds today's sunrise and sunset, precipitation chance, wind speed, humidity and UV level on top
 * of the temperature-range widget. updateWidget runs the parent, which fills and pushes the views
 * and sets weather and hourOffset. It then writes these fields into the same views and pushes
 * again. Sunrise and sunset use the hourOffset the parent computed for this weather, so they
 * follow the location like the main clock. Missing weather puts "--" in every added field.
 */
package com.weather.live.today.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;

/**
 * Sun and wind info
 */
public abstract class SunWindWidget extends TemperatureRangeWidget {

    /**
     * super.updateWidget must run first; the views, weather and hourOffset fields are only current
     * after it.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);

        if (views != null) {
            if (weather != null) {
                // The first daily entry is used as today, so the daily list needs at least one
                // item whenever weather is present.
                DataDay dataDays = weather.getDaily().getData().get(0);

                if(timeFormat.equals("12h")) {
                    // Times are in seconds and multiplying by 1000L turns them into milliseconds
                    // in long arithmetic, so 1,700,000,000 becomes 1,700,000,000,000 instead of
                    // wrapping.
                    views.setTextViewText(R.id.tv_sunrise, DateFormatter.formatTime(dataDays.getSunriseTime() * 1000L, hourOffset, "hh:mm a"));
                    views.setTextViewText(R.id.tv_sunset, DateFormatter.formatTime(dataDays.getSunsetTime() * 1000L, hourOffset, "hh:mm a"));
                } else {
                    views.setTextViewText(R.id.tv_sunrise, DateFormatter.formatTime(dataDays.getSunriseTime() * 1000L, hourOffset, "HH:mm"));
                    views.setTextViewText(R.id.tv_sunset, DateFormatter.formatTime(dataDays.getSunsetTime() * 1000L, hourOffset, "HH:mm"));
                }

                // Same probability text as in DailyDetailWidget but without the leading label,
                // e.g. the precipitation type in parentheses followed by " 50%".
                StringBuilder str = new StringBuilder();
                str.append("(");
                str.append(WeatherUtils.getPrecipTypeName(context, weather.getCurrently().getPrecipType()));
                str.append(")");

                try {
                    str.append(" ");
                    str.append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException nf) {
                    str.append(" ");
                    str.append(0);
                }

                str.append("%");

                views.setTextViewText(R.id.tv_rain_probability, str.toString());
                views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
                // Humidity is shown without a label, as a rounded percent: 0.634 gives "63%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weather.getCurrently().getUvIndex()));
            } else {
                // Also reached when there is no address, because the parent clears weather in that
                // case.
                views.setTextViewText(R.id.tv_sunrise, "--");
                views.setTextViewText(R.id.tv_sunset, "--");
                views.setTextViewText(R.id.tv_rain_probability, "--");
                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
