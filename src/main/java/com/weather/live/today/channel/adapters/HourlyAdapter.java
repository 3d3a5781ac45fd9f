/*
 * Binds hourly forecasts into RecyclerView rows with a weather icon, a time label, and a
 * precipitation percentage and icon; no temperature is shown. Unlike HourAdapter, it uses the
 * Context-taking DateFormatter.formatTime overload and sizes the time label per format: 50dp for
 * 24-hour text and HomeWeatherFragment.hourWidthDp for 12-hour text, which is also lowercased and
 * stripped of periods.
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

import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.fragments.HomeWeatherFragment;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.weather.listeners.DayClickListener;
import com.weather.live.today.channel.weather.listeners.ForecastClickListener;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {

    public int selectedPosition = 0;
    private ArrayList<DataHour> hours;
    protected Context context;
    private DayClickListener clickListener;
    private ForecastClickListener itemCallback;
    private int timeOffset = 0;
    private boolean is12Hour;
    private boolean isFahrenheit;

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean isFahrenheit, boolean is12Hour, ForecastClickListener itemClickListener, DayClickListener dayClickListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.is12Hour = is12Hour;
        this.isFahrenheit = isFahrenheit;
        this.itemCallback = itemClickListener;
        this.clickListener = dayClickListener;
    }

    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HourlyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false));
    }

    public void onBindViewHolder(HourlyViewHolder viewHolder, final int position) {
        DataHour hourly =  hours.get(position);
        StringBuilder sb;
        // The cast requires the label's parent to be a LinearLayout; this params object is edited
        // in place and then set back on the label so the new width takes effect.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.hourLabel.getLayoutParams();
        int icon = WeatherUtils.getWeatherIcon(hourly.getSummary(), hourly.getIcon(), true);
        viewHolder.iconImage.setImageResource(icon);
        if (!is12Hour) {
            params.width = UtilsLib.convertDPtoPixel(context , 50);

            viewHolder.hourLabel.setText(DateFormatter.formatTime(context, hourly.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            // The 12-hour width comes from a shared static in HomeWeatherFragment, so the label
            // follows whatever value it holds at bind time.
            params.width = UtilsLib.convertDPtoPixel(context , HomeWeatherFragment.hourWidthDp);
            // Lowercasing and removing every period normalize the marker, so a formatter result
            // such as "09:30 P.M." shows as "09:30 pm"; replaceAll takes a regex, hence the
            // escaped dot.
            viewHolder.hourLabel.setText(DateFormatter.formatTime(context, hourly.getTime() * 1000L, timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        // Reapplying the params is needed because changing the width field alone does not trigger
        // a new layout of the label.
        viewHolder.hourLabel.setLayoutParams(params);
        sb = new StringBuilder();
        try {
            // Same conversion as in HourAdapter: the fraction is scaled by 100 and truncated, so
            // "0.25" shows as 25%, while null or non-numeric text shows as 0%.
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
     * Caches the item_hourly views once per inflated row; the IDs must match that layout, since
     * findViewById returns null for a missing one and binding reads the label's layout params.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView rainText, hourLabel;
        public ImageView iconImage, rainIcon;
        private LinearLayout hourRow;

        public HourlyViewHolder(View view) {

            super(view);
            hourLabel = (TextView) view.findViewById(R.id.tvHourItem);
            iconImage = (ImageView) view.findViewById(R.id.ivIconHourly);
            hourRow = (LinearLayout) view.findViewById(R.id.ll_hour);
            rainText = (TextView) view.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = (ImageView) view.findViewById(R.id.iv_hourly_rain_probability);
        }
    }

}
