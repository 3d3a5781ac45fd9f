/*
 * A base support fragment: onCreate caches the host activity as the context and registers the
 * fragment with five change registries, and onDestroy removes it from the same five before the
 * superclass call. It reads the 12-hour and Fahrenheit preferences for subclasses. Every network,
 * reload, dismiss, load, battery and unit callback it implements is empty, so a subclass overrides
 * only the ones it needs. onTimeTick forwards to updateHourLabel, which is also empty here.
 */
package com.weather.live.today.channel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import com.weather.live.today.channel.weather.listeners.PrecipitationUnitListener;
import com.weather.live.today.channel.weather.listeners.UnitChangeListener;
import com.weather.live.today.channel.weather.listeners.WeatherUpdateListener;
import com.weather.live.today.channel.weather.listeners.WindSpeedUnitListener;

public class BaseFragment extends android.support.v4.app.Fragment implements Response.ErrorListener, WeatherCallback, TimeTickListener, ReloadListener, DismissListener, WeatherLoadListener, BatteryListener,
        UnitChangeListener, WeatherUpdateListener, WindSpeedUnitListener, PrecipitationUnitListener {

    /**
     * Read from MainActivity.getInstance() when the fragment object is constructed, not when it is
     * attached, so it holds whatever instance exists at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    /**
     * Stays null until onCreate runs; getContext() returns this field, so it also returns null
     * before then.
     */
    public Context context;
    /**
     * Built in onCreate around this fragment and not read anywhere else in this class.
     */
    private FragmentHolder fragmentHolder;
    /**
     * Set by the list screens once their list view exists.
     */
    public EmptyStateHelper emptyStateHelper;

    /**
     * Shows a drawable in the area of a list that the caller has hidden because it is empty.
     */
    public static class EmptyStateHelper {
        /**
         * The list must have a parent that is a ViewGroup, because showEmptyState casts the
         * parent; a detached list or a different parent type makes that call throw.
         */
        private final View list;

        public EmptyStateHelper(View list) {
            this.list = list;
        }

        /**
         * Sets the drawable on the list's parent, not on the list, so it shows only while the
         * caller keeps the list itself hidden.
         */
        public void showEmptyState(int drawableRes) {
            ((ViewGroup) list.getParent()).setBackgroundResource(drawableRes);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the registrations below, so a callback arriving right after registering
        // already finds a non-null context.
        context = getActivity();
        fragmentHolder = new FragmentHolder(this);
        // Each register here has a matching unregister in onDestroy(). Adding a registry means adding
        // both, or that registry keeps a reference to this fragment.
        UnitChangeRegistry.register(this);
        TimeChangeRegistry.register(this);
        WeatherUpdateRegistry.register(this);
        WindSpeedUnitNotifier.register(this);
        PrecipitationUnitNotifier.register(this);
    }

    @Override
    public void onDestroy() {
        UnitChangeRegistry.unregister(this);
        TimeChangeRegistry.unregister(this);
        WeatherUpdateRegistry.unregister(this);
        WindSpeedUnitNotifier.unregister(this);
        PrecipitationUnitNotifier.unregister(this);
        // Unregistering happens before super.onDestroy().
        super.onDestroy();
    }

    /**
     * Returns the activity cached in onCreate instead of asking the host, so it stays null before
     * onCreate.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The flag is stored as a string; parseBoolean gives true only for "true" in any case, so a
     * missing value or any other text reads as 24-hour format.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    /**
     * Same parsing as is12HourFormat: only a stored "true" means Fahrenheit.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    /**
     * Appending "" turns a null message into the text "null" instead of passing null to makeText;
     * the toast uses MainActivity's instance rather than this fragment's context.
     */
    public void showToast(String message) {
        Toast.makeText(MainActivity.getInstance(), message + "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each time tick ends in updateHourLabel, so a subclass overrides that method rather than this
     * one to refresh its clock text.
     */
    @Override
    public void onTimeTick() {
        updateHourLabel();
    }

    public void updateHourLabel() {
    }

    /**
     * This and the callbacks below do nothing by default.
     */
    @Override
    public void onWeatherLoaded() {

    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onTimezoneChanged() {
    }

    @Override
    public void onWindUnitChanged() {
    }

    @Override
    public void onPressureUnitChanged() {
    }

    @Override
    public void onPrecipUnitChanged() {
    }

    @Override
    public void onReload() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {

    }

    @Override
    public void onResponse(RequestType requestType, String response, String id) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
