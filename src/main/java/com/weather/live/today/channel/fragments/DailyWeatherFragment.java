/*
 * Shows a list of daily forecast entries handed in through the fragment arguments, with the
 * location name in a toolbar, a bottom banner ad and an optional dark background. onCreateView
 * inflates the layout and calls initViews, which binds the views, reads the day list, time zone,
 * offset and address from the arguments, copies the days into the adapter's list and chooses
 * between the list and an empty state. The unit-change callbacks build a new adapter from the same
 * stored list, time zone and offset, so rows are drawn again with the current isFahrenheit and
 * is12HourFormat flags.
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

import java.util.ArrayList;

public class DailyWeatherFragment extends BaseFragment {

    /**
     * Object-typed copy of dayData; this is the list actually given to the adapter, and copyDays
     * refills it in place.
     */
    private ArrayList<Object> dayList = new ArrayList<>();
    private ArrayList<DataDay> dayData = new ArrayList<>();
    private WeatherListAdapter adapter;
    private Toolbar toolbar;
    private String timeZone;
    private String addressName;
    private TextView addressView;
    private ListView listView;
    private View rootView;
    /**
     * Read from KEY_OFFSET; Bundle.getInt yields 0 when the key is absent.
     */
    private int offset = 0;
    private LinearLayout bottomBanner;
    private ImageView darkBackground;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Bumped on every view creation; nothing in this fragment decrements it.
        WeatherConstants.instanceCount++;
        initViews();
        return rootView;
    }

    /**
     * Clearing first keeps a repeated call from duplicating entries. dayData must be non-null
     * here, so the arguments need a KEY_DAY list.
     */
    private void copyDays() {
        dayList.clear();
        dayList.addAll(dayData);
    }

    /**
     * Views must be found before updateBottomBanner and updateDarkBackground use them, and the
     * arguments must be read before the adapter is built. emptyStateHelper is not declared in this
     * class; it is inherited.
     */
    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        emptyStateHelper = new EmptyStateHelper(listView);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        updateBottomBanner();

        // getArguments() is used without a null check, so the fragment has to be created with an
        // arguments Bundle.
        Bundle bundle = getArguments();
        dayData = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        
        copyDays();

        // The null first list means there are no hourly rows; DAILY mode makes the adapter render
        // dayList as day rows.
        adapter = new WeatherListAdapter(getContext(), null, dayList, timeZone, offset, WeatherConstants.DAILY,
                isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);

        // An empty day list hides the ListView and shows the empty-state image instead.
        if (dayList.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyStateHelper.showEmptyState(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // The preference defaults to false, so the dark overlay stays hidden until it is
        // explicitly enabled.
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
        // The unit flags are passed to the constructor, so a fresh adapter is built rather than
        // only notifying the existing one.
        adapter = new WeatherListAdapter(getContext(), null, dayList, timeZone, offset, WeatherConstants.DAILY,
                isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindUnitChanged() {
        super.onWindUnitChanged();
        adapter = new WeatherListAdapter(getContext(), null, dayList, timeZone, offset, WeatherConstants.DAILY,
                isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
