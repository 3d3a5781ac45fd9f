/*
 * Binds a list of DataDay forecasts into RecyclerView rows, one per day, each showing a day name
 * from WeatherUtils.getDayName, a weather icon and the high and low temperatures. Source
 * temperatures are treated as Fahrenheit: they are shown rounded as-is when the fahrenheit flag is
 * set and converted to Celsius otherwise, with a leading zero on single-digit non-negative values.
 * When an ItemClickListener is supplied, the day label is underlined and a tap on it reports the
 * row position through onDayClick.
 */
package com.weather.live.today.channel.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.weather.listeners.ForecastClickListener;
import com.weather.live.today.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    /**
     * The caller's list is kept by reference and read by position, so later changes to it appear
     * only after the adapter is notified.
     */
    private ArrayList<DataDay> days;
    protected Context context;
    private ForecastClickListener dayCallback;
    private ItemClickListener clickListener;
    private String timeZoneId;
    private boolean fahrenheit;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean isFahrenheit, ForecastClickListener forecastClickListener, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.fahrenheit = isFahrenheit;
        this.dayCallback = forecastClickListener;
        this.clickListener = itemClickListener;
    }

    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false));
    }

    public void onBindViewHolder(DayViewHolder viewHolder, int position) {
        DataDay day = days.get(position);
        String format = WeatherUtils.getDayName(day.getTime(), timeZoneId, context);
        if (clickListener != null) {
            // Underlining marks the label as tappable and is applied only when a listener exists;
            // from API 24 Html.fromHtml takes a mode flag, and older releases have only the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewHolder.dayLabel.setText(Html.fromHtml("<u>" + format + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                viewHolder.dayLabel.setText(Html.fromHtml("<u>" + format + "</u>"));
            }
        } else {
            viewHolder.dayLabel.setText(format);
        }
        int icon = WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon(), true);
        viewHolder.icon.setImageResource(icon);
        // These rounded values only decide padding: a low of 6.6 rounds to 7 and shows as "07",
        // -2.4 rounds to -2 and stays "-2", and 9.5 rounds to 10 with no zero added.
        long maxFahrenheit = Math.round(day.getTemperatureMax());
        long minFahrenheit = Math.round(day.getTemperatureMin());
        long maxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // Single-digit non-negative temperatures get a leading zero
        if (fahrenheit) {
            // The text rounds the same input again, so the padding test and the shown number
            // always agree.
            if (minFahrenheit < 10 && minFahrenheit >= 0)
                viewHolder.lowTemp.setText("0" + Math.round(day.getTemperatureMin()));

            else
                viewHolder.lowTemp.setText("" + Math.round(day.getTemperatureMin()));

            if (maxFahrenheit < 10 && maxFahrenheit >= 0)
                viewHolder.highTemp.setText("0" + Math.round(day.getTemperatureMax()));

            else
                viewHolder.highTemp.setText("" + Math.round(day.getTemperatureMax()));

        } else {
            if (maxCelsius < 10 && maxCelsius >= 0)
                viewHolder.highTemp.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));

            else
                viewHolder.highTemp.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));

            if (minCelsius < 10 && minCelsius >= 0)
                viewHolder.lowTemp.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));

            else
                viewHolder.lowTemp.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
        }

        // The lambda captures the bound position; onDayClick rechecks the listener before calling
        // it.
        if (clickListener != null) {
            viewHolder.dayLabel.setOnClickListener(view -> onDayClick(position, view));
        }
    }

    /**
     * Forwards a tap to the ItemClickListener with the tapped view, the row position and a fixed
     * false flag.
     */
    private void onDayClick(int pos, View view) {
        if (clickListener != null) {
            clickListener.onItemToggled(view, pos, false);
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Looks up the row's views once when the item_day layout is inflated, so binding does not
     * repeat findViewById; a missing ID leaves its field null.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayLabel;

        public TextView lowTemp;
        public TextView highTemp;
        public ImageView icon;
        public RelativeLayout dayRow;

        public DayViewHolder(View view) {

            super(view);
            dayLabel = (TextView) view.findViewById(R.id.tvDayItem);
            lowTemp = (TextView) view.findViewById(R.id.tvMinTemperature);
            highTemp = (TextView) view.findViewById(R.id.tvMaxTemperature);
            icon = (ImageView) view.findViewById(R.id.ivIconDay);
            dayRow = (RelativeLayout) view.findViewById(R.id.rl_day);
        }
    }
}
