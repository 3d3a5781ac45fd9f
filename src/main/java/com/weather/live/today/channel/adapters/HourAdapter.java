/*
 * Binds hourly forecasts into RecyclerView rows showing a weather icon, the temperature, the hour,
 * and the chance of precipitation with its icon. Temperatures are read as Fahrenheit and converted
 * to Celsius unless the fahrenheit flag is set, and each timestamp is formatted through
 * DateFormatter with timeOffset as 24-hour or 12-hour text depending on is12Hour.
 */
package com.weather.live.today.channel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.weather.listeners.DayClickListener;
import com.weather.live.today.channel.weather.listeners.ForecastClickListener;

import java.util.ArrayList;

public class HourAdapter extends RecyclerView.Adapter<HourAdapter.HourViewHolder> {


    private ArrayList<DataHour> hours;
    protected Context context;
    private ForecastClickListener clickListener;
    private DayClickListener hourCallback;
    /**
     * Passed to DateFormatter.formatTime with each timestamp; the default of 0 is always
     * overwritten by the constructor.
     */
    private int timeOffset = 0;
    private boolean fahrenheit;
    private boolean is12Hour;

    public HourAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean isFahrenheit, boolean is12Hour, ForecastClickListener itemClickListener, DayClickListener dayClickListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.is12Hour = is12Hour;
        this.fahrenheit = isFahrenheit;
        this.clickListener = itemClickListener;
        this.hourCallback = dayClickListener;
    }

    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HourViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false));
    }

    public void onBindViewHolder(HourViewHolder viewHolder, final int position) {
        DataHour hourly =  hours.get(position);
        int icon = WeatherUtils.getWeatherIcon(hourly.getSummary(), hourly.getIcon(), true);
        viewHolder.iconImage.setImageResource(icon);
        if (fahrenheit) {
            viewHolder.temperatureText.setText(String.valueOf(Math.round(hourly.getTemperature())));
        } else {
            viewHolder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getTemperature()))));
        }
        StringBuilder sb;
        if (!is12Hour) {
            // Multiplying by the long literal 1000L makes the product a long, so large second
            // counts cannot overflow int before formatting.
            viewHolder.hourLabel.setText(DateFormatter.formatTime(hourly.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            viewHolder.hourLabel.setText(DateFormatter.formatTime(hourly.getTime() * 1000L, timeOffset, "hh:mm a"));
        }
        sb = new StringBuilder();
        try {
            // The probability is a fractional string scaled to a whole percent and truncated by
            // the int cast, so "0.5" becomes 50 and "0.999" becomes 99; null is replaced by "0"
            // first because Float.parseFloat throws NullPointerException on null, which this catch
            // does not handle.
            sb.append((int) (Float.parseFloat(hourly.getPrecipProbability() == null ? "0" : hourly.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            sb.append("0");
        }
        sb.append("%");
        viewHolder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(hourly.getPrecipType()));
        viewHolder.rainText.setText(sb.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Holds the row's views, looked up once per inflated item_hour_view layout so binding does not
     * repeat findViewById.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView rainText, hourLabel, temperatureText;
        public ImageView iconImage, rainIcon;
        private LinearLayout hourRow;

        public HourViewHolder(View view) {

            super(view);
            hourLabel = (TextView) view.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) view.findViewById(R.id.tvTemperature);
            iconImage = (ImageView) view.findViewById(R.id.iv_hourly_summary);
            rainText = (TextView) view.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = (ImageView) view.findViewById(R.id.iv_hourly_rain_probability);
            hourRow = (LinearLayout) view.findViewById(R.id.ll_hour);
        }
    }


}
