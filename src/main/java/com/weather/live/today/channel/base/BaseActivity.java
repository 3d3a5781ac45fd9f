/*
 * Common activity base that applies the app locale to the base context and again on configuration
 * changes, and hides the soft keyboard when a touch is released outside a focused text field. It
 * registers itself with the unit, time, latest-weather and weather-load registries in onCreate and
 * unregisters from all four in onDestroy, with empty callbacks that subclasses override as needed.
 * Activity results are forwarded to the hosted fragments, and a MaterialDialog is created at start
 * and dismissed on destroy.
 */
package com.weather.live.today.channel.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.LatestWeatherLoadRegistry;
import com.weather.live.today.channel.weather.TimeChangeRegistry;
import com.weather.live.today.channel.weather.UnitChangeRegistry;
import com.weather.live.today.channel.weather.WeatherLoadRegistry;
import com.weather.live.today.channel.weather.listeners.LatestWeatherLoadListener;
import com.weather.live.today.channel.weather.observers.load.WeatherLoadListener;
import com.weather.live.today.channel.weather.observers.timetick.TimeTickListener;
import com.weather.live.today.channel.weather.listeners.UnitChangeListener;

import java.util.List;

/**
 * Abstract base activity class with basic initialize.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView,
        TimeTickListener, UnitChangeListener,
        LatestWeatherLoadListener, WeatherLoadListener {

    private ProgressDialog progressDialog;
    private MaterialDialog materialDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch so the check applies only when an EditText held focus as
        // the touch arrived; it is read again afterwards because handling the event may move
        // focus.
        View v = getCurrentFocus();

        boolean ret = super.dispatchTouchEvent(ev);

        // Hide the keyboard when a touch ends outside the focused text field
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scroll[] = new int[2];
            w.getLocationOnScreen(scroll);
            // Converts the raw screen position into the focused view's parent coordinates so it
            // can be compared with its left, right, top and bottom. Example: a view with left 20
            // drawn at screen x 100, touched at raw x 90, gives x = 90 + 20 - 100 = 10, which is
            // left of 20 and so outside.
            float x = ev.getRawX() + w.getLeft() - scroll[0];
            float y = ev.getRawY() + w.getTop() - scroll[1];

            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                    .getBottom())) {
                // Failures while hiding the keyboard are ignored, so touch dispatch still returns
                // its result.
                try {
                    InputMethodManager imm = (InputMethodManager) this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception ex) {
                }

            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();

        // Each registration here is paired with an unregister in onDestroy.
        UnitChangeRegistry.register(this);

        TimeChangeRegistry.register(this);

        LatestWeatherLoadRegistry.register(this);

        WeatherLoadRegistry.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Each non-null fragment gets the result before the activity's own handling.
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDialog() {
        materialDialog = WeatherUtils.createDialog(this);
    }

    /**
     * Called by a BaseLayout that is created with this activity as its context.
     */
    public void onBaseLayoutAttached() {
    }

    /**
     * This will return the current activity's context
     *
     * @return Activity's context
     */
    public Context getActivityContext() {
        return this;
    }


    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before their references are dropped, then all four registrations
        // made in onCreate are removed.
        dismissProgressDialog();
        dismissMaterialDialog();
        materialDialog = null;
        progressDialog = null;
        UnitChangeRegistry.unregister(this);
        TimeChangeRegistry.unregister(this);
        LatestWeatherLoadRegistry.unregister(this);
        WeatherLoadRegistry.unregister(this);
        super.onDestroy();
    }

    /**
     * Empty defaults let subclasses override only the events they care about, even though every
     * instance is registered for all four.
     */
    @Override
    public void onTimeTick() {

    }

    @Override
    public void onTemperatureUnitChanged() {
        // Do nothing here
    }

    @Override
    public void onLatestWeatherLoaded() {

    }

    @Override
    public void onWeatherLoaded() {
        // Do nothing here
    }
}
