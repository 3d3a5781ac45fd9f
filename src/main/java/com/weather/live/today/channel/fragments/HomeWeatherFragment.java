/*
 * Shows one location's weather page: current conditions, hourly and daily lists with their charts,
 * a detail section and an embedded radar web page, or an ad page when the location is an ad slot.
 * updateAddress drives each page: it reads cached weather from ApplicationModules and, when none
 * is cached or it is older than thirty minutes, requestWeather fetches fresh data through
 * WeatherRequester, whose onResponse parses it, redraws the page through updateUI and stores it.
 * updateUI fills the text views, rebuilds both recyclers (which in turn build the hourly line
 * chart through an RxJava observable and the daily bar chart) and calls loadRadar. The radar
 * WebView loads only once weather is present and after a delay, and the radarLoaded, pageLoading
 * and paused flags track its state across lifecycle callbacks, WebView callbacks and delayed
 * handler tasks. Unit, time format and timezone callbacks redraw the views that depend on those
 * settings.
 */
package com.weather.live.today.channel.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.AppConfig;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.adapters.DailyBarAdapter;
import com.weather.live.today.channel.adapters.DailyForecastAdapter;
import com.weather.live.today.channel.adapters.HourlyAdapter;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.helpers.radar.RadarOverlays;
import com.weather.live.today.channel.custom.ChartMarkerView;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherRequester;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.utils.Constants;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.ScreenUtils;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.WeatherConstants;
import com.weather.live.today.channel.weather.listeners.ItemClickListener;
import com.weather.live.today.channel.weather.listeners.ForecastClickListener;
import com.weather.live.today.channel.weather.listeners.DayClickListener;
import com.weather.live.today.channel.models.BarChartItem;
import com.weather.live.today.channel.models.Precipitation;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.models.weather.WeatherEntity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Acts as its own refresh, click and adapter listener: the hourly and daily adapters call back
 * into onViewClicked and onItemToggled, and because WeatherRequester is built with this fragment,
 * request results arrive through the overridden onResponse and onError.
 */
public class HomeWeatherFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ItemClickListener, ForecastClickListener, DayClickListener {

    /**
     * Static, so every instance shares one value; onCreate replaces the initial 70 with 50 or 65,
     * and it is the per-hour cell width in dp used for the hourly list and its trimming in 12-hour
     * format.
     */
    public static int hourWidthDp = 70;
    private Address address = new Address();
    /**
     * Starts as the device zone and is replaced in updateUI by the zone of the weather entity; the
     * date label, daily adapter and the bundles for the detail screens read it.
     */
    private String timeZoneId = TimeZone.getDefault().getID();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    /**
     * These start empty rather than null, so the "more hours" and "more days" buttons in onClick
     * do nothing until a first updateUI has filled them.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();

    /**
     * Set by updateAddress; while true, every updateUI also writes the shown entity to shared
     * preferences under its fixed key.
     */
    private boolean saveToDatabase;
    private View rootView;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureTypeText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windText;
    private TextView humidityText;
    private TextView precipitationText;
    private TextView feelsLikeText;
    private TextView dewPointText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView chanceOfRainText;
    private TextView rainProbabilityText;
    private TextView summaryText;
    private TextView moonPhaseText;
    private ImageView moonPhaseImage;
    private TextView sunriseText;
    private TextView sunsetText; private TextView cloudCoverText;
    private TextView hourTypeText;
    private LinearLayout homeWeatherLayout;
    private RelativeLayout adsLayout;
    private RecyclerView dailyChartRecycler;
    private ImageView rateButton;
    private ImageView shareButton;
    private ScrollView weatherScrollView;
    private ImageView weatherIcon;

    private TextView currentlyDetailButton;
    private TextView weatherDetailButton;
    private LinearLayout currentlyDetailLayout;
    private LinearLayout weatherDetailLayout;

    private ScrollView adsScrollView;
    private LinearLayout nativeHomeAd;
    private LinearLayout adsTwo;

    private LinearLayout nativeAdView;
    private LinearLayout adViewBottom;
    private LinearLayout nativeAdBottom;

    private RecyclerView dayRecycler;
    private RecyclerView hourRecycler;
    private SwipeRefreshLayout swipeRefresh;

    private WeatherRequester weatherRequester;

    private WebView radarWebView;
    private View radarContainer;
    private ProgressBar radarProgress;
    private ImageView radarFakeImage;
    private LineChart hourlyChart;
    private TextView radarOverlayText;
    private ImageView radarAddressButton;
    private ImageView precipTypeIcon;
    private HourlyAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private WeatherDetailDialog detailDialog;

    private Handler handler;
    /**
     * Kept in a field so that updateUI can remove and re-add this exact instance; a new lambda
     * each time could not be removed.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> updateSwipeEnabledFromWeather();

    /**
     * The entity most recently passed to updateUI, null before the first one; requestWeather,
     * loadRadar, the radar page load, onTimeFormatChanged and the detail dialog depend on it.
     */
    private WeatherEntity weatherData;

    /**
     * Set by onPause and cleared by onResume; a radar load posted with a delay checks it and does
     * nothing if the fragment was paused in the meantime.
     */
    private volatile boolean paused = false;
    /**
     * True once the radar page has finished loading; onRadarError and releaseRadar clear it so
     * that the next loadRadar starts a new load.
     */
    private volatile boolean radarLoaded;
    /**
     * True between the radar page starting and finishing; together with radarLoaded it keeps
     * loadRadar from posting a second load while one is underway.
     */
    private volatile boolean pageLoading = false;
    private boolean rateHidden = false;
    private LinearLayout clickLocationLayout;
    /**
     * Milliseconds from UTC for the location, passed to every time formatter and to the detail
     * screens; an int is wide enough, since fourteen hours is 50,400,000 ms.
     */
    private int timeOffsetMs = 0;

