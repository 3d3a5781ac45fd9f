/*
 * Builds the two pages of a lock screen that a Service shows over the device: page 0 is a banner
 * with a clock, today's temperatures, an hourly strip, an unlock bar, and settings and camera
 * buttons; page 1 is a detail page with current conditions, sun times, pressure, precipitation and
 * hourly and daily lists. All weather values come from the WeatherEntity passed in at
 * construction, while units and time format are read from preferences each time a page is bound.
 * The constructor joins three change registries and registers a minute-tick receiver, and
 * unregisterTimeReceiver undoes both. Clicks go to the ForecastClickListener, and touches and
 * unlock events go to the LockScreenEventListener. Binding page 0 stores its clock views in shared
 * fields that onTimeTick later rewrites.
 */
package com.weather.live.today.channel.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.Precipitation;
import com.weather.live.today.channel.models.Pressure;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.service.CheckScreenStateService;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.NotificationChecker;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.customview.UnlockBar;
import com.weather.live.today.channel.weather.observers.load.WeatherLoadListener;
import com.weather.live.today.channel.weather.observers.timetick.TimeTickListener;
import com.weather.live.today.channel.weather.listeners.DayClickListener;
import com.weather.live.today.channel.weather.listeners.ForecastClickListener;
import com.weather.live.today.channel.weather.listeners.LockScreenEventListener;
import com.weather.live.today.channel.weather.listeners.UnitChangeListener;
import com.weather.live.today.channel.weather.listeners.WeatherUpdateListener;
import com.weather.live.today.channel.weather.TimeChangeRegistry;
import com.weather.live.today.channel.weather.UnitChangeRegistry;
import com.weather.live.today.channel.weather.WeatherUpdateRegistry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A fixed two-page adapter that also acts as a listener for time ticks, unit changes and weather
 * updates, so it must be detached through unregisterTimeReceiver once the lock screen goes away.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements DayClickListener, TimeTickListener,
        WeatherLoadListener, UnitChangeListener, WeatherUpdateListener {

    /**
     * The Service that created the adapter; it is used for inflating views, reading preferences,
     * registering receivers and starting or stopping services.
     */
    private Context context;
    /**
     * May be null, in which case page 1 stays as inflated and page 0 gets only its buttons wired.
     */
    private WeatherEntity weather;
    private ForecastClickListener dataCallback;
    private String address;
    private LockScreenListener listener;
    private LockScreenEventListener weatherEventListener;
    private NotificationChecker notificationChecker;

    /**
     * The location's UTC offset in milliseconds, taken from the offset in hours; for example "5.5"
     * gives 5.5 × 3,600,000 = 19,800,000. It stays 0 when there is no weather or the text does not
     * parse.
     */
    private int offsetMillis = 0;

    /*Lock Banner*/
    LockScreenViews bannerViews;
    /**
     * Root of page 0, set by instantiateItem(0); updateAddress looks up its address view from here
     * when the cached one is missing.
     */
    View lockBannerView;

    /*Home Screen Lock*/
    LockScreenViews homeViews;
    /**
     * Root of page 1, set by instantiateItem(1), and used the same way by updateAddress for the
     * name view.
     */
    View homeView;
    private ViewPager viewPager;

    /**
     * The context must be a Service because the adapter lives outside any activity, which is also
     * why the settings dialog needs an overlay window type.
     */
    public LockScreenPagerAdapter(Service context, WeatherEntity weather, String address,
                                  ForecastClickListener dataCallback,
                                  LockScreenListener listener,
                                  LockScreenEventListener weatherEventListener,
                                  NotificationChecker notificationChecker,
                                  ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.dataCallback = dataCallback;
        this.listener = listener;
        this.weatherEventListener = weatherEventListener;
        this.address = address;
        UnitChangeRegistry.register(this);
        TimeChangeRegistry.register(this);
        WeatherUpdateRegistry.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;

        // Field initializers run before the constructor body, so timeTickReceiver already exists
        // here even though it is declared further down. ACTION_TIME_TICK arrives once a minute and
        // only reaches receivers registered in code.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (this.weather != null) {
            try {
                // A parse failure is swallowed, so the sun times on page 1 are then shown with no
                // shift.
                this.offsetMillis = (int) (Float.parseFloat(weather.getOffset())
                        * 60 * 60 * 1000);
            } catch (NumberFormatException ignore) {
            }
        }
    }

    /**
     * Forwards each system minute tick to onTimeTick, which redraws the banner clock.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTimeTick();
        }
    };

    /**
     * Unregistering a receiver that is not registered throws, so a second call is caught and only
     * logged instead of crashing the service. The registries, joined once in the constructor, are
     * left here too, when the adapter is done.
     */
    public void unregisterTimeReceiver(){
        UnitChangeRegistry.unregister(this);
        TimeChangeRegistry.unregister(this);
        WeatherUpdateRegistry.unregister(this);
        try{
            context.unregisterReceiver(timeTickReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                assert inflater != null;
                lockBannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                // The banner goes to child index 0 and the home page to index 1, matching their
                // pager positions.
                container.addView(lockBannerView, 0);
                bannerViews = new LockScreenViews();
                bindBannerViews(lockBannerView,bannerViews);
                return lockBannerView;
            case 1:
                assert inflater != null;
                homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(homeView, 1);
                homeViews = new LockScreenViews();
                bindHomeViews(homeView,homeViews);
                return homeView;
        }
        // Not reached while getCount returns 2.
        return null;
    }

    /**
     * The address is stored first, so a page bound later shows it even if neither page exists yet.
     * Pages already bound are updated in place, and any exception is only logged.
     */
    public void updateAddress(String address) {
        this.address = address;
        try {
            DebugLog.loge(address);
            if (bannerViews != null) {
                if (bannerViews.addressText == null) {
                    bannerViews.addressText = lockBannerView.findViewById(R.id.tv_address_lock);
                }
                bannerViews.addressText.setText(address);
            }
            if (homeViews != null) {
                if (homeViews.nameText == null) {
                    homeViews.nameText = homeView.findViewById(R.id.tv_name_lock);
                }
                homeViews.nameText.setText(address);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public int getCount() {
        // Always two pages: the banner at position 0 and the detail page at position 1.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page root view itself as the key
        // object.
        return view == object;
    }

    /**
     * Does nothing before page 1 is bound; binding already hides the button when there is no
     * network.
     */
    public void hideRateButton() {
        try {
            if (homeViews != null) {
                homeViews.rateButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Has no methods, so the stored listener is never called back.
     */
    public interface LockScreenListener {

    }

    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void bindHomeViews(View view, LockScreenViews views) {
        if (weather != null) {
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dataDays = weather.getDaily().getData();
            ArrayList<DataHour> dataHours = weather.getHourly().getData();
            DataDay dataDay = weather.getDaily().getData().get(0);
            String timeZone = weather.getTimezone();
            int image = WeatherUtils.getWeatherIcon(weather.getCurrently().getIcon());

            // The matching is case-sensitive, so only summaries containing "Humid" swap the
            // condition icon for the humidity drawable on both image views.
            if (weather.getCurrently().getSummary().contains("Humid")) {
                image = R.drawable.humidity;
            }
            // Both settings are stored as strings; parseBoolean is true only for "true" in any
            // case, so a missing value means Celsius and 24-hour time.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                    context));
            boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.adBannerLayout = view.findViewById(R.id.ll_ads_banner_lock_screen);
            views.adTopLayout =  view.findViewById(R.id.ll_native_adview_lock_top);
            views.adBottomLayout =  view.findViewById(R.id.ll_native_adview_lock_botton);


            views.detailTempText =  view.findViewById(R.id.tv_temperature_lock_details);
            views.detailTempUnitText =  view.findViewById(R.id.tv_type_temperature_details);

            views.detailTempMaxText =  view.findViewById(R.id.tv_temperature_max_lock_details);
            views.detailTempMinText =  view.findViewById(R.id.tv_temperature_min_lock_details);

            views.detailWindText =  view.findViewById(R.id.tv_wind_details);
            views.detailWindSpeedText =  view.findViewById(R.id.tv_wind_speed_details);
            views.detailSummaryText =  view.findViewById(R.id.tv_summary_details);
            views.precipIcon =  view.findViewById(R.id.iv_precip_type_lock_details);

            views.dayList =  view.findViewById(R.id.rv_day_lock_details);
            views.homeHourList =  view.findViewById(R.id.rv_hour_lock_details);
            views.nameText =  view.findViewById(R.id.tv_name_lock);
            views.humidityText =  view.findViewById(R.id.tvHumidity);
            views.precipText =  view.findViewById(R.id.tvPrecipitation);
            views.apparentTempText =  view.findViewById(R.id.tvWillHome);
            views.sunriseText =  view.findViewById(R.id.tvSunrise);
            views.dewPointText =  view.findViewById(R.id.tvDewPoint);
            views.cloudCoverText =  view.findViewById(R.id.tvCloudCover);
            views.pressureText =  view.findViewById(R.id.tvPressure);
            views.sunsetText =  view.findViewById(R.id.tvSunset);
            views.rainChanceText =  view.findViewById(R.id.tv_chance_of_rain);
            views.uvIndexText =  view.findViewById(R.id.tv_uv_index);
            views.moonPhaseText =  view.findViewById(R.id.tv_moon_phases);
            views.moonPhaseIcon =  view.findViewById(R.id.iv_moon_phases);
            views.weatherIcon =  view.findViewById(R.id.ivWeatherHome);
            views.shareButton =  view.findViewById(R.id.iv_share_details_lock);
            views.rateButton =  view.findViewById(R.id.iv_rate_details_lock);

            // Network state is checked only at bind time; reconnecting later does not bring the
            // button back.
            if (!UtilsLib.isNetworkConnect(context)) {
                views.rateButton.setVisibility(View.GONE);
            }
            views.nameText.setText(address);
            views.nameText.setSelected(true);

            views.shareButton.setOnClickListener(this::onShareClicked);
            views.rateButton.setOnClickListener(this::onRateClicked);
            // Cloud cover arrives as a fraction, for example 0.37 → 37.0 → "37 %". Humidity below
            // follows the same rule.
            views.cloudCoverText.setText(String.format("%s %%", String.valueOf(Math.round((currently.getCloudCover() * 100.0)))));
            views.precipIcon.setImageResource(image);
            views.weatherIcon.setImageResource(image);
            views.humidityText.setText(String.format("%s %%", String.valueOf(Math.round(currently.getHumidity() * 100.0))));
            views.detailSummaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            views.detailWindText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            views.uvIndexText.setText(WeatherUtils.getUvIndexLevel(context, currently.getUvIndex()));
            // The moon phase is kept as text and parsed here, so a value that is not numeric
            // throws out of this method.
            views.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            views.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            String rainType = "(" + WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()) + ")";
            try {
                // A null probability counts as "0", and unparsable text takes the catch branch;
                // for example type name "Rain" with "0.5" gives "(Rain) 50%".
                rainType += " " + (int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100);
            } catch (NumberFormatException e) {
                rainType += " " + "0";
            }
            rainType += "%";
            views.rainChanceText.setText(rainType.trim());
            if (!is12HourFormat) {
                // Sunrise and sunset are in epoch seconds, so they are turned into milliseconds
                // and shifted by offsetMillis to show the location's local time rather than the
                // device's.
                views.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        offsetMillis, "HH:mm"));
                views.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                        offsetMillis, "HH:mm"));
            } else {
                views.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        offsetMillis, "hh:mm a"));
                views.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                        offsetMillis, "hh:mm a"));
            }

            // The stored unit name is compared with the enum names, with mbar as the default; any
            // unrecognised value also falls to mbar. Readings are treated as mbar and converted
            // for mmHg and inHg, while hPa only changes the label. Math.round drops decimals, so
            // an inHg value of 29.92 shows as 30.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                views.pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure())))
                        + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                views.pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(currently.getPressure()))) + " "
                        + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                views.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " "
                        + context.getString(R.string.unit_hPa));
            } else {
                views.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " "
                        + context.getString(R.string.unit_mbar));
            }

            // Shows up to six decimals with no trailing zeros: 0.25 stays "0.25" and 0 becomes
            // "0".
            DecimalFormat df = new DecimalFormat("#0.######");
            views.detailWindSpeedText.setText(WeatherUtils.getWindSpeedText(context, currently.getWindSpeed()));
            // Intensity is treated as inches and converted only when mm is chosen, which is also
            // the default.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(
                    Precipitation.mm.toString())) {
                views.precipText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " "
                        + context.getString(R.string.unit_mm)));
            } else {
                views.precipText.setText(String.format("%s %s", String.valueOf(df.format(currently.getPrecipIntensity())), context.getString(R.string.unit_in)));
            }

            // Values are used as delivered when Fahrenheit is chosen. Celsius goes through
            // fahrenheitToCelsius first.
            if (isFahrenheit) {
                views.apparentTempText.setText(String.format(
                        "%d", Math.round(currently.getApparentTemperature())
                ));
                views.detailTempUnitText.setText("f");
                views.detailTempText.setText(String.format(
                        "%d", Math.round(currently.getTemperature())
                ));
                views.detailTempMinText.setText(String.format("%d",
                        Math.round(dataDay.getTemperatureMin())));
                views.detailTempMaxText.setText(String.format("%d",
                        Math.round(dataDay.getTemperatureMax())));
                views.dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
            } else {
                views.apparentTempText.setText(String.format(
                        "%d",
                        Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())
                        )));
                views.detailTempUnitText.setText("c");
                // Rounded Celsius values from 1 to 9 get a leading zero, so 5 shows as "05", while
                // 0 and negatives are left unpadded.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    views.detailTempText.setText(String.format(
                            "0%d",
                            Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))
                    ));
                } else {
                    views.detailTempText.setText(String.format(
                            "%d",
                            Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))
                    ));
                }
                views.detailTempMinText.setText(String.format("%d",
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                views.detailTempMaxText.setText(String.format("%d",
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                views.dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));

            }

            // set data hours list
            HourAdapter hourAdapter = new HourAdapter(context, dataHours, offsetMillis, isFahrenheit, is12HourFormat, null, this);
            // The hourly strip scrolls sideways, and its touch listener is attached at the end of
            // this method.
            LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            views.homeHourList.setLayoutManager(manager);
            views.homeHourList.setItemAnimator(new DefaultItemAnimator());
            views.homeHourList.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            // set data days list
            DayAdapter dayAdapter = new DayAdapter(context, dataDays, timeZone, isFahrenheit,null,null);
            LinearLayoutManager dayManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            views.dayList.setLayoutManager(dayManager);
            views.dayList.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is turned off so the daily list moves with its scrolling parent
            // instead of on its own.
            views.dayList.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The minimum height is in pixels and is applied only on Android 6.0 and later.
                views.dayList.setMinimumHeight(600);
            }
            views.dayList.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();
            // This is attached after the adapter is set; each touch is reported before the list
            // handles it.
            views.homeHourList.setOnTouchListener((v, event) -> onHomeHourTouch(views, v, event));
        }
    }

    private void onRateClicked(View v) {
        // Rate and share report the same way, with flag true, so the listener tells them apart by
        // the view it receives.
        dataCallback.onViewClicked(v,true);
    }

    private void onShareClicked(View v) {
        dataCallback.onViewClicked(v,true);
    }

    /**
     * Lets the lock screen know the user is interacting, then passes the event to the list's own
     * onTouchEvent and returns its result, so scrolling still works.
     */
    private boolean onHomeHourTouch(LockScreenViews views, View v, MotionEvent event) {
        if (weatherEventListener != null) {
            weatherEventListener.onListTouched();
        }
        return views.homeHourList.onTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindBannerViews(View view, LockScreenViews views) {
        try{
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                    context));
            boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",context));

            views.leftLayout = view.findViewById(R.id.ll_native_lock_left);
            views.summaryText = view.findViewById(R.id.tv_summary_lock);
            views.tempUnitText = view.findViewById(R.id.tv_type_temperate_lock);
            views.hourText = view.findViewById(R.id.tv_time_hour_lock);
            views.amPmHomeText = view.findViewById(R.id.tv_type_time_lock_home);
            views.dayText = view.findViewById(R.id.tv_time_day_lock);
            views.tempText = view.findViewById(R.id.tv_temperature_lock);
            views.tempMaxText = view.findViewById(R.id.tv_temperature_max_lock);
            views.tempMinText = view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedText = view.findViewById(R.id.tv_wind_speed);
            views.thumbnailIcon = view.findViewById(R.id.iv_thumbnail_weather);
            views.weatherHourList = view.findViewById(R.id.rv_hour_weather);
            views.settingButton = view.findViewById(R.id.iv_setting_lock);
            views.cameraButton = view.findViewById(R.id.iv_camera_lock);
            views.addressText = view.findViewById(R.id.tv_address_lock);
            views.unlockBar = view.findViewById(R.id.iv_unlock);
            // These shared clock views are what onTimeTick writes to; binding page 0 again points
            // them at the new page.
            timeText=views.hourText;
            amPmText=views.amPmHomeText;

            // Puts the unlock bar back in its starting state for this newly inflated page.
            views.unlockBar.reset();
            views.unlockBar.setOnUnlockListener(this::onUnlock);
            views.unlockBar.setOnTouchListener(this::onUnlockTouch);
            views.settingButton.setOnClickListener(v -> onSettingsClicked(views, v));
            views.cameraButton.setOnClickListener(this::onCameraClicked);
            views.weatherHourList.setOnTouchListener((v, event) -> onWeatherHourTouch(views, v, event));


            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay dataDay = weather.getDaily().getData().get(0);
                int image = WeatherUtils.getWeatherIcon(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    image = R.drawable.humidity;
                }
                views.unlockBar.setContentDescription("Gif");
                views.addressText.setText(address);
                // The day label uses the device clock without offsetMillis, so it follows the
                // device's date rather than the location's.
                views.dayText.setText(WeatherUtils.getDayText(context,System.currentTimeMillis()));
                views.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                views.thumbnailIcon.setImageResource(image);
                // Draws the clock right away instead of leaving it blank for up to a minute until
                // the next tick.
                onTimeTick();
                views.windSpeedText.setText(
                        WeatherUtils.getWindSpeedText(context, currently.getWindSpeed())
                );
                if (isFahrenheit) {
                    views.tempText.setText(String.valueOf(Math.round(currently.getTemperature())));
                    views.tempMinText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
                    views.tempMaxText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                    views.tempUnitText.setText("f");
                } else {
                    views.tempUnitText.setText("c");
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        // The same single-digit padding as the detail page, so 5 shows as "05".
                        views.tempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        views.tempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    }
                    views.tempMinText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                    views.tempMaxText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                }

                ArrayList<DataHour> dataHours = weather.getHourly().getData();
                // The banner builds its own hourly adapter over the same hour list, with the same
                // unit and format flags as page 1.
                HourAdapter hourAdapter = new HourAdapter(context, dataHours, offsetMillis, isFahrenheit,is12HourFormat,null, this);
                LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                views.weatherHourList.setLayoutManager(manager);
                views.weatherHourList.setItemAnimator(new DefaultItemAnimator());
                views.weatherHourList.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    /**
     * Reached when the unlock bar reports a completed unlock; the event is passed on only when a
     * listener was supplied.
     */
    private void onUnlock() {
        if (weatherEventListener != null) {
            weatherEventListener.onUnlocked();
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the unlock bar still runs its own drag
     * handling after the notice is sent.
     */
    private boolean onUnlockTouch(View v, MotionEvent event) {
        weatherEventListener.onUnlockBarTouched();

        return false;
    }


    /**
     * Reports the click before opening the dialog, so the listener sees it even if the dialog
     * fails to show.
     */
    private void onSettingsClicked(LockScreenViews views, View v) {
        dataCallback.onViewClicked(v,true);
        showSettingsDialog(views, v);

    }

    private void onCameraClicked(View v) {
        dataCallback.onViewClicked(v,true);
    }

    /**
     * Does the same job for the banner's hourly strip as onHomeHourTouch does for page 1.
     */
    private boolean onWeatherHourTouch(LockScreenViews views, View v, MotionEvent event) {
        if (weatherEventListener != null) {
            weatherEventListener.onListTouched();
        }
        return views.weatherHourList.onTouchEvent(event);
    }

    /**
     * The dialog is built once for each page-views holder and reused. The toggles are read from
     * preferences again on every show, so they reflect saved state rather than unsaved taps from a
     * dismissed dialog.
     */
    private void showSettingsDialog(final LockScreenViews views, final View v) {
        if(views.settingsDialog == null){
            views.settingsDialog = new Dialog(context);
            // A transparent window background leaves only the inflated layout visible.
            Objects.requireNonNull(views.settingsDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_lock_screen_settings, null);
            // Window features must be requested before content is set, so this has to come before
            // setContentView.
            views.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A dialog started from a Service has no activity window to attach to, so it uses an
            // overlay window type: TYPE_APPLICATION_OVERLAY from Android 8.0, TYPE_SYSTEM_ALERT
            // before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                views.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                views.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            views.settingsDialog.setContentView(view);
            views.settingsDialog.setCancelable(true);
            WeatherUtils.resizeView(context, view, 90, -1);
        }

        final ToggleButton toggleLockScreen = views.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton toggleNotificationWeather =
                views.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        final TextView textDone = views.settingsDialog.findViewById(R.id.tvDoneLock);
        // Daily notification is stored as a string and lock screen as a boolean, so each uses its
        // matching getter.
        toggleNotificationWeather.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION",
                context)));

        toggleLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",
                context));
        // When notifications are blocked at system level, the toggle still shows the saved value
        // but cannot be changed.
        if (notificationChecker.areNotificationsEnabled()) {
            toggleNotificationWeather.setClickable(true);
        } else {
            toggleNotificationWeather.setClickable(false);
        }

        // The listener is set again on each show, but it captures the same dialog's toggles every
        // time.
        textDone.setOnClickListener(doneView -> onSettingsDone(views, toggleNotificationWeather, toggleLockScreen, doneView));

        views.settingsDialog.show();
    }

    /**
     * The order is: report the click, close the dialog, send the unlock broadcast, then save the
     * settings.
     */
    private void onSettingsDone(LockScreenViews views, ToggleButton toggleNotificationWeather,
                                ToggleButton toggleLockScreen, View v) {
        dataCallback.onViewClicked(v,false);
        views.settingsDialog.dismiss();
        sendUnlockBroadcast();

        // When notifications are blocked, only a toast is shown and the saved daily-notification
        // value stays as it was.
        if (notificationChecker.areNotificationsEnabled()) {
            if (toggleNotificationWeather.isChecked()) {
                NotificationScheduler.scheduleDailyNotification(context);
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION","true", context);
            } else {
                NotificationScheduler.stopDailyNotification(context);
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION","false", context);
            }
        } else {
            Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();

        }

        // Only switching the lock screen off has an effect: the flag is saved as false, the
        // screen-check service is stopped, and the lock screen is unlocked. Leaving it on saves
        // nothing.
        if (!toggleLockScreen.isChecked()) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
            stopCheckService();
            weatherEventListener.onUnlocked();
        }
    }

    private void stopCheckService() {
        context.stopService(new Intent(context, CheckScreenStateService.class));
    }

    private void sendUnlockBroadcast() {
        // Sends an app-defined unlock action; no receiver for it is registered in this class.
        context.sendBroadcast(new Intent("com.weather.live.today.channel.live.forecast.weather.unlock"));
    }

    /**
     * One instance exists per page. Page 0 fills the banner fields and the settings dialog, and
     * page 1 fills the detail fields, so the fields of the other page stay null.
     */
    private class LockScreenViews {
        TextView addressText;
        TextView summaryText;
        TextView tempUnitText;
        TextView hourText;
        TextView amPmHomeText;
        TextView dayText;
        TextView tempText;
        TextView tempMaxText;
        TextView tempMinText;
        TextView windSpeedText;
        ImageView thumbnailIcon;
        RecyclerView weatherHourList;
        ImageView settingButton;
        ImageView cameraButton;
        UnlockBar unlockBar;
        LinearLayout leftLayout;
        TextView detailTempText;
        TextView detailTempUnitText;
        TextView detailTempMaxText;
        TextView detailTempMinText;
        TextView detailWindSpeedText;
        TextView detailWindText;
        TextView detailSummaryText;
        ImageView precipIcon;

        RecyclerView homeHourList;
        RecyclerView dayList;
        TextView nameText;
        TextView humidityText;
        TextView precipText;
        TextView apparentTempText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        TextView rainChanceText;
        TextView moonPhaseText;
        TextView uvIndexText;
        ImageView moonPhaseIcon;
        ImageView weatherIcon;
        ImageView shareButton;
        ImageView rateButton;
        LinearLayout adTopLayout;
        LinearLayout adBottomLayout;
        LinearLayout adBannerLayout;
        private Dialog settingsDialog;
    }


    /**
     * Point at the clock views of the most recently bound banner and stay null until page 0 is
     * bound, which makes onTimeTick a no-op before then.
     */
    private TextView timeText, amPmText;

    @Override
    public void onTimeTick() {
        if (timeText != null && amPmText != null) {
            try {
                if(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",context))) {
                    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String timeType = UtilsLib.getDateTime(System.currentTimeMillis(),"a");
                    timeText.setText(hour);
                    amPmText.setText(timeType);
                }else{
                    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                    timeText.setText(hour);
                    // Clearing the marker stops an earlier "AM"/"PM" from staying on screen after
                    // switching to 24-hour time.
                    amPmText.setText("");
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onWeatherLoaded() {
    }

    /**
     * Empty: a failed load leaves whatever is already on screen.
     */
    public void onWeatherLoadFailed() {

    }

    /**
     * Empty: no page shows battery state.
     */
    public void onBatteryChanged() {

    }

    /**
     * Empty, although this adapter is the last argument passed to both HourAdapter instances.
     */
    public void onDayClicked() {

    }

    /**
     * Registered with UnitChangeRegistry and WeatherUpdateRegistry; the pages read the units and
     * formats when they are drawn, so nothing is redrawn here.
     */
    @Override
    public void onTemperatureUnitChanged() {
    }

    /**
     * Empty: the banner clock picks up the format on its next tick.
     */
    @Override
    public void onTimeFormatChanged() {
    }

    /**
     * Empty: offsetMillis is computed once in the constructor and is not updated here.
     */
    @Override
    public void onTimezoneChanged() {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
