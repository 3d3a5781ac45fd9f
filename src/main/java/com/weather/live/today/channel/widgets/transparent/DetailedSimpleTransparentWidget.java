/*
 * Adds humidity, UV index, moon phase, precipitation and wind views to the simple transparent
 * widget. SimpleTransparentWidget builds and pushes the base views first. This class then reads
 * the shared weatherEntity and remoteViews fields, fills the extra views or "--" placeholders, and
 * pushes the same RemoteViews again.
 */
package com.weather.live.today.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

public abstract class DetailedSimpleTransparentWidget extends SimpleTransparentWidget {

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);
        // Nothing is added when super left no views.
        if (remoteViews != null) {
            if (weatherEntity != null) {
                // Humidity is a 0 to 1 fraction, so 0.65 becomes "65%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
                // Today's moon phase is stored as a string and must parse as a number, because no
                // exception is caught here.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                StringBuilder builder = new StringBuilder();
                // The text is built as "(type) NN%". For example, a probability of "0.5" gives
                // "(type) 50%".
                builder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // A null probability counts as "0". The product is cast to int, so fractions
                    // of a percent are dropped.
                    builder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    // A probability that is not a number is shown as 0%.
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
            // This second push replaces the views that super sent with the fuller set.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
