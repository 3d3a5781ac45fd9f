/*
 * Shows one row per forecast day in a RecyclerView. Each row has the weekday in the given time
 * zone, a summary icon, a precipitation-type icon and the rain probability as a percentage.
 * Tapping the weekday label passes the row position to the ItemClickListener. The RecyclerView
 * callbacks delegate to createDailyHolder and bindDailyHolder.
 */
package com.weather.live.today.channel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter {

    private ArrayList<DataDay> days;
    private Context context;
    private ItemClickListener itemClickListener;
    /**
     * This zone id is passed to formatDate, so the weekday follows the forecast location rather
     * than the device zone.
     */
    private String timeZone;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.itemClickListener = itemClickListener;
    }

    public DailyViewHolder createDailyHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DailyViewHolder(view);
    }

    public void bindDailyHolder(DailyViewHolder holder, int position) {
        DataDay day = days.get(position);
        // getTime is in seconds and is scaled to milliseconds with a long literal, so the product
        // is computed as a long. The pattern "EEE" gives a short weekday name.
        String strDay = WeatherUtils.formatDate(day.getTime() * 1000L, timeZone, "EEE");

        holder.dayOfWeekView.setText(strDay);
        holder.summaryView.setImageResource(WeatherUtils.getWeatherIcon
                (day.getSummary(), day.getIcon(), true));

        StringBuilder rainProbability = new StringBuilder();
        // The probability is a fraction in a string: "0.35" becomes 35 and then "35%". A null
        // value counts as "0", unparsable text falls back to "0", and the int cast truncates, so
        // "0.999" shows 99%.
        try {
            rainProbability.append((int) (Float.parseFloat(day.getPrecipProbability() == null ? "0" :
                    day.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            rainProbability.append("0");
        }

        rainProbability.append("%");
        holder.rainTypeView.setImageResource(WeatherUtils.getPrecipIcon(day.getPrecipType()));
        holder.rainProbabilityView.setText(rainProbability.toString());

        // The lambda captures the position at bind time. With no listener set, taps are ignored.
        holder.dayOfWeekView.setOnClickListener((View view) -> {
            if (itemClickListener != null) {
                itemClickListener.onItemToggled(view, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * The holder caches the four views of an item_daily row so binding does no lookups.
     */
    public class DailyViewHolder extends RecyclerView.ViewHolder {

        public TextView dayOfWeekView;
        public ImageView summaryView;
        public TextView rainProbabilityView;
        public ImageView rainTypeView;

        public DailyViewHolder(View itemView) {
            super(itemView);
            dayOfWeekView = (TextView) itemView.findViewById(R.id.tv_day_of_week);
            summaryView = (ImageView) itemView.findViewById(R.id.iv_summary);
            rainProbabilityView = (TextView) itemView.findViewById(R.id.tv_hourly_rain_probability);
            rainTypeView = (ImageView) itemView.findViewById(R.id.iv_hourly_rain_probability);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindDailyHolder((DailyViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDailyHolder(parent, viewType);
    }
}
