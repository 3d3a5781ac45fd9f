/*
 * Loads and shows the hourly forecast for one location and one point in time, either from a local
 * cache or through a network request. newInstance packs the address, time zone, coordinates and
 * time into the arguments, and onCreate reads them back, creating the WeatherRequester only when
 * address_name is present. Only in that case does onCreateView inflate the list and start
 * loadHourlyData; otherwise it falls back to the base view. A cache hit goes straight to
 * showWeather. A miss with a network connection sends a request whose result comes back through
 * onResponse, which shows the data and then saves it. The loading flag decides when the
 * empty-state banner may load.
 */
package com.weather.live.today.channel.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.adapters.WeatherListAdapter;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherRequester;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.weather.WeatherConstants;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends BaseFragment {

    /**
     * Created in onCreate only when the arguments carry address_name. This matches the
     * onCreateView path that calls loadHourlyData.
     */
    private WeatherRequester weatherRequester;
    private ArrayList<Object> hourlyList = new ArrayList<>();
    private WeatherListAdapter adapter;
    private Toolbar toolbar;
    private String addressName;
    private String timeZone;
    private TextView addressView;
    private TextView timeView;
    private ListView listView;
    private View rootView;
    /**
     * Time-zone offset in milliseconds. It stays 0 until showWeather derives it from the response,
     * so the first title uses offset 0.
     */
    private int offset = 0;
    private double latitude;
    private double longitude;
    /**
     * Seconds since the epoch; it is multiplied by 1000 before formatting and passed as-is to the
     * cache and the requester.
     */
    private long time;
    private View progressBar;
    /**
     * Optional, set through setDayData. It only supplies the moon phase, and only if set before
     * showWeather runs.
     */
    private DataDay dayData;
    private LinearLayout bottomBanner, emptyBanner;
    private ImageView darkBackground;
    /**
     * When true, the cache is read and written under the fixed CURRENT_ADDRESS key instead of
     * addressName.
     */
    private boolean useCurrentAddress = false;
    /**
     * True until cached data, a response or showWeather arrives. onError leaves it true, so the
     * empty-state banner is not loaded after a failed request.
     */
    private boolean loading = true;

    /**
     * Must be called before the view is created, because loadHourlyData picks the cache key from
     * this flag right after inflation.
     */
    public void setCurrentAddress(boolean currentAddress) {
        useCurrentAddress = currentAddress;
    }

    public void setDayData(DataDay dataDay) {
        dayData = dataDay;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so state is passed
     * through the arguments Bundle instead.
     */
    public HourlyWeatherFragment() {

    }

    /**
     * The argument keys written here must match the ones onCreate reads back.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone",  timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time",time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A Bundle without address_name leaves addressName and weatherRequester null, which makes
        // onCreateView skip the hourly layout entirely.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");
            weatherRequester = new WeatherRequester(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadHourlyData();
            return rootView;
        }
        // With no address, nothing is loaded and the base class provides the view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        emptyStateHelper = new EmptyStateHelper(listView);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        emptyBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        // loading is still true at this point, so only the bottom banner loads and the empty
        // banner is left alone.
        updateBottomBanner();
        
        // The spinner stays visible until a cache hit, a missing network, a response or an error
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText(addressName);
        // offset is still 0 here. showWeather rewrites this title once the real offset is known.
        timeView.setText(getActivity().getString(R.string.title_hourly_weather) + " "
                + DateFormatter.formatDate(context, time * 1000, offset));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getActivity(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void loadHourlyData() {
        // The current location is cached under a fixed key instead of its address
        String address = (!useCurrentAddress) ? addressName : "CURRENT_ADDRESS";
        // Lookup is keyed by the requested time and the address key chosen above.
        WeatherEntity data = ApplicationModules.getInstants().getHourlyWeatherData(getActivity(), time, address);
        if (data != null) {
            loading = false;
            progressBar.setVisibility(View.GONE);
            showWeather(data);
        } else {
            // With no cache and no network, the list is left without an adapter and loading stays
            // true.
            if (!UtilsLib.isNetworkConnect(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The result comes back asynchronously through onResponse or onError.
                weatherRequester.fetchHourlyWeather(latitude, longitude, time);
            }
        }
    }

    public void updateBottomBanner() {
        AdLoader.loadAd(bottomBanner, WeatherConstants.DETAIL_BANNER_AD);
        // The empty-state banner is only loaded once loading has finished and no rows were found.
        if (!loading && hourlyList.isEmpty()) {
            AdLoader.loadAd(emptyBanner, WeatherConstants.DETAIL_BANNER_AD);
        }
    }

    /**
     * A null list returns before clear(), so any previous rows are kept.
     */
    private void setHourlyList(List<DataHour> hourlyList) {
        if (hourlyList == null) {
            return;
        }
        this.hourlyList.clear();
        this.hourlyList.addAll(hourlyList);
    }

    /**
     * Also called directly for cache hits, so it clears loading itself instead of relying on
     * onResponse.
     */
    public void showWeather(WeatherEntity weatherData) {
        loading = false;
        if (weatherData != null) {
            try {
                // Offset is given in hours; convert to milliseconds
                offset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
            timeView.setText(getActivity().getString(R.string.title_hourly_weather) + " "
                    + DateFormatter.formatDate(getContext(), time * 1000, offset));

            // getHourly() is dereferenced without a check, so every entity shown here must carry
            // an hourly block.
            setHourlyList(weatherData.getHourly().getData());
            timeZone = weatherData.getTimezone();
            // No daily list is passed here; the moon phase comes from dayData instead, when it was
            // set.
            adapter = new WeatherListAdapter(getContext(), hourlyList, null,
                    weatherData.getTimezone(), offset, WeatherConstants.HOURLY, isFahrenheit(), is12HourFormat());
            if (dayData != null) {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (hourlyList.size() == 0) {
                listView.setVisibility(View.GONE);
                emptyStateHelper.showEmptyState(R.drawable.bg_search_location);
                // Calling this again now that loading is false lets the empty-state banner load.
                updateBottomBanner();
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResponse(RequestType type, String data, String requestTime) {
        // The spinner and loading flag are cleared for every request type, but only hourly
        // responses are parsed.
        super.onResponse(type, data, requestTime);
        progressBar.setVisibility(View.GONE);
        loading = false;
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(data);
            if (weatherEntity != null) {
                try {
                    // A response without current conditions is neither shown nor cached.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        String address = (!useCurrentAddress) ? addressName : "CURRENT_ADDRESS";
                        // Saved under the response's requestTime and the same address key
                        // loadHourlyData uses for lookup. Because saving comes after showWeather,
                        // an exception while showing skips the save; it is only logged.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getActivity(), requestTime, address, weatherEntity);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType type, int code, String msg) {
        // Only the spinner is hidden; the list keeps no adapter and loading stays true.
        super.onError(type, code, msg);
        progressBar.setVisibility(View.GONE);
    }
}
