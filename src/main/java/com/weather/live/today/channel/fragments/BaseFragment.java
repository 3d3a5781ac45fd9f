package com.weather.live.today.channel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.weather.PrecipitationUnitNotifier;
import com.weather.live.today.channel.weather.TimeChangeRegistry;
import com.weather.live.today.channel.weather.UnitChangeRegistry;
import com.weather.live.today.channel.weather.WeatherUpdateRegistry;
import com.weather.live.today.channel.weather.WindSpeedUnitNotifier;
import com.weather.live.today.channel.weather.observers.lifecycle.BatteryListener;
import com.weather.live.today.channel.weather.observers.dismiss.DismissListener;
import com.weather.live.today.channel.weather.observers.reload.ReloadListener;
import com.weather.live.today.channel.weather.observers.timetick.TimeTickListener;
import com.weather.live.today.channel.weather.observers.load.WeatherLoadListener;
import com.weather.live.today.channel.weather.listeners.FragmentHolder;

/**
 * Shared base that reads unit and time-format preferences and provides empty listener callbacks
 * for subclasses to override.
 */
public class BaseFragment extends android.support.v4.app.g implements p.a_2, WeatherCallback, TimeTickListener, ReloadListener, DismissListener, WeatherLoadListener, BatteryListener {

    /**
     * Read once when the fragment is constructed and never refreshed.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    public Context context;
    private FragmentHolder weatherPresenter;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        context = n();
        weatherPresenter = new FragmentHolder(this);
        // Each register here has a matching unregister in z(). Adding a registry means adding
        // both, or that registry keeps a reference to this fragment.
        UnitChangeRegistry.register(this);
        TimeChangeRegistry.register(this);
        WeatherUpdateRegistry.register(this);
        WindSpeedUnitNotifier.register(this);
        PrecipitationUnitNotifier.register(this);
    }

    @Override
    public void z() {
        UnitChangeRegistry.unregister(this);
        TimeChangeRegistry.unregister(this);
        WeatherUpdateRegistry.unregister(this);
        WindSpeedUnitNotifier.unregister(this);
        PrecipitationUnitNotifier.unregister(this);
        // Unregistering happens before super.z().
        super.z();
    }

    @Override
    public Context l() {
        return context;
    }

    public boolean is12HourFormat() {
        // Stored as "true"/"false" text; a missing or other value parses to false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", l()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", l()));
    }

    public void showToast(String message) {
        // message + "" turns a null message into the text "null".
        Toast.makeText(MainActivity.getInstance(), message + "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
    }

    /**
     * Empty defaults, so subclasses override only the events they handle.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onReload() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void a(u error) {

    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {

    }

    @Override
    public void onResponse(RequestType requestType, String response, String id) {
    }

    @Override
    public void onResume() {

    }
}
