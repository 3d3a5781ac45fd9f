/*
 * Extends the current-conditions widget with today's high and low, a chance-of-rain line and
 * humidity. updateWidget lets the parent build and push the views first. It then writes the extra
 * fields into the same views, held in the inherited fields, and pushes them a second time. When
 * the parent found no address or no weather, the extra fields get "--" instead.
 */
package com.weather.live.today.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

/**
 * Adds today's max/min temperature, chance of rain and humidity
 */
public abstract class DailyDetailWidget extends CurrentConditionsWidget {
    /**
     * super.updateWidget must run first, because it is what sets the views and weather fields read
     * here.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);
        // When the parent left views null, nothing is written and the second push is skipped.
        if (views != null) {
            if (weather != null) {
                if(temperatureUnit.equals("C")) {
                    // Today's values come from the first daily entry, so the daily list needs at
                    // least one item whenever weather is present. Celsius example: a max of 89.5
                    // rounds to 90, converts to about 32.2 and shows as 32.
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())));
                }

                // Builds text of the form label, space, precipitation type in parentheses, space,
                // percent, then "%".
                StringBuilder str = new StringBuilder();
                str.append(context.getString(R.string.lbl_rain_probability));
                str.append(" ");
                str.append("(");
                str.append(WeatherUtils.getPrecipTypeName(context, weather.getCurrently().getPrecipType()));
                str.append(")");

                try {
                    str.append(" ");
                    // The probability is held as text; null is read as "0", and the parsed
                    // fraction is scaled by 100 and truncated, so "0.5" gives 50 and "0.999" gives
                    // 99.
                    str.append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException nf) {
                    str.append(" ");
                    str.append(0);
                }

                str.append("%");

                views.setTextViewText(R.id.tv_widget_chance_of_rain, str.toString());
                // Humidity is a fraction rounded to a whole percent: 0.634 becomes 63.4 and shows
                // as 63%.
                views.setTextViewText(R.id.tv_widget_humidity, context.getString(R.string.details_weather_humidity) + " " + Math.round(weather.getCurrently().getHumidity() * 100.0) + "%");
            } else {
                // Also reached when there is no address, since the parent then sets weather to
                // null.
                views.setTextViewText(R.id.tv_widget_chance_of_rain, "--");
                views.setTextViewText(R.id.tv_widget_humidity, "--");
                views.setTextViewText(R.id.tv_widget_temperature_max, "--");
                views.setTextViewText(R.id.tv_widget_temperature_min, "--");
            }

            // The second push sends the parent's content together with the fields added here.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
