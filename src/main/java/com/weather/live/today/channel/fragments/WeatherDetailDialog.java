/*
 * Builds and shows three weather pop-ups: current conditions, a detail sheet for the current
 * moment, and a detail view for one forecast day or hour. Each is a centered, full-width Dialog
 * with no title. Each show method inflates its layout on its first call, keeps the found views in
 * fields, and on later calls detaches that cached tree from its old parent before handing it to a
 * new Dialog. Model values are shown as they are or converted, depending on unit preferences read
 * anew on every call, and each call gives the close button a listener for the Dialog it just
 * created.
 */
package com.weather.live.today.channel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.Precipitation;
import com.weather.live.today.channel.models.Pressure;
import com.weather.live.today.channel.models.WindSpeed;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.models.weather.WeatherEntity;

import java.text.DecimalFormat;

/**
 * Holds one cached view tree per dialog kind; the same instance can show many dialogs over time,
 * but a cached tree sits in only one Dialog at a time, which the parent-detaching step in each
 * show method keeps true.
 */
public class WeatherDetailDialog {
    /**
     * Root of the current-conditions layout; null until the first showCurrentlyDialog call
     * inflates it, after which it and the views below are reused on every later call.
     */
    private View currentlyView;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTemperatureText;
    private TextView minTemperatureText;
    private TextView rainProbabilityText;
    private TextView windText;
    private TextView summaryText;
    private ImageView summaryIcon;
    private ImageView currentlyCloseButton;
    private View dialogContainer;
    /**
     * Root of the detail layout and its child views, filled by the first showDetailDialog call and
     * reused afterwards.
     */
    private View detailView;
    private TextView humidityText;
    private TextView chanceOfRainText;
    private TextView precipitationText;
    private TextView apparentTemperatureText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView sunsetText;
    private TextView moonPhaseText;
    private ImageView weatherIcon;
    private ImageView moonPhaseIcon;
    private ImageView detailCloseButton;
    /**
     * Root of the day/hour layout; the package-private fields below are its children, found once
     * in showItemDialog and overwritten on each call, so any view a call does not set keeps the
     * text from the previous call.
     */
    private View itemView;
    TextView itemSummaryText;
    TextView itemTimeText;
    TextView itemDateText;
    TextView itemHumidityText;
    TextView itemChanceOfRainText;
    TextView itemPrecipitationText;
    TextView itemWindSpeedText;
    TextView itemApparentTemperatureText;
    TextView itemDewPointText;
    TextView itemCloudCoverText;
    TextView itemPressureText;
    TextView itemTemperatureText;
    TextView itemMinTemperatureText;
    TextView itemMaxTemperatureText;
    TextView itemWindDirectionText;
    TextView itemOzoneText;
    TextView itemDayText;
    TextView itemUvIndexText;
    TextView itemMoonPhaseText;
    ImageView itemWeatherIcon;
    LinearLayout temperatureLayout;
    LinearLayout minMaxTemperatureLayout;
    TextView itemTemperatureUnitText;
    View itemCloseButton;


