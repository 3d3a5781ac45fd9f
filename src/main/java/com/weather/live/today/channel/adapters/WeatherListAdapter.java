/*
 * Turns a list of hourly or daily forecast items into detail rows for a ListView, with itemType
 * choosing which of the two lists is counted, cast and shown. getView recycles rows through a
 * ViewHolder kept in the view tag and fills each text from the item, converting temperatures when
 * Celsius is chosen, precipitation by a stored unit preference and times by a 12- or 24-hour
 * clock. A tap on a row's detail view hands that row's item to one shared WeatherDetailDialog.
 * After each bind, a posted check shows the detail entry when any of the row's texts has been
 * ellipsized.
 */
package com.weather.live.today.channel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.fragments.WeatherDetailDialog;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.Precipitation;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.weather.WeatherConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherListAdapter extends BaseAdapter {
    /**
     * Both lists hold untyped items that are cast by itemType: hourlyItems to DataHour and
     * dailyItems to DataDay. A given adapter reads only one of them, and a wrong element type
     * fails at the cast.
     */
    private ArrayList<Object> hourlyItems, dailyItems;
    /**
     * Used for inflation, string resources, locale lookup and the precipitation preference, and
     * handed on to the detail dialog.
     */
    private Context context;
    /**
     * Offset handed unchanged to DateFormatter and the detail dialog, which apply it to the epoch
     * millisecond times.
     */
    private int timeZoneOffset = 0;

    /**
     * Hourly rows and the dialog parse this with Double.parseDouble. The default "0" parses to
     * 0.0, so the value must stay a numeric string.
     */
    private String moonPhase = "0";
    private String itemType;
    private boolean isFahrenheit;
    private boolean use12HourClock;
    /**
     * Zone identifier used only for daily day names and the detail dialog. The hourly time texts
     * use timeZoneOffset instead.
     */
    private String timeZoneId = "";
    /**
     * Created on the first tap in openDetails and reused for every later row.
     */
    private WeatherDetailDialog detailDialog;

    /**
     * The lists are stored directly, not copied, so getCount and getView read whatever the
     * caller's lists hold when the list asks. isFahrenheit and use12HourClock are fixed for this
     * adapter's life.
     */
    public WeatherListAdapter(Context context, ArrayList<Object> hourlyItems, ArrayList<Object> dailyItems, String timeZoneId,
                              int timeZoneOffset, String itemType, boolean isFahrenheit, boolean use12HourClock) {
        this.context = context;
        this.hourlyItems = hourlyItems;
        this.dailyItems = dailyItems;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneId = timeZoneId;
        this.itemType = itemType;
        this.isFahrenheit = isFahrenheit;
        this.use12HourClock = use12HourClock;
    }

    /**
     * Takes effect only when rows are next bound or the dialog is next opened. Rows already on
     * screen keep the old phase text.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {
        int icon;
        ViewHolder holder;
        // getItemViewType returns 0 for every position, so each call goes through the else branch
        // below.
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                holder = new ViewHolder();
            } else {
                holder = ((ViewHolder) convertView.getTag());
            }
            holder.container.setBackgroundDrawable(null);
        } else {
            // A fresh row is inflated and all its child views are looked up once. The holder is
            // stored in the view's tag, so recycled rows skip the findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflator.inflate(R.layout.item_list_details_wethear, parent, false);
                holder.tvTimeHour = convertView.findViewById(R.id.tvTimeHour);
                holder.tvDateHourly = convertView.findViewById(R.id.tvDateHourly);
                holder.tvHumidity = convertView.findViewById(R.id.tvHumidity);
                holder.tvChanceOfRain = convertView.findViewById(R.id.tv_chance_of_rain);
                holder.tvPrecipitation = convertView.findViewById(R.id.tvPrecipitation);
                holder.tvWindSpeed = convertView.findViewById(R.id.tvWidSpeed);
                holder.tvWindChill = convertView.findViewById(R.id.tvWillChill);
                holder.tvDewPoint = convertView.findViewById(R.id.tvDewPoint);
                holder.tvCloudCover = convertView.findViewById(R.id.tvCloudCover);
                holder.tvOzone = convertView.findViewById(R.id.tv_ozone);
                holder.tvPressure = convertView.findViewById(R.id.tvPressure);
                holder.ivWeather = convertView.findViewById(R.id.ivWeather);
                holder.tvTemperature = convertView.findViewById(R.id.tvTemperature);
                holder.tvMinTemperature = convertView.findViewById(R.id.tvMinTemperature);
                holder.tvMaxTemperature = convertView.findViewById(R.id.tvMaxTemperature);
                holder.tvWindDirection = convertView.findViewById(R.id.tvWindDrect);
                holder.tvDay = convertView.findViewById(R.id.tvDay);
                holder.tvSummary = convertView.findViewById(R.id.tv_summary_item);
                holder.tvTemperatureType = convertView.findViewById(R.id.tvTypeTemperature);
                holder.llTemperature = convertView.findViewById(R.id.llTemperature);
                holder.llMinMaxTemperature = convertView.findViewById(R.id.llMinMaxTemperature);
                holder.tvUvIndex = convertView.findViewById(R.id.tv_uv_index);
                holder.tvMoonPhases = convertView.findViewById(R.id.tv_moon_phases);
                holder.imgBackground = convertView.findViewById(R.id.img_background);
                holder.imgBlur = convertView.findViewById(R.id.img_blur);
                holder.llDetailWeather = convertView.findViewById(R.id.ll_detail_weather_item);
                holder.tvDetailWeather = convertView.findViewById(R.id.tv_detail_weather_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both views are hidden on every bind, so a recycled row does not keep a detail entry
            // from its previous item. Only the posted check in scheduleDetailReveal may show it
            // again.
            holder.imgBlur.setVisibility(View.GONE);
            holder.llDetailWeather.setVisibility(View.GONE);
            holder.tvDateHourly.setVisibility(View.VISIBLE);
            // Shows at most three fraction digits and drops trailing zeros, with at least one
            // integer digit. For example, 1.5 becomes "1.5", 2.0 becomes "2" and 0.0 becomes "0".
            DecimalFormat df = new DecimalFormat("#0.###");   //set number format

            // The listener is set again on every bind and captures this call's position, so a
            // recycled view opens the item it now shows.
            holder.tvDetailWeather.setOnClickListener(v -> openDetails(position, v));

            // Each builder starts as a label plus a space. The value is appended only by the
            // branch for the current itemType, and a trailing space left when nothing is appended
            // is removed by trim() at the end.
            StringBuilder windDirect = new StringBuilder();
            windDirect.append(context.getString(R.string.details_weather_wind_direct));
            windDirect.append(" ");
            StringBuilder chanceRain = new StringBuilder();
            chanceRain.append(context.getString(R.string.lbl_rain_probability));
            chanceRain.append(" ");
            StringBuilder moonPhases = new StringBuilder();
            moonPhases.append(context.getString(R.string.lbl_moon_phases));
            moonPhases.append(" ");

            // The summary text is shown only when the resolved locale's language code starts with
            // "en" or "vi". In any other language the row has no summary line.
            if (com.weather.live.today.channel.utils.LocaleHelper.getLocale(context.getResources()).getLanguage().startsWith("en")
                    || com.weather.live.today.channel.utils.LocaleHelper.getLocale(context.getResources()).getLanguage().startsWith("vi")) {
                holder.tvSummary.setVisibility(View.VISIBLE);
            } else {
                holder.tvSummary.setVisibility(View.GONE);
            }

            if (this.itemType.equals(WeatherConstants.HOURLY)) {
                DataHour dataHour = ((DataHour) hourlyItems.get(position));//get item from position
                holder.tvDay.setVisibility(View.GONE);
                holder.llTemperature.setVisibility(View.VISIBLE);
                holder.llMinMaxTemperature.setVisibility(View.GONE);

                // Builds label + " (" + precip type name + ") " + percent + "%". The probability
                // is a fraction string scaled by 100 and cut to int, so "0.5" gives 50.
                chanceRain.append("(");
                chanceRain.append(WeatherUtils.getPrecipTypeName(context, dataHour.getPrecipType()));
                chanceRain.append(")");
                try {
                    // A null probability is read as "0", so the text shows 0%.
                    chanceRain.append(" ").append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100f));
                } catch (NumberFormatException e) {
                    chanceRain.append(" 0");
                }
                chanceRain.append("%");


                holder.tvSummary.setText(WeatherUtils.translateSummary(dataHour.getSummary(), context));
                // Source temperatures are used as Fahrenheit. When Celsius is chosen they pass
                // through fahrenheitToCelsius before rounding, and Math.round turns 71.6 into
                // "72". The unit letter is set to match.
                if (isFahrenheit) {
                    holder.tvDewPoint.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                    holder.tvTemperature.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                    holder.tvTemperatureType.setText("F");
                    // The wind chill field shows the item's apparent temperature.
                    holder.tvWindChill.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                } else {
                    holder.tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                    holder.tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                    holder.tvTemperatureType.setText("C");
                    holder.tvWindChill.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                }

                // The PRECIPITATION_UNIT preference defaults to the mm name, so an unset
                // preference shows millimetres. Intensity is stored in inches and converted only
                // for mm.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.tvPrecipitation.setText(String.valueOf(df.format(WeatherUtils.inchToMm(dataHour.getPrecipIntensity())) + " " + context.getResources().getString(R.string.unit_mm)));
                } else {
                    holder.tvPrecipitation.setText(df.format(dataHour.getPrecipIntensity()) + " " + context.getResources().getString(R.string.unit_in));
                }

                String windSpeed = context.getString(R.string.details_weather_wind_speed);
                String wind = WeatherUtils.getWindSpeedText(context, dataHour.getWindSpeed());

                holder.tvWindSpeed.setText(windSpeed + " " + wind);
                holder.tvPressure.setText(WeatherUtils.formatPressure(context, dataHour.getPressure()));
                int uVIndex = (int) dataHour.getUvIndex();

                String type = WeatherUtils.getUvIndexLevel(context, dataHour.getUvIndex());
                holder.tvUvIndex.setText(uVIndex + " " + "(" + type + ")");

                // Item times are in seconds and are scaled by 1000 into milliseconds, so 3600
                // becomes 3,600,000. "HH:mm" gives a 24-hour time such as "14:05", and "hh:mm a"
                // gives a form such as "02:05 PM".
                if (!use12HourClock) {
                    holder.tvTimeHour.setText(DateFormatter.formatTime(context, dataHour.getTime() * DateUtils.SECOND_IN_MILLIS, timeZoneOffset,
                            "HH:mm"));
                } else {
                    holder.tvTimeHour.setText(DateFormatter.formatTime(context, dataHour.getTime() * DateUtils.SECOND_IN_MILLIS, timeZoneOffset,
                            "hh:mm a"));
                }

                holder.tvDateHourly.setText(DateFormatter.formatDate(context, dataHour.getTime() * DateUtils.SECOND_IN_MILLIS, timeZoneOffset));
                // Cloud cover and humidity are fractions turned into rounded percents, so 0.42
                // becomes "42 %".
                holder.tvCloudCover.setText(Math.round((dataHour.getCloudCover() * 100.0)) + " %");
                holder.tvHumidity.setText("" + Math.round((dataHour.getHumidity() * 100.0)) + " %");
                holder.tvOzone.setText(dataHour.getOzone() + " " + context.getResources().getString(R.string.unit_dobson));

                icon = WeatherUtils.getWeatherIcon(dataHour.getSummary(), dataHour.getIcon(), true);
                windDirect.append(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
                // Hourly rows use the adapter-wide moonPhase, not a value from the item. A
                // non-numeric string makes parseDouble throw here, and no try block surrounds this
                // call.
                moonPhases.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
            } else {
                // Non-hourly rows start from this default icon. The daily branch below replaces
                // it, and any other itemType keeps it.
                icon = R.drawable.ic_cloudy_max;
            }
            // This check is separate from the hourly one, not an else. A daily adapter takes both
            // the icon default above and this branch.
            if (this.itemType.equals(WeatherConstants.DAILY)) {
                DataDay dataDaily = ((DataDay) dailyItems.get(position));//get item from position
                // Daily rows show the min/max block in place of the single temperature. tvDay is
                // made visible but is set to empty text below.
                holder.tvDay.setVisibility(View.VISIBLE);
                holder.llTemperature.setVisibility(View.GONE);
                holder.llMinMaxTemperature.setVisibility(View.VISIBLE);

                chanceRain.append("(");
                chanceRain.append(WeatherUtils.getPrecipTypeName(context, dataDaily.getPrecipType()));
                chanceRain.append(")");
                try {
                    chanceRain.append(" ").append((int) (Float.parseFloat(dataDaily.getPrecipProbability() == null ? "0" : dataDaily.getPrecipProbability()) * 100f));
                } catch (NumberFormatException e) {
                    chanceRain.append(" 0");
                }
                chanceRain.append("%");

                holder.tvSummary.setText(WeatherUtils.translateSummary(dataDaily.getSummary(), context));
                if (isFahrenheit) {
                    // For daily rows the wind chill field shows the day's maximum apparent
                    // temperature.
                    holder.tvWindChill.setText(String.valueOf(Math.round(dataDaily.getApparentTemperatureMax())));
                    holder.tvDewPoint.setText(String.valueOf(Math.round(dataDaily.getDewPoint())));
                    holder.tvMaxTemperature.setText(String.valueOf(Math.round(dataDaily.getTemperatureMax())));
                    holder.tvMinTemperature.setText(String.valueOf(Math.round(dataDaily.getTemperatureMin())));
                } else {
                    holder.tvWindChill.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDaily.getApparentTemperatureMax()))));
                    holder.tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDaily.getDewPoint()))));
                    holder.tvMaxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDaily.getTemperatureMax()))));
                    holder.tvMinTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDaily.getTemperatureMin()))));
                }

                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.tvPrecipitation.setText(df.format(WeatherUtils.inchToMm(dataDaily.getPrecipIntensity())) + " " + context.getResources().getString(R.string.unit_mm));

                } else {
                    holder.tvPrecipitation.setText(df.format(dataDaily.getPrecipIntensity()) + " " + context.getResources().getString(R.string.unit_in));
                }
                String windSpeed = context.getString(R.string.details_weather_wind_speed);
                String wind = WeatherUtils.getWindSpeedText(context, dataDaily.getWindSpeed());

                holder.tvWindSpeed.setText(windSpeed + " " + wind);
                holder.tvPressure.setText(WeatherUtils.formatPressure(context, dataDaily.getPressure()));
                int uVIndex = (int) dataDaily.getUvIndex();

                String type = WeatherUtils.getUvIndexLevel(context, dataDaily.getUvIndex());
                holder.tvUvIndex.setText(uVIndex + " " + "(" + type + ")");
                holder.tvCloudCover.setText(Math.round((dataDaily.getCloudCover() * 100.0)) + " %");

                // In daily rows the roles of the two time texts are swapped. tvDateHourly carries
                // the weekday name from getDayName with timeZoneId, and tvTimeHour carries the
                // formatted date.
                String day = WeatherUtils.getDayName(dataDaily.getTime(), timeZoneId, context);

                holder.tvDay.setText("");
                holder.tvDateHourly.setText(day);
                holder.tvTimeHour.setText(DateFormatter.formatDate(context, dataDaily.getTime() * DateUtils.SECOND_IN_MILLIS, timeZoneOffset));
                holder.tvHumidity.setText(Math.round((dataDaily.getHumidity() * 100.0)) + " %");
                holder.tvTemperature.setVisibility(View.GONE);
                holder.tvOzone.setText(dataDaily.getOzone() + " " + context.getResources().getString(R.string.unit_dobson));

                icon = WeatherUtils.getWeatherIcon(dataDaily.getSummary(), dataDaily.getIcon(), true);
                windDirect.append(WeatherUtils.getWindDirection(dataDaily.getWindBearing(), context));
                // Daily rows take the moon phase from each item rather than from the adapter
                // field. It is parsed the same way, with no catch.
                moonPhases.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDaily.getMoonPhase()), context));
            }
            // The icon, wind direction, rain chance and moon texts are set after both branches.
            // The builders and icon are therefore complete whichever branch ran.
            holder.ivWeather.setImageResource(icon);
            holder.tvWindDirection.setText(windDirect.toString().trim());
            holder.tvChanceOfRain.setText(chanceRain.toString().trim());
            holder.tvMoonPhases.setText(moonPhases.toString().trim());

        }
        // Runs for every row after its texts are set, so the ellipsis check sees this bind's
        // values.
        scheduleDetailReveal(holder);
        return convertView;
    }

    /**
     * Looks up the tapped row's item by the position captured in the listener, so it follows the
     * same list choice as getView.
     */
    private void openDetails(int position, View v) {
        DataHour dataH = null;
        DataDay dataD = null;
        // One WeatherDetailDialog is created on first use and reused for every later row.
        if (detailDialog == null) detailDialog = new WeatherDetailDialog();
        // Only the item matching itemType is passed; the other stays null. showItemDialog therefore
        // receives exactly one non-null item for hourly or daily rows.
        if (this.itemType.equals(WeatherConstants.HOURLY)) dataH = ((DataHour) hourlyItems.get(position));//get item from position
        else if (this.itemType.equals(WeatherConstants.DAILY)) dataD = ((DataDay) dailyItems.get(position));//get item from position
        // Passes the adapter's timeZoneOffset, timeZoneId and moonPhase with the item, so the
        // dialog uses the same time and phase context as the row.
        detailDialog.showItemDialog(context, dataD, dataH, timeZoneOffset, timeZoneId, moonPhase);
    }

    @Override
    public int getCount() {
        // Only DAILY selects the daily list, and every other itemType counts the hourly list. This
        // must agree with getItem and with the casts in getView.
        if (itemType.equals(WeatherConstants.DAILY)) return dailyItems.size();
        else return hourlyItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.itemType.equals(WeatherConstants.DAILY)) return dailyItems.get(position);
        else return hourlyItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the underlying list is
        // reordered.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two recycling pools are declared, yet getItemViewType below reports type 0 for every
        // position, so all rows share one pool.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Holds the child views found when a row is inflated, so recycled rows reuse them through the
     * view tag instead of searching the layout again.
     */
    public class ViewHolder {
        TextView tvTemperatureType;
        TextView tvTimeHour;
        TextView tvDateHourly;
        TextView tvHumidity;
        TextView tvChanceOfRain;
        TextView tvPrecipitation;
        TextView tvWindSpeed;
        TextView tvWindChill;
        TextView tvDewPoint;
        TextView tvCloudCover;
        TextView tvOzone;
        TextView tvPressure;
        TextView tvTemperature;
        TextView tvMinTemperature;
        TextView tvMaxTemperature;
        TextView tvWindDirection;
        TextView tvDay;
        TextView tvSummary;
        TextView tvMoonPhases;
        TextView tvUvIndex;
        ImageView ivWeather;
        ImageView imgBackground;
        LinearLayout llTemperature;
        LinearLayout llMinMaxTemperature;
        View imgBlur;
        View llDetailWeather;
        View tvDetailWeather;
        ViewGroup container;
    }

    /**
     * Returns at once for a null holder. Otherwise it hides the detail entry and defers the
     * ellipsis check.
     */
    private void scheduleDetailReveal(ViewHolder holder) {
        if (holder == null) return;
        holder.llDetailWeather.setVisibility(View.GONE);
        // A no-argument Handler posts to the calling thread's Looper, so the check runs in a later
        // message instead of inside getView. That gives the row a chance to be measured and laid
        // out before ellipsis is tested.
        new Handler().post(() -> showDetailIfFilled(holder));
    }

    // Shows the details entry once the rows are laid out, if any of the texts needs it
    private static void showDetailIfFilled(ViewHolder holder) {

        // The || chain stops at the first ellipsized text. This method only ever sets VISIBLE, so
        // it depends on the earlier hiding in getView and scheduleDetailReveal to reset rows that
        // no longer overflow.
        if (WeatherUtils.isEllipsized(holder.tvHumidity)
                || WeatherUtils.isEllipsized(holder.tvChanceOfRain)
                || WeatherUtils.isEllipsized(holder.tvPrecipitation)
                || WeatherUtils.isEllipsized(holder.tvWindSpeed)
                || WeatherUtils.isEllipsized(holder.tvWindChill)
                || WeatherUtils.isEllipsized(holder.tvDewPoint)
                || WeatherUtils.isEllipsized(holder.tvCloudCover)
                || WeatherUtils.isEllipsized(holder.tvPressure)
                || WeatherUtils.isEllipsized(holder.tvOzone)
                || WeatherUtils.isEllipsized(holder.tvSummary)
                || WeatherUtils.isEllipsized(holder.tvUvIndex)
                || WeatherUtils.isEllipsized(holder.tvMoonPhases)
                || WeatherUtils.isEllipsized(holder.tvWindDirection)
        )
            holder.llDetailWeather.setVisibility(View.VISIBLE);

    }

}