    /**
     * The address goes into the arguments as a Serializable and is read back in onCreateView, so
     * the fragment can be recreated by the system with the same location.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean isLoad) {
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", isLoad);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundledInstance) {
        super.onCreate(bundledInstance);
        // Compares the screen width with 1080; for example a screen 1440 wide gives 50 dp per hour
        // cell and one 1080 wide gives 65. Without a context the else branch applies.
        if (getContext() != null && ScreenUtils.getScreenWidth(getContext()) > 1080) {
            hourWidthDp = 50;
        } else {
            hourWidthDp = 65;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Reads the activity's location error flag to decide whether the rate button starts
        // hidden; a null activity or one that is not a MainActivity throws, which the empty catch
        // turns into leaving the flag false.
        try {
            rateHidden = ((MainActivity) Objects.requireNonNull(getActivity())).locationError;
        }catch (Exception e){}
        // Views are bound before the address is read from the arguments, so the loadRadar reached
        // through bindViews sees the default empty Address and no weather data, and only shows the
        // placeholder image.
        bindViews();
        // The lock label is hidden once more than three addresses are saved and shown otherwise,
        // including when the saved list is null.
        if (Preference.getAddressList(getActivity()) != null && Preference.getAddressList(getActivity()).size() > 3) {
            mainActivity.getLockHomeText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockHomeText().setVisibility(View.VISIBLE);
        }
        assert getArguments() != null;
        address = (Address) getArguments().getSerializable("Address");
        // The requester reports back to this fragment, so the fragment must be alive when
        // onResponse or onError arrives.
        weatherRequester = new WeatherRequester(this);

        // A new view starts with no radar page loading, so the first loadRadar after weather
        // arrives is free to post a load.
        pageLoading = false;

        return rootView;
    }

    /**
     * Switches the page to a given address: it stores the address and the save flag, sets the
     * title, and either shows the ad layout or shows weather from the cache, fetching fresh data
     * when needed.
     */
    public void updateAddress(Address address, boolean add) {
        this.address = address;
        this.saveToDatabase = add;
        boolean isAd = this.address.isAdView();
        assert mainActivity != null;
        if (Preference.getAddressList(getActivity()) != null && Preference.getAddressList(getActivity()).size() > 3) {
            mainActivity.getLockHomeText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockHomeText().setVisibility(View.VISIBLE);
        }
        // The current location may have no formatted address yet; it then gets the localized
        // "current location" label, which is also what the title and later the saved entity show.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitle(this.address.getFormatted_address());
        // Ad slots share the pager with weather pages; their page only shows the ad layout
        // scrolled to top with a fixed background, and no weather is requested for them.
        if (isAd) {
            // Is Ad item
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            adsScrollView.fullScroll(ScrollView.FOCUS_UP);
            mainActivity.updateBackground("ADD_LOCATION_BACKGROUND");
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            // Get WeatherEntity and update UI
            if(this.address == null || this.address.getGeometry() == null){
                return;
            }
            // Cached weather is looked up by the address id, the same key onResponse saves under.
            WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(getActivity(), ApplicationModules.getAddressId(this.address));
            if (weatherEntity != null) {
                mainActivity.updateBackground(weatherEntity.getCurrently().getIcon());
                // Thirty minutes is 1,800,000 ms. Cached data older than that is still drawn at
                // once while a fetch starts; requestWeather itself refetches anything older than
                // fifteen minutes, so data between fifteen and thirty minutes old is shown without
                // a new request from here.
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) > 1000 * 60 * 30) {
                    requestWeather();
                }
                updateUI(weatherEntity);
            } else {
                requestWeather();
            }
        }
    }

    /**
     * Ad slots load a native ad and a banner into the ad page; weather pages load only the bottom
     * banner.
     */
    public void showAdLayout() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdLoader.loadAd(nativeHomeAd, WeatherConstants.HOME_NATIVE_AD);
            AdLoader.loadAd(adsTwo, WeatherConstants.HOME_BANNER_AD);
            adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdLoader.loadAd(adViewBottom, WeatherConstants.HOME_BANNER_AD);
        }
    }

    /**
     * Before bindViews the button is null and the call does nothing, not even storing the flag;
     * bindViews calls it again with the stored value once the button exists.
     */
    public void setRateHidden(boolean hidden) {
        if (rateButton != null) {
            this.rateHidden = hidden;
            if (hidden) {
                rateButton.setVisibility(View.GONE);
            } else {
                rateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches weather for the current address unless fresh cached data exists; any exception in
     * the body is swallowed, so a failure leaves the refresh state as it was.
     */
    private void requestWeather() {
        if (getActivity() == null) {
            return;
        }

        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }

        double longitude = address.getGeometry().getLocation().getLng();
        double latitude = address.getGeometry().getLocation().getLat();
        DebugLog.logd("\nlatitude, longitude: " + latitude + "," + longitude);

        try {
            WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(getActivity(), ApplicationModules.getAddressId(address));
            // 900,000 ms is fifteen minutes. Younger cached data is used instead of the network,
            // so a pull to refresh within fifteen minutes of the last fetch only stops the
            // spinner.
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 900000L) {
                DebugLog.logd("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // When the page already shows weather, the fresh cached copy is not redrawn; it is
                // drawn only into an empty page.
                if (this.weatherData == null) {
                    updateUI(weatherEntity);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setTitleClickable(true);
                return;
            }

            // The loading dialog is shown only when a request actually goes out; when offline the
            // page falls back to the default background and a toast instead.
            if (WeatherUtils.isNetworkAvailable(getActivity())) {
                WeatherUtils.showLoading(getActivity(), getActivity().getString(R.string.alert_loading_data));
                // The result arrives in onResponse or onError; the loading dialog shown here is
                // hidden there.
                weatherRequester.getWeatherData(latitude, longitude, 0L);
            } else {
                // Update background
                mainActivity.updateBackground("DEFAULT_BACKGROUND");

                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.network_not_found));
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    // Called by the swipe refresh widget on a manual refresh
    @Override
    public void onRefresh() {
        // The spinner is turned on before the request; requestWeather or the response callbacks
        // turn it off again, including straight away when the cache is fresh.
        swipeRefresh.setRefreshing(true);
        requestWeather();
        mainActivity.setTitleClickable(true);
    }

    /**
     * Finds every view, sets the start visibility of the detail, ad and radar areas, attaches
     * click and scroll listeners, and finally resets scroll positions and applies the stored
     * rate-button state. It must run before any method that touches these fields.
     */
    public void bindViews() {

        radarContainer = rootView.findViewById(R.id.fl_container_radar);
        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        // Tapping the location bar opens the activity's own location screen.
        clickLocationLayout.setOnClickListener(this::onLocationClick);
        nativeHomeAd = rootView.findViewById(R.id.ll_native_home_page);
        adsTwo = rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = rootView.findViewById(R.id.ll_native_adview);
        adViewBottom = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottom = rootView.findViewById(R.id.ll_native_adview_bottom);

        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);

        radarWebView = rootView.findViewById(R.id.web_radar_address);
        radarFakeImage = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = rootView.findViewById(R.id.tv_overlay_web_radar);

        currentlyDetailLayout = rootView.findViewById(R.id.ll_detail_currently);
        weatherDetailLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
        // The currently detail layout starts hidden and the weather detail layout visible;
        // updateUI later sets both from whether their texts are cut off.
        homeWeatherLayout.setVisibility(View.VISIBLE);
        currentlyDetailLayout.setVisibility(View.GONE);
        weatherDetailLayout.setVisibility(View.VISIBLE);

        currentlyDetailButton = rootView.findViewById(R.id.tv_detail_currently);
        weatherDetailButton = rootView.findViewById(R.id.tv_detail_weather_detail);

        chanceOfRainText = rootView.findViewById(R.id.tv_chance_of_rain);

        // Setup refresh layout
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScrollView = rootView.findViewById(R.id.scrollWeather);
        adsScrollView = rootView.findViewById(R.id.scroll_page_ads);
        hourTypeText = rootView.findViewById(R.id.tvHourType);

        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        windText = rootView.findViewById(R.id.tvWind);
        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);

        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);

        humidityText = rootView.findViewById(R.id.tvHumidity);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = rootView.findViewById(R.id.tv_uv_index);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseImage = rootView.findViewById(R.id.iv_moon_phases);

        dayRecycler  = rootView.findViewById(R.id.rvDay);
        hourRecycler = rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = rootView.findViewById(R.id.llMoreDay);

        // Ad containers and the radar WebView start hidden; showAdLayout and the radar callbacks
        // make them visible when there is something to show.
        nativeAdView.setVisibility(View.GONE);
        nativeAdBottom.setVisibility(View.GONE);
        adViewBottom.setVisibility(View.GONE);
        radarWebView.setVisibility(View.GONE);

        radarWebView.setBackgroundColor(Color.TRANSPARENT);

        // The radar area is removed entirely for the pro build, Android before 5.0 and low-end
        // devices, matching the conditions under which loadRadar never loads a page.
        if (AppConfig.isProVersion || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || WeatherUtils.isLowEndDevice()) {
            radarContainer.setVisibility(View.GONE);
        }

        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);
        currentlyDetailButton.setOnClickListener(this);
        weatherDetailButton.setOnClickListener(this);

        // Posts the scroll resets and calls loadRadar; at this point there is no weather data, so
        // only the radar placeholder image is shown.
        resetScrollPositions();
        weatherScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> updateSwipeEnabled());
        shareButton.setOnClickListener(v -> onShareClick(v));
        rateButton.setOnClickListener(v -> onRateClick(v));
        // Reapplies the flag read in onCreateView, which was skipped earlier because the button
        // did not exist yet.
        setRateHidden(rateHidden);
    }

    private void onLocationClick(View v) {
        mainActivity.openMyLocation();
    }

    /**
     * Pull to refresh is allowed only when the weather page is scrolled to the very top; with any
     * scroll offset the swipe layout is disabled so a downward drag scrolls the page instead of
     * refreshing.
     */
    private void updateSwipeEnabled() {
        if(weatherScrollView.getScrollY() == 0){
            swipeRefresh.setEnabled(true);
        }else{
            swipeRefresh.setEnabled(false);
        }
    }

    private void onShareClick(View v) {
        Constants.shareApp(getContext());
    }

    private void onRateClick(View v) {
        Constants.rateApp(getActivity());
    }

    /**
     * Sets the hourly chart's side margins to 16 dp in 12-hour format and 7 dp in 24-hour format,
     * so it must run before the chart is drawn, as setHourlyChart does.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getActivity(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getActivity(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getActivity(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getActivity(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    @Override
    public void onResponse(RequestType requestType, String result, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);

        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(result);

            if (weatherEntity != null) {
                // The entity is stamped with the address name and the current time, so that the
                // freshness checks in updateAddress and requestWeather measure age from this
                // fetch.
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                updateUI(weatherEntity);

                // Save to database
                if (this.address != null) {
                    // Whether the address is new is checked before saving, because after
                    // saveWeatherData the same lookup would find the entity just written.
                    boolean newAddress = ApplicationModules.getInstants().getWeatherData(getActivity(), ApplicationModules.getAddressId(address)) == null;
                    ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);

                    // Schedule notification for the current address or the first saved address
                    if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                        // The current location always starts the ongoing notification. Another
                        // address starts it only when daily notifications are also enabled and its
                        // formatted name equals that of the first saved address.
                        if (this.address.isCurrentAddress) {
                            NotificationScheduler.startOngoingNotification(context);
                        } else {

                            List<Address> addresses = ApplicationModules.getAddressList(context);
                            if (WeatherUtils.isDailyNotificationEnabled(context)) {
                                if (!WeatherUtils.isNullOrEmpty(addresses) && address.getFormatted_address().equals(addresses.get(0).getFormatted_address())) {
                                    NotificationScheduler.startOngoingNotification(context);
                                }
                            }
                        }
                    }
                    // Widgets are refreshed only the first time weather is saved for an address,
                    // not on every refresh.
                    if (newAddress) {
                        WeatherUtils.updateWidgets(getActivity());
                    }
                }
            }

            swipeRefresh.setRefreshing(false);
            mainActivity.setTitleClickable(true);
            // This retries the radar after each successful weather response, since loadRadar skips
            // the page load while weatherData is null.
            if (!radarLoaded && !pageLoading) {
                loadRadar();
            }
        }

        // The base class's handling runs last, after the page has been updated.
        super.onResponse(requestType, result, tag);
    }

    /**
     * The scrolls are posted so they run after the pending layout pass, when fullScroll has real
     * content heights to work with; nothing happens before bindViews has set the scroll view.
     */
    public void resetScrollPositions() {
        if (weatherScrollView != null) {
            weatherScrollView.post(() -> scrollWeatherToTop());
            adsScrollView.post(() -> scrollAdsToTop());
            loadRadar();
        }
    }

    private void scrollWeatherToTop() {
        weatherScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    private void scrollAdsToTop() {
        adsScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Draws a weather entity into the whole page: it stores the entity, works out the location's
     * UTC offset, fills every text and icon, rebuilds both recyclers and charts, sets the
     * background, re-attaches the scroll listener, starts the radar and then decides which detail
     * sections to show. A null entity leaves the page unchanged.
     */
    @SuppressLint("DefaultLocale")
    private void updateUI(WeatherEntity weatherEntity) {
        if (weatherEntity == null)
            return;
        DebugLog.logd("updateUI");
        weatherData = weatherEntity;

        try {
            // The entity's offset is in hours and may be fractional; "-3.5" gives -3.5 × 3,600,000
            // = -12,600,000 ms. An unparseable value keeps the previous offset.
            timeOffsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException ex) {
            // Ignored
        }

        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getActivity());
        }

        // When daylight saving is in effect now, the offset is replaced by the raw offset plus the
        // DST saving, taken from the device zone for the current location and from the entity's
        // zone otherwise. For a zone with raw offset 3,600,000 and a one-hour saving this gives
        // 7,200,000. Outside DST the parsed offset stands.
        if (address.isCurrentAddress) {
            int rawOffset = TimeZone.getDefault().getRawOffset();
            Date date = Calendar.getInstance().getTime();
            if (TimeZone.getDefault().inDaylightTime(date)) {
                int daylightOffset = rawOffset + TimeZone.getDefault().getDSTSavings();
                if (timeOffsetMs != daylightOffset) {
                    timeOffsetMs = daylightOffset;
                }
            }
        } else {
            // Java's TimeZone.getTimeZone returns GMT for an id it does not recognize, so an
            // unknown zone id has no DST and the parsed offset is kept.
            TimeZone zone = TimeZone.getTimeZone(weatherEntity.getTimezone());
            int rawOffset = zone.getRawOffset();
            Date date = Calendar.getInstance().getTime();
            if (zone.inDaylightTime(date)) {
                int daylightOffset = rawOffset + zone.getDSTSavings();
                if (timeOffsetMs != daylightOffset) {
                    timeOffsetMs = daylightOffset;
                }
            }
        }

        // Update UI
        currently = weatherEntity.getCurrently();
        timeZoneId = weatherEntity.getTimezone();
        int iconId = WeatherUtils.getWeatherIcon(currently.getIcon());
        // A summary containing "Humid" swaps the condition icon for the humidity drawable; the
        // same icon is later used for the precipitation type image too.
        if (currently.getSummary().contains("Humid")) {
            iconId = R.drawable.humidity;
        }

        dateText.setText(DateFormatter.getCurrentDate(getActivity(), timeZoneId));
        // This shows the observation time, but updateHourLabel below overwrites it with the
        // current clock time at the location.
        hourText.setText(DateFormatter.formatTime(getActivity(), currently.getTime() * 1000L, timeOffsetMs, "HH:mm"));
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getActivity()));

        hourlyData = weatherEntity.getHourly().getData();
        dailyData  = weatherEntity.getDaily().getData();
        today      = dailyData.get(0);

        if (!is12HourFormat()) {
            sunriseText.setText(DateFormatter.formatTime(getActivity(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMs, "HH:mm"));
            sunsetText.setText(DateFormatter.formatTime(getActivity(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMs, "HH:mm"));
        } else {
            // In 12-hour format dots are stripped from the am/pm marker, so a formatted "06:12
            // a.m." becomes "06:12 am".
            sunriseText.setText(DateFormatter.formatTime(getActivity(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMs, "hh:mm a").replaceAll("\\.", ""));
            sunsetText.setText(DateFormatter.formatTime(getActivity(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMs, "hh:mm a").replaceAll("\\.", ""));
        }

        updateHourLabel();

        // Temperatures arrive in Fahrenheit and are converted only for display. In Celsius, a
        // current value that rounds to 1 through 9 gets a leading zero: if the conversion gives
        // 5.2 the text is "05", while 0, 10 and negative values are shown as they are. Min and max
        // never get the zero.
        if (isFahrenheit()) {
            temperatureText.setText(String.format("%d", Math.round(currently.getTemperature())));
            minTempText.setText(String.format("%d", Math.round(today.getTemperatureMin())));
            maxTempText.setText(String.format("%d", Math.round(today.getTemperatureMax())));
            temperatureTypeText.setText("F");
        } else if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
            temperatureText.setText(String.format("0%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            minTempText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            maxTempText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
            temperatureTypeText.setText("C");
        } else {
            temperatureText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            minTempText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            maxTempText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
            temperatureTypeText.setText("C");
        }

        weatherIcon.setImageResource(iconId);
        // Cloud cover and humidity are fractions; 0.37 is shown as "37%".
        cloudCoverText.setText(String.format("%d%%", Math.round(currently.getCloudCover() * 100.0)));
        humidityText.setText(String.format("%d%%", Math.round(currently.getHumidity() * 100.0)));
        moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), getActivity()));
        moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
        // The UV number is truncated, not rounded, so 5.8 shows as "5" followed by the level name
        // computed from the full value.
        int index = (int) currently.getUvIndex();
        String uvText = WeatherUtils.getUvIndexLevel(getActivity(), currently.getUvIndex());
        uvIndexText.setText(index + " (" + uvText + ")");

        // Display chance of rain
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(WeatherUtils.getPrecipTypeName(getActivity(), currently.getPrecipType())).append(")");
        try {
            // The probability is a string fraction; "0.4" gives 40, a null value counts as "0",
            // and an unparseable one appends " 0". The cast truncates instead of rounding.
            sb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
        } catch (NumberFormatException ex) {
            sb.append(" 0");
        }
        sb.append("%");
        chanceOfRainText.setText(sb.toString().trim());
        // The same "(type) NN%" text goes into two views, but updateWindSpeed just below replaces
        // the second with the wind speed text.
        rainProbabilityText.setText(sb.toString().trim());

        // This pattern prints up to six decimals and drops trailing zeros, so 0.0400 becomes
        // "0.04" and 0 becomes "0".
        DecimalFormat format = new DecimalFormat("#0.######");
        if (isFahrenheit()) {
            dewPointText.setText(String.format("%d", Math.round(currently.getDewPoint())));
            feelsLikeText.setText(String.format("%d", Math.round(currently.getApparentTemperature())));
        } else {
            dewPointText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            feelsLikeText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
        }
        // Wind speed goes into rainProbabilityText while windText gets the compass direction.
        updateWindSpeed();
        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getActivity()));
        // The precipitation unit setting defaults to millimetres; intensity arrives in inches and
        // is converted only for the millimetre display.
        if (SharedPreference.getString(getActivity(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(format.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getActivity().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(String.format("%s %s", format.format(currently.getPrecipIntensity()), getActivity().getString(R.string.unit_in)));
        }

        pressureText.setText(WeatherUtils.formatPressure(getActivity(), currently.getPressure()));

        // Both recyclers are rebuilt on each call; the hourly one also trims the hourly list and
        // builds the line chart, and the daily one builds the bar chart.
        setupHourlyRecycler();
        setupDailyRecycler();

        precipTypeIcon.setImageResource(iconId);

        // Set background
        mainActivity.updateBackground(currently.getIcon());

        // The one scroll listener is taken off before it is added, so refreshes do not stack it.
        weatherScrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        weatherScrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        // Starts the radar if it has not loaded, now that weatherData is set.
        loadRadar();
        // Posted so the text views have been laid out with their new text before the ellipsis
        // check runs.
        summaryText.post(() -> updateCurrentlyVisibility());
        showWeatherDetailDelayed();
    }

    /**
     * Enables pull to refresh only at the top of the weather page; it is the body of the
     * scrollListener field that updateUI attaches.
     */
    private void updateSwipeEnabledFromWeather() {
        if(weatherScrollView.getScrollY() == 0){
            swipeRefresh.setEnabled(true);
        }else{
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * The currently detail button is shown only if the summary, wind or rain text is cut off; when
     * all three fit it is hidden.
     */
    private void updateCurrentlyVisibility() {
        if(!WeatherUtils.isEllipsized(summaryText) && !WeatherUtils.isEllipsized(windText) && !WeatherUtils.isEllipsized(rainProbabilityText)){
            currentlyDetailLayout.setVisibility(View.GONE);
        }else {
            currentlyDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The section is hidden first and the ellipsis check is posted, so it runs after layout and
     * sees the texts measured without the section's earlier state.
     */
    private void showWeatherDetailDelayed() {
        weatherDetailLayout.setVisibility(View.GONE);
        new Handler().post(() -> showWeatherDetailIfNeeded());
    }

    /**
     * Any one of these eleven texts being cut off makes the weather detail section visible; if
     * none is, it stays hidden.
     */
    private void showWeatherDetailIfNeeded() {
        if (WeatherUtils.isEllipsized(humidityText)
                || WeatherUtils.isEllipsized(chanceOfRainText)
                || WeatherUtils.isEllipsized(moonPhaseText)
                || WeatherUtils.isEllipsized(precipitationText)
                || WeatherUtils.isEllipsized(feelsLikeText)
                || WeatherUtils.isEllipsized(sunriseText)
                || WeatherUtils.isEllipsized(dewPointText)
                || WeatherUtils.isEllipsized(cloudCoverText)
                || WeatherUtils.isEllipsized(uvIndexText)
                || WeatherUtils.isEllipsized(pressureText)
                || WeatherUtils.isEllipsized(sunsetText)) {
            weatherDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing before currently exists; otherwise it writes the wind speed in the current wind
     * unit, which is also how onWindUnitChanged refreshes it.
     */
    private void updateWindSpeed() {
        if (currently == null) return;
        rainProbabilityText.setText(WeatherUtils.getWindSpeedText(getActivity(), currently.getWindSpeed()));
    }

    /**
     * Shows the radar placeholder and, when possible, schedules the radar page: it needs network
     * and weather data, and nothing is posted while a page is loaded or loading. A loaded page is
     * made visible and resumed again, as after onResume; one still loading is kept hidden.
     */
    public void loadRadar() {
        if (WeatherUtils.isLowEndDevice()) return;
        // The radar is used only outside the pro build, on weather pages rather than ad slots, on
        // devices that are not low-end and on Android 5.0 or later; otherwise the method does
        // nothing.
        boolean isFree = !AppConfig.isProVersion && !address.isAdView() && !WeatherUtils.isLowEndDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (isFree) {
            if (radarFakeImage != null) {
                radarFakeImage.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);

                WeatherUtils.loadImage(getActivity(), R.drawable.bg_radar_default, radarFakeImage);
            }

            if (!radarLoaded && !pageLoading) {
                if (!UtilsLib.isNetworkConnect(getActivity()) || weatherData == null) {
                    radarProgress.setVisibility(View.GONE);
                } else {
                    // The page load is delayed by two seconds; if the fragment is paused before
                    // then, loadRadarWebPage returns at once.
                    new Handler().postDelayed(() -> loadRadarWebPage(), 2000);
                }
            } else {
                if (radarLoaded) {
                    radarWebView.setVisibility(View.VISIBLE);
                    radarWebView.onResume();
                } else {
                    radarWebView.setVisibility(View.GONE);
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadRadarWebPage() {
        try {
            if (paused) return;

            double latitude = Double.parseDouble(weatherData.getLatitude());
            double longitude = Double.parseDouble(weatherData.getLongitude());

            // The radar page needs JavaScript, and RadarOverlays later injects its overlay into
            // the page.
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.getSettings().setAppCacheEnabled(true);
            // The metric query from RadarOverlays carries the user's units for the default
            // overlay; the clients below are set after loadUrl but before the load begins to
            // report back.
            radarWebView.loadUrl("https://www.windy.com/?lat=" + latitude + "&lng=" + longitude + RadarOverlays.getMetricQuery(getActivity(), RadarOverlays.DEFAULT_OVERLAY));
            // A JavaScript timeout is treated like a load error: the radar is hidden and the flags
            // are cleared.
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsTimeout() {
                    onRadarError();
                    return super.onJsTimeout();
                }
            });
            radarWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.VISIBLE);
                    }
                    pageLoading = true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    radarLoaded = true;
                    pageLoading = false;
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.GONE);
                    }
                    if (radarWebView != null) {
                        radarWebView.setVisibility(View.VISIBLE);
                    }
                    // When the network is gone at finish time the WebView stays hidden, but
                    // radarLoaded is still true, so loadRadar will later show and resume it.
                    if (!UtilsLib.isNetworkConnect(getActivity())) {
                        if (radarWebView != null) {
                            radarWebView.setVisibility(View.GONE);
                        }
                    }
                    new Handler().postDelayed(() -> applyOverlayAndRetry(), 2500);
                }

                private void applyOverlayAndRetry() {
                    RadarOverlays.applyOverlay(context, radarWebView, RadarOverlays.DEFAULT_OVERLAY);
                    new Handler().postDelayed(() -> applyOverlayOnce(), 1000);
                }

                private void applyOverlayOnce() {
                    RadarOverlays.applyOverlay(context, radarWebView, RadarOverlays.DEFAULT_OVERLAY);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    onRadarError();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    onRadarError();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            radarWebView.onResume();
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Hides the radar and progress bar and clears both flags; the placeholder image stays as
     * loadRadar left it.
     */
    private void onRadarError() {
        try {
            DebugLog.loge("");
            radarWebView.setVisibility(View.GONE);
            radarProgress.setVisibility(View.GONE);
            pageLoading = false;
            radarLoaded = false;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Stops and pauses the radar WebView without destroying it, so onResume can load it again.
     */
    private void releaseRadar() {
        try {
            DebugLog.loge("\naddress: " + address.getFormatted_address());
            // The flags are reset and the WebView is paused, so the next loadRadar starts a fresh
            // load on it; onDestroyView destroys it.
            radarLoaded = false;
            pageLoading = false;
            if (radarWebView != null) {
                radarWebView.stopLoading();
                radarWebView.onPause();
            }
            if (radarProgress != null) {
                radarProgress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the handler on first use and removes any pending radarRefreshTask from it.
     */
    private void cancelRadarTimer() {
        if(handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(radarRefreshTask);
    }

    /**
     * When it runs, shows the placeholder and, for a load that started but never finished, clears
     * the loading flag and destroys the WebView through clearWebView.
     */
    private Runnable radarRefreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                radarFakeImage.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
                if (!radarLoaded && pageLoading && radarWebView != null) {
                    pageLoading = false;
                    clearWebView(radarWebView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!WeatherUtils.isLowEndDevice()) {
            clearWebView(radarWebView);
        }
    }

    /**
     * Stops and empties the WebView, clears its history and its cache including disk files, and
     * destroys it last, since no call may be made on a destroyed WebView. A destroyed WebView
     * cannot be loaded again.
     */
    private void clearWebView(WebView webView) {
        if (webView != null) {
            webView.loadUrl("");
            webView.stopLoading();
            webView.setTag(null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    /**
     * Builds one bar item per day from the rounded high and low, in the current unit, then gives
     * every item the same range so the bars are drawn on a common scale. Nothing is built when
     * there is no daily data.
     */
    public void buildDailyChart() {
        if(weatherData == null || weatherData.getDaily() == null
                || weatherData.getDaily().getData().isEmpty())
            return;

        ArrayList<BarChartItem> barChartItems = new ArrayList<>();

        int max = 0;
        int index = 0;
        int min = 0;
        int progressMax = 0;
        for (DataDay day : weatherData.getDaily().getData()) {
            double tempMax = day.getTemperatureMax();
            double tempMin = day.getTemperatureMin();
            if (!isFahrenheit()) {
                tempMax = WeatherUtils.fahrenheitToCelsius(tempMax);
                tempMin = WeatherUtils.fahrenheitToCelsius(tempMin);
            }
            double tempMaxProcessed = Math.round(tempMax);
            double tempMinProcessed = Math.round(tempMin);
            // The range tracks daily highs only: both min and max start at the first day's high,
            // so min ends as the lowest daily high, not the lowest low.
            if(index == 0){
                max = (int) tempMaxProcessed;
                min = (int) tempMaxProcessed;
            }

            int subtraction = (int) Math.abs(tempMaxProcessed - tempMinProcessed);
            if(progressMax < subtraction) {
                progressMax = subtraction;
            }

            if(max < tempMaxProcessed) {
                max = (int) tempMaxProcessed;
            }

            if(min > tempMaxProcessed) {
                min = (int) tempMaxProcessed;
            }

            barChartItems.add(new BarChartItem(subtraction, (int) tempMinProcessed, (int) tempMaxProcessed));
            index++;
        }

        // Two is added to the span between the lowest and highest daily high; highs of 20, 25 and
        // 18 give max 25, min 18 and a total of 9.
        int totalMax = Math.abs(max - min) + 2;

        // Each item's own progressMax is replaced by this shared total, along with the shared min
        // and max.
        for (int i = 0; i < barChartItems.size(); i++) {
            barChartItems.get(i).progressMax = totalMax;
            barChartItems.get(i).min = min;
            barChartItems.get(i).max = max;
        }
        setupDailyAdapter(barChartItems);
    }

    /**
     * Replaces the daily chart's adapter with one for the given items in a horizontal list.
     */
    public void setupDailyAdapter(ArrayList<BarChartItem> chartItems) {
        DailyBarAdapter dailyAdapter = new DailyBarAdapter(getActivity(), chartItems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        dailyChartRecycler.setLayoutManager(linearLayoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(dailyAdapter);

        // On Android 7.0 and later the list is made at least 56 dp wide per day, using the size of
        // dailyData rather than of chartItems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getActivity(), 56));
        }
    }

    /**
     * The temperature list is built on an IO thread and delivered on the main thread, where the
     * chart views may be touched.
     */
    public void subscribeHourlyChart() {
        createTemperatureObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver());
    }

    /**
     * Sets the Y axis from two above the warmest hour to five below the coldest; hours from 12 to
     * 20 give an axis from 7 to 22. An empty list leaves the axis as it was.
     */
    private void setYAxisRange(ArrayList<Integer> temperatures, YAxis yAxis) {
        // Sort the temperatures to find the min and max values
        List<Integer> validTemperatures = new ArrayList<>(temperatures);
        Collections.sort(validTemperatures);

        if (!validTemperatures.isEmpty()) {
            float maxTemperature = validTemperatures.get(validTemperatures.size() - 1) + 2;
            float minTemperature = validTemperatures.get(0) - 5;

            // Set custom minimum and maximum for the Y-axis based on temperature values
            yAxis.setAxisMaximum(maxTemperature);
            yAxis.setAxisMinimum(minTemperature);
        }
    }

    /**
     * Configures the hourly chart as a static line with no touch, zoom, legend or axes, and draws
     * the given temperatures. An empty list or a missing chart leaves the chart as it was.
     */
    public void setHourlyChart(ArrayList<Integer> hourly) {
        if(hourlyChart == null || hourly.isEmpty()) return;

        // Margins depend on the hour format and are set before each draw, so a format change also
        // moves the chart.
        updateChartMargins();

        // no description text
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately
        hourlyChart.setPinchZoom(false);
        // enable/disable all touches
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        setChartData(hourly);

        Legend l = hourlyChart.getLegend();
        l.setEnabled(false);
        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setLabelCount(0);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Plots one point per hour at x equal to its index, after fitting the left axis to the values.
     */
    public void setChartData(ArrayList<Integer> hourly) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        // Set custom range (min and max) for the Y-axis
        setYAxisRange(hourly, leftAxis);

        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setEnabled(false);

        hourlyChart.getAxisRight().setEnabled(false);

        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < hourly.size(); i++) {
            float val = hourly.get(i);
            values.add(new Entry(i, val, null));
        }

        // An existing data set only gets new values, so its styling is set once and kept; the
        // chart must be notified of the change before it is redrawn.
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            // create a dataset
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setDrawValues(false);
            set1.setDrawCircles(true);
            set1.setColor(Color.parseColor("#e6424d"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(12f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new ChartMarkerView(getActivity()));
            set1.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fade_white));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            // set data
            hourlyChart.setData(data);
        }

        hourlyChart.invalidate();
    }

    public Observable<ArrayList<Integer>> createTemperatureObservable() {
        return Observable.create(this::emitHourlyTemperatures);
    }

    /**
     * Rounds each hour's temperature, converting to Celsius first when that unit is set, and emits
     * the list once. It reads hourlyData as trimmed by trimHourlyData, and emits an empty list
     * when there is no weather yet, which setHourlyChart ignores.
     */
    private void emitHourlyTemperatures(ObservableEmitter<ArrayList<Integer>> emitter) throws Exception {
        ArrayList<Integer> hourly = new ArrayList<>();

        if(weatherData != null && !hourlyData.isEmpty()) {
            for (DataHour dataHour : hourlyData) {
                int value = (int) Math.round(dataHour.getTemperature());

                if (!isFahrenheit()) {
                    value = (int) Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()));
                }
                hourly.add(value);
            }
        }

        // A disposed emitter gets nothing, so neither onNext nor onComplete is delivered.
        if (!emitter.isDisposed()) {
            emitter.onNext(hourly);
            emitter.onComplete();
        }
    }

    /**
     * Only onNext acts: it draws the delivered temperatures on the main thread through
     * setHourlyChart.
     */
    public Observer<ArrayList<Integer>> createObserver() {
        return new Observer<ArrayList<Integer>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ArrayList<Integer> value) {
                onHourlyTemperatures(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            public void onHourlyTemperatures(ArrayList<Integer> hourly) {
                setHourlyChart(hourly);
            }
        };
    }

    /**
     * Shortens hourlyData until the list would be less than 10,000 pixels wide, cells being 50 dp
     * in 24-hour format and hourWidthDp in 12-hour format. More than 38 hours are cut to hours 1
     * to 36, fewer to the first 24, and the method calls itself to check again.
     */
    private void trimHourlyData(){
        int hourSizeDp = 50;
        if(is12HourFormat()) {
            hourSizeDp = hourWidthDp;
        }
        // As a worked case, if 65 dp converts to 260 px, 48 hours give 12,480 px; the list is cut
        // to 36 hours, 9,360 px, and the next pass stops.
        int hourWidth = UtilsLib.convertDPtoPixel(getActivity(), hourSizeDp) * hourlyData.size();
        if(hourWidth >= 10000){
            List<DataHour> list = new ArrayList<>();
            if (hourlyData.size() > 38) {
                list.addAll(hourlyData.subList(1, 37));
            }else {
                list.addAll(hourlyData.subList(0, 24));
            }
            hourlyData = new ArrayList<>(list);
            // Each pass leaves at most 36 hours, so the recursion ends as soon as that many cells
            // fit.
            trimHourlyData();
        }
    }

    /**
     * Rebuilds the hourly list from the trimmed data and then the hourly chart; an exception
     * anywhere, including while trimming, is logged and leaves the rest undone.
     */
    public void setupHourlyRecycler() {
        try {
            trimHourlyData();
            hourlyAdapter = new HourlyAdapter(getActivity(),
                    hourlyData, timeOffsetMs, isFahrenheit(), is12HourFormat(),
                    this, this);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(linearLayoutManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The minimum width uses the same cell width as trimHourlyData, so the list and
                // its trimming agree.
                int hourWidth = is12HourFormat() ? hourlyData.size() * UtilsLib.convertDPtoPixel(getActivity(), hourWidthDp) : hourlyData.size() * UtilsLib.convertDPtoPixel(getActivity(), 50);
                hourRecycler.setMinimumWidth(hourWidth);
            }

            // build value for Hourly Chart
            subscribeHourlyChart();
        } catch (Exception e){
            DebugLog.loge(e);
        }
    }

    public void setupDailyRecycler() {
        try {
            dailyAdapter = new DailyForecastAdapter(getActivity(),
                    dailyData, timeZoneId, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

            dayRecycler.setLayoutManager(linearLayoutManager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);

            // The daily bar chart is rebuilt along with the list, so both show the same days in
            // the same unit.
            buildDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getActivity(), 56));
            }
        } catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            feelsLikeText.setText((Math.round(currently.getApparentTemperature())) + "");
            temperatureText.setText((Math.round(currently.getTemperature())) + "");
            minTempText.setText((Math.round(today.getTemperatureMin())) + "");
            maxTempText.setText((Math.round(today.getTemperatureMax())) + "");
            temperatureTypeText.setText("F");
            dewPointText.setText((Math.round(currently.getDewPoint())) + "");
        } else {
            dewPointText.setText((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))) + "");
            feelsLikeText.setText((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))) + "");
            minTempText.setText((Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))) + "");
            maxTempText.setText((Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))) + "");
            temperatureTypeText.setText("C");
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "");
            }
        }
        setupHourlyRecycler();
        setupDailyRecycler();
        if (radarWebView != null && radarLoaded) {
            RadarOverlays.applyMetric(context, radarWebView, RadarOverlays.OverlayType.TEMPERATURE.toString());
        }
    }

    @Override
    public void onWindUnitChanged() {
        super.onWindUnitChanged();
        updateWindSpeed();
        if (radarWebView != null && radarLoaded) {
            RadarOverlays.applyMetric(context, radarWebView, RadarOverlays.OverlayType.WIND.toString());
        }
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Pages without weather yet have nothing to redraw. Unlike updateUI, these labels keep any
        // dots in the am/pm marker.
        if (weatherData != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateFormatter.formatTime(getActivity(), weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMs, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(getActivity(), weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMs, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(getActivity(), weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffsetMs, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(getActivity(), weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffsetMs, "hh:mm a"));
            }
            updateHourLabel();
            setupHourlyRecycler();
        }
    }

    @Override
    public void onTimezoneChanged() {
        super.onTimezoneChanged();
        dateText.setText(DateFormatter.getCurrentDate(getActivity(), timeZoneId));
    }

    @Override
    public void onPrecipUnitChanged() {
        super.onPrecipUnitChanged();
        String precipUnit = SharedPreference.getString(getActivity(), "PRECIPITATION_UNIT", Precipitation.mm.toString());
        DecimalFormat format = new DecimalFormat("#0.######");

        if (precipUnit.equals(Precipitation.mm.toString())) {
            precipitationText.setText(format.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getActivity().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(String.format("%s %s", format.format(currently.getPrecipIntensity()), getActivity().getString(R.string.unit_in)));
        }
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        pressureText.setText(WeatherUtils.formatPressure(getActivity(), currently.getPressure()));
    }

    @Override
    public void onError(RequestType requestType, int status, String error) {
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            mainActivity.setTitleClickable(true);

            // Status -101 keeps the current background; any other status switches to the default
            // one.
            if (status != -101) {
                mainActivity.updateBackground("DEFAULT_BACKGROUND");
            }
            swipeRefresh.setRefreshing(false);

            // A toast is shown only when there is an error message; an empty one shows nothing.
            if (!error.isEmpty()) {
                showToast(error);
            }
        }
        super.onError(requestType, status, error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.updateBackground("DEFAULT_BACKGROUND");
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_radar_address:
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.openRadar();
                }
                break;
            case R.id.llMoreHour:
                // The hourly screen receives hourlyData as trimmed by trimHourlyData, so it may
                // show fewer hours than were fetched.
                if(hourlyData.size() != 0) {
                    mainActivity.forecastFragment = new HourlyListFragment();
                    Bundle bundleForecast = new Bundle();
                    bundleForecast.putSerializable("KEY_HOURLY", hourlyData);
                    bundleForecast.putSerializable("KEY_DAY", dailyData);
                    bundleForecast.putString("KEY_TIMEZONE", timeZoneId);
                    bundleForecast.putInt("KEY_OFFSET", timeOffsetMs);
                    bundleForecast.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.forecastFragment.setArguments(bundleForecast);

                    // The navigation drawer is locked closed before the detail screen is shown.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.forecastFragment, true);
                }
                break;
            case R.id.llMoreDay:
                if(dailyData.size() != 0) {
                    mainActivity.weatherFragment = new DailyWeatherFragment();
                    Bundle bundleWeather = new Bundle();
                    bundleWeather.putSerializable("KEY_DAY", dailyData);
                    bundleWeather.putString("KEY_TIMEZONE", timeZoneId);
                    bundleWeather.putInt("KEY_OFFSET", timeOffsetMs);
                    bundleWeather.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.weatherFragment.setArguments(bundleWeather);

                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.weatherFragment, true);
                }
                break;
            case R.id.tv_detail_currently: {
                if(detailDialog == null) {
                    detailDialog = new WeatherDetailDialog();
                }
                // One dialog helper is created on first use and reused for both detail views.
                detailDialog.showCurrentlyDialog(getActivity(), currently, timeOffsetMs, timeZoneId, today);
            }
            break;
            case R.id.tv_detail_weather_detail: {
                if(detailDialog == null) {
                    detailDialog = new WeatherDetailDialog();
                }
                detailDialog.showDetailDialog(getActivity(), weatherData, currently, timeOffsetMs);
            }
            break;
            case R.id.tv_overlay_web_radar:
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.openRadar();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The paused flag is cleared before loadRadar, so the page load it may post is not
        // skipped.
        paused = false;
        if (radarWebView != null) {
            loadRadar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting paused makes any radar load still waiting on its delay return without loading.
        paused = true;
        if (!WeatherUtils.isLowEndDevice()) {
            cancelRadarTimer();
            // The WebView is stopped on every pause, and resume reloads it.
            releaseRadar();
        }
    }

    @Override
    public void onViewClicked(View view, boolean isHourly) {
        switch (view.getId()){
            case R.id.ll_day: {
                mainActivity.weatherFragment = new DailyWeatherFragment();
                Bundle bundleWeather = new Bundle();
                bundleWeather.putSerializable("KEY_DAY", dailyData);
                bundleWeather.putString("KEY_TIMEZONE", timeZoneId);
                bundleWeather.putInt("KEY_OFFSET", timeOffsetMs);
                bundleWeather.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.weatherFragment.setArguments(bundleWeather);

                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.weatherFragment, true);
            }
            break;
            case R.id.ll_hour: {
                mainActivity.forecastFragment = new HourlyListFragment();
                Bundle bundleForecast = new Bundle();
                bundleForecast.putSerializable("KEY_HOURLY", hourlyData);
                bundleForecast.putSerializable("KEY_DAY", dailyData);
                bundleForecast.putString("KEY_TIMEZONE", timeZoneId);
                bundleForecast.putInt("KEY_OFFSET", timeOffsetMs);
                bundleForecast.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.forecastFragment.setArguments(bundleForecast);

                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.forecastFragment, true);
            }
            break;
        }
    }

    @Override
    public void onItemToggled(View view, int position, boolean open) {
        if (view.getId() == R.id.tv_day_of_week) {
            try {
                if (weatherData != null) {
                    String addressName = address.getFormatted_address();
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();

                    // Get date time
                    long time = weatherData.getDaily().getData().get(position).getTime();
                    mainActivity.detailFragment = HourlyWeatherFragment.newInstance(addressName, timeZoneId, latitude, longitude, time);
                    mainActivity.detailFragment.setDayData(weatherData.getDaily().getData().get(position));
                    mainActivity.detailFragment.setCurrentAddress(address.isCurrentAddress);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.detailFragment, true);
                }
            } catch (Exception e){
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void updateHourLabel() {
        try {
            if (!is12HourFormat()) {
                hourText.setText(DateFormatter.formatTime(timeOffsetMs, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateFormatter.formatTime(timeOffsetMs, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatTime(timeOffsetMs, "a"));
            }
        } catch (Exception e){
            DebugLog.loge(e);
        }
    }
}
