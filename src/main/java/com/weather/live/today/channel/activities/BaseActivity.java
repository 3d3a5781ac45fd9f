/*
 * Base activity that applies the app's locale to every screen, keeps a static reference to the
 * most recently created or resumed instance, and hides the soft keyboard when a touch ends outside
 * the focused text field. It passes activity results on to all attached fragments, then to the
 * framework. The back key is routed through a guarded finish, and empty network and Volley
 * callbacks are provided for subclasses to override.
 */
package com.weather.live.today.channel.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.utils.LocaleHelper;

/**
 * BaseActivity with common functionality shared among other activities
 */
public class BaseActivity extends AppCompatActivity
        implements Response.ErrorListener, WeatherCallback {

    /**
     * Set in onCreate and again in onResume, so it normally points at the screen in front;
     * getCurrent returns it.
     */
    private static BaseActivity currentActivity;
    /**
     * Guard used by finishOnce; onStop resets it so a stopped instance that was not destroyed can
     * finish again.
     */
    private boolean finishing = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale after a configuration change, such as a rotation or a system
        // language switch, so later resource lookups keep the app's language.
        LocaleHelper.applyLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before it is attached, so every resource this activity
        // resolves uses the locale from LocaleHelper.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    /**
     * Hides the keyboard when a touch ends outside the EditText that had focus before the event.
     * Focus is read again after dispatch, because the touch may have moved it; when the touch left
     * nothing focused, the keyboard is left as it is.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        // Dispatch the event
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the same frame as getLeft/getRight; for
            // example, view at screen x 100 with left 20 and a touch at raw x 90 gives 90 + 20 -
            // 100 = 10, which is below 20 and so outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Exceptions are swallowed, so a missing service or window focus leaves the
                    // keyboard as it is.
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is not handed to the framework, so view and fragment state is rebuilt rather
        // than restored after recreation.
        super.onCreate(null);
        currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each attached fragment gets the result, with null entries skipped; the framework's
            // own handling still runs afterwards.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back presses go through the guarded finish instead of the default handler; other
            // keys keep normal handling.
            finishOnce();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    public static BaseActivity getCurrent() {
        return currentActivity;
    }

    /**
     * finishOnce this activity only with calling super.finish
     */
    protected synchronized void finishOnce() {
        // Synchronized with the flag so rapid repeated back presses call super.finish only once
        // until the next onStop.
        if (finishing) {
            return;
        }
        finishing = true;
        super.finish();
    }

    /**
     * current activity
     *
     * @return context
     */
    public Context getContext() {
        return this;
    }

    /**
     * Empty defaults so subclasses override only the callbacks they need.
     */
    @Override
    public void onResponse(RequestType tag, String response, String url) {

    }

    @Override
    public void onError(RequestType tag, int code, String error) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
