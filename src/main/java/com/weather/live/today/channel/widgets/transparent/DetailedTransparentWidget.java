/*
 * Adds humidity, UV index, moon phase, precipitation and wind views to the base transparent
 * widget. BaseTransparentWidget builds and pushes the main views first. This class then reads the
 * inherited weatherEntity and remoteViews, fills the extra views or shows "--" when there is no
 * weather, and sends the same RemoteViews again.
 */
package com.weather.live.today.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

public abstract class DetailedTransparentWidget extends BaseTransparentWidget {

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);
        // The extra views are skipped when super produced no views.
        if (remoteViews != null) {
            if (weatherEntity != null) {
                // Humidity arrives as a fraction, for example 0.82, which shows as "82%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
                // The first daily entry gives today's moon phase. It is a string and must parse as
                // a double, since a parse failure is not caught.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                StringBuilder builder = new StringBuilder();
                // The result looks like "(type) 40%" for a probability string of "0.4".
                builder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // A null probability is treated as "0". The cast to int truncates toward zero.
                    builder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    // An unparsable probability falls back to 0%.
                    builder.append(" 0");
                }
                builder.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, builder.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            } else {
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            }
            // This push replaces the earlier one from super with the views now holding the detail
            // fields.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
