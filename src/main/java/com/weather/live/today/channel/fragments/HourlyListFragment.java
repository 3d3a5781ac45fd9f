/*
 * Shows hourly forecast rows handed in through the fragment arguments, together with the daily
 * list whose first entry supplies the moon phase. onCreateView inflates the hourly layout and
 * calls initViews. initViews binds the views and toolbar, copies the hourly data into the
 * adapter's list, builds a HOURLY adapter from both lists and then picks between the list and an
 * empty state. The temperature, wind and time-format callbacks each rebuild the adapter from the
 * same stored lists and settings, and each one sets the moon phase again.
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

import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.adapters.WeatherListAdapter;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.weather.WeatherConstants;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.DataHour;

import java.util.ArrayList;

public class HourlyListFragment extends BaseFragment {

    /**
     * Object-typed copy of hourlyData; this is the list given to the adapter as its hourly rows.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    /**
     * Passed to the adapter as its second list. Its first element is cast to DataDay to read the
     * moon phase, so it must be non-empty and start with a DataDay.
     */
    private ArrayList<Object> dayData = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private WeatherListAdapter adapter;
    private Toolbar toolbar;
    private String timeZone;
    private String addressName;
    private TextView addressView, timeView;
    private ListView listView;
    private View rootView;
    private int offset = 0;
    private LinearLayout bottomBanner;
    private ImageView darkBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Bumped on every view creation; nothing in this fragment decrements it.
        WeatherConstants.instanceCount++;
        initViews();
        return rootView;
    }

    /**
     * If KEY_HOURLY is missing, hourlyItems stays empty and initViews falls through to the empty
     * state.
     */
    private void copyHourly() {
        if (hourlyData == null) {
            return;
        }
        hourlyItems.clear();
        hourlyItems.addAll(hourlyData);
    }

    /**
     * copyHourly has to run before the adapter is constructed, and the empty check reads
     * hourlyItems after that copy.
     */
    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        emptyStateHelper = new EmptyStateHelper(listView);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        updateBottomBanner();

        Bundle bundle = getArguments();
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        // Unchecked cast of the serialized day list. Elements are expected to be DataDay, as the
        // moon-phase lookup below shows.
        dayData = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        copyHourly();

        timeZone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        timeView.setText(getActivity().getString(R.string.title_hourly_weather));

        adapter = new WeatherListAdapter(getContext(), hourlyItems, dayData, timeZone, offset, WeatherConstants.HOURLY,
                isFahrenheit(), is12HourFormat());
        // dayData.get(0) throws on an empty list, so the caller must always supply at least one
        // day.
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Only the hourly rows decide the empty state; a non-empty day list does not keep the
        // ListView visible.
        if (hourlyItems.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyStateHelper.showEmptyState(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        updateDarkBackground();
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getActivity(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void updateBottomBanner() {
        AdLoader.loadAd(bottomBanner, WeatherConstants.DETAIL_BANNER_AD);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A new adapter picks up the changed unit flag. It also needs the moon phase again,
        // because the earlier setMoonPhase call went to the replaced instance.
        adapter = new WeatherListAdapter(getContext(),
                hourlyItems, dayData, timeZone, offset, WeatherConstants.HOURLY,
                isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindUnitChanged() {
        super.onWindUnitChanged();
        // Same rebuild as for a temperature change, here triggered by a wind unit change.
        adapter = new WeatherListAdapter(getContext(),
                hourlyItems, dayData, timeZone, offset, WeatherConstants.HOURLY,
                isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // The 12/24-hour flag is only read at construction, so switching format also means a new
        // adapter.
        adapter = new WeatherListAdapter(getContext(),
                hourlyItems, dayData, timeZone, offset, WeatherConstants.HOURLY,
                isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