    /**
     * Fills the current-conditions dialog from currently, plus the day's min and max from dataDay,
     * then shows it. The hour text depends on offsetTime and the date text on tz. Any exception
     * while filling or showing, such as a null summary, is caught at the end and printed, and then
     * no dialog appears.
     */
    public void showCurrentlyDialog(final Context context, Currently currently, int offsetTime, String tz,
                                    DataDay dataDay) {
        if (currentlyView == null) {
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            dateText = currentlyView.findViewById(R.id.tvDate);
            hourText = currentlyView.findViewById(R.id.tvHour);
            temperatureText = currentlyView.findViewById(R.id.tvTemperature);
            temperatureUnitText= currentlyView.findViewById(R.id.tvTypeTemperature);
            maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            windText = currentlyView.findViewById(R.id.tvWind);
            summaryText = currentlyView.findViewById(R.id.tvSummary);
            summaryIcon = currentlyView.findViewById(R.id.iv_summary);
            currentlyCloseButton = currentlyView.findViewById(R.id.iv_close_dialog);
            dialogContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }
        try {
            // A View can have only one parent, and setContentView on a new Dialog would throw
            // IllegalStateException while the cached tree is still inside the previous dialog's
            // content frame, so that frame is emptied first.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }
            // The summary check is case-sensitive: a summary containing "Humid" swaps in the
            // humidity drawable, while "humid" keeps the icon chosen from the icon code.
            int idIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                idIcon = R.drawable.humidity;
            }

            summaryIcon.setImageResource(idIcon);
            // The date uses the tz zone id while the hour text below uses only offsetTime, so the
            // two lines come from different inputs.
            dateText.setText(DateFormatter.getCurrentDate(context, tz));
            // is12HourClock is false unless the stored text is "true", so with no saved preference
            // the clock is 24-hour, e.g. 14:05 rather than 02:05 PM.
            if (!is12HourClock(context)) {
                hourText.setText(DateFormatter.formatTime(offsetTime, "HH:mm"));
            } else {
                hourText.setText(DateFormatter.formatTime(offsetTime, "hh:mm a"));
            }
            summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(),context));
            // In Fahrenheit mode the model temperatures are shown unchanged, so they are in
            // Fahrenheit; the Celsius branch converts each one before rounding.
            if(isFahrenheit(context)){
                temperatureText.setText(Math.round(currently.getTemperature()) + "");
                minTemperatureText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                maxTemperatureText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                temperatureUnitText.setText("F");
            }else {
                // Only a rounded Celsius value from 1 to 9 gets a leading zero, e.g. 5 shows as
                // "05"; 0, negatives such as -3, and values of 10 or more are shown as they are.
                // The conversion is repeated for each use rather than kept in a variable.
                if ((Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature())))  < 10f) & ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))  > 0f))) {
                    temperatureText.setText("0"+Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                }else {
                    temperatureText.setText(Math.round((WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "");
                }

                // Min and max use plain rounding without padding, e.g. a converted 4.6 shows as
                // "5".
                minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                temperatureUnitText.setText("C");

            }
            // Builds "(type name) NN%": the probability string is parsed as a fraction, scaled by
            // 100 and cast to int, which truncates, e.g. "0.5" gives 50. A null probability counts
            // as "0", and text that is not a number falls into the catch and also shows 0.
            StringBuilder stringBuilderRain = new StringBuilder();
            stringBuilderRain.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            try {
                stringBuilderRain.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                stringBuilderRain.append(" 0");
            }
            stringBuilderRain.append("%");
            rainProbabilityText.setText(stringBuilderRain.toString().trim());
            StringBuilder s = new StringBuilder();
            // The unit preference is read again in each condition, with "Kmh" as the default, so a
            // missing value shows km/h. A stored value matching none of the four listed units
            // falls through to the raw speed labelled in miles, which means the model speed is in
            // mph.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                // Each branch converts with WeatherUtils and rounds to a whole number before the
                // unit label is appended, e.g. a converted 12.6 shows as "13".
                s.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))));
                s.append(' ').append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                s.append(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))));
                s.append(' ').append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                s.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(currently.getWindSpeed()))));
                s.append(' ').append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                s.append(String.valueOf(Math.round(WeatherUtils.mphToFts(currently.getWindSpeed()))));
                s.append(' ').append(context.getString(R.string.distance_fts));
            } else {
                s.append(String.valueOf(Math.round(currently.getWindSpeed())));
                s.append(' ').append(context.getString(R.string.distance_mi));
            }
            // windText gets the speed built above in s and the compass direction from the bearing,
            // as the news card shows them; rainProbabilityText keeps the precipitation text.
            windText.setText(s + ", " + WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            // A new Dialog is created on every call, but its content is the cached tree, which
            // after the detaching step above is no longer inside any earlier Dialog.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();
            // The window attributes are copied after show(), then width is set to fill the screen,
            // height to wrap the content and gravity to center, and the result is written back;
            // copying first keeps every other attribute the window already had.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            // The close button lives in the cached tree, so its listener is replaced on every call
            // and always dismisses the Dialog created in this call.
            currentlyCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the detail sheet for the current moment. Most values come from currently, while
     * sunrise, sunset and moon phase come from the first daily entry of weatherEntity, and
     * offsetTime shifts the sun times. Failures such as an empty daily list or an unparseable moon
     * phase are caught at the end and logged through DebugLog; all parsing happens before show(),
     * so in that case no dialog appears.
     */
    public void showDetailDialog(Context context, WeatherEntity weatherEntity, Currently currently, int offsetTime) {
        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            humidityText = detailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = detailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = detailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureText = detailView.findViewById(R.id.tvWillHome);
            sunriseText = detailView.findViewById(R.id.tvSunrise);
            dewPointText = detailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = detailView.findViewById(R.id.tvCloudCover);
            uvIndexText = detailView.findViewById(R.id.tv_uv_index);
            pressureText = detailView.findViewById(R.id.tvPressure);
            sunsetText = detailView.findViewById(R.id.tvSunset);
            moonPhaseText = detailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = detailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = detailView.findViewById(R.id.iv_moon_phases);
            detailCloseButton = detailView.findViewById(R.id.iv_close_dialog);
        }
        try {
            if (detailView.getParent() != null) {
                ((ViewGroup) detailView.getParent()).removeAllViews();
            }
            // The icon choice matches showCurrentlyDialog: the icon for the condition code,
            // replaced by the humidity drawable when the summary contains "Humid"; a null summary
            // throws into the catch at the end.
            int idIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                idIcon = R.drawable.humidity;
            }
            // Cloud cover and humidity are fractions scaled to percent and rounded, e.g. 0.456
            // becomes "46%"; this dialog writes no space before the sign, unlike the item dialog.
            cloudCoverText.setText(((String.valueOf(Math.round(currently.getCloudCover() * 100.0))) + "%"));
            weatherIcon.setImageResource(idIcon);
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");
            // Dew point and apparent temperature follow the same Fahrenheit flag as the
            // current-conditions dialog, without its leading-zero padding.
            if(isFahrenheit(context)){
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            }else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }
            // The pattern prints at most six fraction digits and drops trailing zeros, e.g. 0.25
            // shows as "0.25" and 0 as "0"; DecimalFormat rounds half-even and uses the default
            // locale's decimal separator.
            DecimalFormat precipitationFormatter = new DecimalFormat("#0.######");
            // Precipitation defaults to millimetres when no unit is saved; any other saved value
            // shows the raw intensity in inches, which is why the mm branch converts with
            // inchToMm.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(precipitationFormatter.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                precipitationText.setText(precipitationFormatter.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            // Pressure defaults to mbar. hPa and mbar print the same rounded number with different
            // labels; only mmHg and inHg convert, and inHg is rounded to a whole number too, e.g.
            // a converted 29.92 shows as 30.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            // The shown index is truncated, e.g. 6.7 shows as 6, while the level text is looked up
            // from the full value 6.7.
            int uvIndex = (int) currently.getUvIndex();
            String string = WeatherUtils.getUvIndexLevel(context, currently.getUvIndex());
            uvIndexText.setText(uvIndex + " (" + string + ")");
            // Same "(type name) NN%" construction as in showCurrentlyDialog, with the same
            // fallback to 0 for a null or non-numeric probability.
            StringBuilder mPrecipitation = new StringBuilder();
            mPrecipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            try {
                mPrecipitation.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" :
                        currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                mPrecipitation.append(" 0");
            }
            mPrecipitation.append("%");
            chanceOfRainText.setText(mPrecipitation.toString().trim());
            if (!is12HourClock(context)) {
                // Sun times are in seconds; multiplying by 1000L makes the product a long in
                // milliseconds, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms without int
                // overflow. get(0) throws on an empty daily list, which ends in the catch at the
                // end.
                sunriseText.setText(DateFormatter.formatTime(context, weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetTime, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(context, weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetTime, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(context, weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetTime, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(context, weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetTime, "hh:mm a"));
            }
            // The moon phase is stored as a string and parsed twice, once for the name and once
            // for the icon; a null or non-numeric value throws before the dialog is built.
            moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // Dialog creation, window sizing and close handling repeat the steps of
            // showCurrentlyDialog for the detail tree.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            dialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            detailCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Shows the detail for one forecast entry: dataDay is used when non-null, otherwise dataHour,
     * and when both are null only the fallback icon is set. timeZoneId is used only for the day
     * name and moonPhase only in the hour case. No try block surrounds this work, so a parse error
     * or a null value propagates to the caller.
     */
    public void showItemDialog(Context context, DataDay dataDay, DataHour dataHour, int offsetTime, String timeZoneId, String moonPhase) {
        DecimalFormat decimalFormat;
        // Starts at 0, but every branch below assigns an icon before it is applied.
        int idIcon = 0;
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            itemSummaryText = itemView.findViewById(R.id.tv_summary_item);
            itemTimeText = itemView.findViewById(R.id.tvTimeHour);
            itemDateText = itemView.findViewById(R.id.tvDateHourly);
            itemHumidityText = itemView.findViewById(R.id.tvHumidity);
            itemChanceOfRainText = itemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = itemView.findViewById(R.id.tvPrecipitation);
            itemWindSpeedText = itemView.findViewById(R.id.tvWidSpeed);
            itemApparentTemperatureText = itemView.findViewById(R.id.tvWillChill);
            itemDewPointText = itemView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = itemView.findViewById(R.id.tvCloudCover);
            itemPressureText = itemView.findViewById(R.id.tvPressure);
            itemWeatherIcon = itemView.findViewById(R.id.ivWeather);
            itemTemperatureText = itemView.findViewById(R.id.tvTemperature);
            itemMinTemperatureText = itemView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperatureText = itemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirectionText = itemView.findViewById(R.id.tvWindDrect);
            itemDayText = itemView.findViewById(R.id.tvDay);
            itemTemperatureUnitText = itemView.findViewById(R.id.tvTypeTemperature);
            temperatureLayout = itemView.findViewById(R.id.llTemperature);
            minMaxTemperatureLayout = itemView.findViewById(R.id.llMinMaxTemperature);
            itemOzoneText = itemView.findViewById(R.id.tv_ozone);
            itemUvIndexText = itemView.findViewById(R.id.tv_uv_index);
            itemMoonPhaseText = itemView.findViewById(R.id.tv_moon_phases);
            itemCloseButton = itemView.findViewById(R.id.iv_close_dialog);
        }
        StringBuilder mPrecipitation;
        String string;

        // At most five fraction digits here, one fewer than the detail dialog, e.g. 0.123456 shows
        // as "0.12346" under half-even rounding.
        decimalFormat = new DecimalFormat("#0.#####");
        // Visibility is set on every call because the views are reused: a day call after an hour
        // call has to hide the single temperature again and show the min/max row.
        if (dataDay != null) {
            itemDayText.setVisibility(View.VISIBLE);
            temperatureLayout.setVisibility(View.GONE);
            minMaxTemperatureLayout.setVisibility(View.VISIBLE);
            // For a day the apparent value shown is the day's maximum apparent temperature, since
            // this branch shows no single temperature.
            if(isFahrenheit(context)){
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            }else {
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.inchToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Same pressure unit rules as showDetailDialog, applied to the day's value.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // Same wind unit rules as showCurrentlyDialog: a missing preference means km/h and an
            // unknown one means the raw mph value with the miles label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToMs(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToKnot(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToFts(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            // The index is truncated while the level text uses the full value, as in
            // showDetailDialog.
            int uvIndex = (int) dataDay.getUvIndex();
            string = WeatherUtils.getUvIndexLevel(context, dataDay.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + string + ")");
            // Percentages in this dialog carry a space before the sign, e.g. 0.3 becomes "30 %".
            itemCloudCoverText.setText((Math.round(dataDay.getCloudCover() * 100.0)) + " %");
            // The day name comes from WeatherUtils.getDayName in the zone timeZoneId, while the time
            // uses offsetTime.
            String date = WeatherUtils.getDayName(dataDay.getTime(), timeZoneId, context);
            itemSummaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(),context));
            // The day label is cleared, and the day name goes into the date field instead.
            itemDayText.setText("");
            itemDateText.setText(date);
            // The time pattern comes from WeatherUtils.getTimePattern rather than from the
            // is12HourClock check used elsewhere in this class.
            itemTimeText.setText(DateFormatter.formatTime(context, dataDay.getTime() * 1000L, offsetTime, WeatherUtils.getTimePattern(context)));

            itemHumidityText.setText(String.valueOf(Math.round(dataDay.getHumidity() * 100.0)) + " %");
            // Hidden for days; the hour branch sets it back to VISIBLE, so the two branches
            // together keep its state right across reuse.
            itemTemperatureText.setVisibility(View.GONE);
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
            // The day branch takes the moon phase from dataDay itself and ignores the moonPhase
            // argument; a null or non-numeric value throws out of this method.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));
            mPrecipitation = new StringBuilder();
            mPrecipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, dataDay.getPrecipType())).append(")");
            try {
                mPrecipitation.append(" ").append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" :
                        dataDay.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                mPrecipitation.append(" 0");
            }
            mPrecipitation.append("%");
            itemChanceOfRainText.setText(mPrecipitation.toString().trim());
            // Ozone is appended as returned, with no rounding, followed by the Dobson unit label.
            itemOzoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
            // The icon is chosen last in each branch and applied once after the branches, with the
            // same case-sensitive "Humid" override as the other dialogs.
            idIcon = WeatherUtils.getWeatherIcon(dataDay.getIcon());
            if (dataDay.getSummary().contains("Humid")) {
                idIcon = R.drawable.humidity;
            }
        } else if (dataHour != null) {
            // Hour entries show one temperature with its unit letter and hide the day label and
            // the min/max row.
            itemDayText.setVisibility(View.GONE);
            temperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureText.setVisibility(View.VISIBLE);
            minMaxTemperatureLayout.setVisibility(View.GONE);
            if(isFahrenheit(context)){
                itemDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTemperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                itemTemperatureUnitText.setText("F");
            }else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                itemTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                itemTemperatureUnitText.setText("C");
            }
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())){
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.inchToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToMs(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToKnot(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherUtils.mphToFts(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }
            int uvIndex = (int) dataHour.getUvIndex();
            string = WeatherUtils.getUvIndexLevel(context, dataHour.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + string + ")");
            // The hour branch uses the 12-hour flag directly, while the day branch uses
            // getTimePattern.
            if (!is12HourClock(context)) {
                itemTimeText.setText(DateFormatter.formatTime(context, dataHour.getTime() * 1000L, offsetTime, "HH:mm"));
            } else {
                itemTimeText.setText(DateFormatter.formatTime(context, dataHour.getTime() * 1000L, offsetTime, "hh:mm a"));
            }
            itemSummaryText.setText(WeatherUtils.translateSummary(dataHour.getSummary(),context));
            // The date line comes from DateFormatter with offsetTime, not from timeZoneId as in
            // the day branch.
            itemDateText.setText(DateFormatter.formatDate(context, dataHour.getTime() * 1000L, offsetTime));
            itemCloudCoverText.setText(String.valueOf(Math.round(dataHour.getCloudCover() * 100.0)) + " %");
            itemHumidityText.setText(String.valueOf(Math.round(dataHour.getHumidity() * 100.0)) + " %");
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
            // In the hour case the moon phase comes from the moonPhase argument; it is parsed
            // here, and null or non-numeric text throws out of this method.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
            mPrecipitation = new StringBuilder();
            mPrecipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, dataHour.getPrecipType())).append(")");
            try {
                mPrecipitation.append(" ").append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" :
                        dataHour.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                mPrecipitation.append(" 0");
            }
            mPrecipitation.append("%");
            itemChanceOfRainText.setText(mPrecipitation.toString().trim());
            itemOzoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
            idIcon = WeatherUtils.getWeatherIcon(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid")) {
                idIcon = R.drawable.humidity;
            }
        } else {
            // Neither entry is given, so only the icon changes to the cloudy fallback; texts and
            // visibilities stay as the last call set them, or as the layout defines them on a
            // first call.
            idIcon = R.drawable.ic_cloudy_max;
        }
        itemWeatherIcon.setImageResource(idIcon);
        // Detaching happens after the views are filled but before setContentView, which is the
        // step that needs the tree to have no parent.
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeAllViews();
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(itemView);
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        // The lambda captures this call's Dialog and replaces the listener left by any earlier
        // call.
        itemCloseButton.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    /**
     * Dismiss failures are logged instead of thrown, as in the anonymous listeners of the other
     * two methods.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The flag is stored as a string; only "true", in any letter case, selects Fahrenheit, so
     * null, empty or any other text means Celsius.
     */
    public boolean isFahrenheit(Context context){
        return (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)));
    }

    /**
     * Same string-stored flag as isFahrenheit: only "true" selects the 12-hour "hh:mm a" pattern,
     * and anything else the 24-hour "HH:mm" one.
     */
    public boolean is12HourClock(Context context){
        return (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context)));
    }
}
