/*
 * First-run settings screen that collects unit, time, lock-screen and notification choices and
 * then hands off to MainActivity. onCreate may close a duplicate launcher instance, refreshes
 * remote config, records the first install, and starts a background country-code lookup. If
 * settings were saved before, it forwards straight to MainActivity; otherwise it binds the
 * toggles, which only change an in-memory Settings object, and presets time format, date pattern
 * and wind unit from the system and stored preferences. On the first resume a location lookup
 * runs, and its response can switch the temperature toggle to Fahrenheit. Pressing Done saves
 * everything, schedules or stops notifications, notifies the change registries, and opens the main
 * screen.
 */
package com.weather.live.today.channel.activities;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.manager.remoteconfig.RemoteConfigManager;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.network.HttpFetcher;
import com.weather.live.today.channel.network.LocationDetector;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.utils.Constants;
import com.weather.live.today.channel.utils.CountryCodes;
import com.weather.live.today.channel.utils.CountryLists;
import com.weather.live.today.channel.utils.NotificationChecker;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.LocationNetwork;
import com.weather.live.today.channel.models.Settings;
import com.weather.live.today.channel.models.WindSpeed;
import com.weather.live.today.channel.weather.TimeChangeRegistry;
import com.weather.live.today.channel.weather.UnitChangeRegistry;
import com.weather.live.today.channel.weather.WeatherUpdateRegistry;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {

    /**
     * Toggle listeners fill this object; it is saved only when Done is pressed, so leaving another
     * way discards the choices.
     */
    private Settings settings = new Settings();
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private TextView windSpeedText;
    private View windSpeedLayout;
    private NotificationChecker notificationChecker;
    /**
     * Makes onResume start location detection once per instance.
     */
    private boolean locationDetected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher start into a task that already has other activities closes this copy, so the
        // existing task is shown instead of a second settings screen.
        if (!isTaskRoot()) {
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_setting);
        Constants.countryCode = "";
        RemoteConfigManager.getInstance().fetchRemoteData(getApplicationContext());
        // The flag defaults to true when absent, so the news flag is saved exactly once, on the
        // first launch.
        boolean firstAppInstalled = PreferenceHelper.getBoolean(getContext(), "KEY_FIRST_APP_INSTALLED", true);
        if (firstAppInstalled) {
            WeatherNewsHelper.saveTodayFlag(getContext());
            PreferenceHelper.saveBoolean(getContext(), "KEY_FIRST_APP_INSTALLED", false);
        }
        // The lookup starts before the redirect check, so it runs even when the screen forwards at
        // once.
        loadCountryCode();
        // After a redirect the activity is finishing and no views are bound, so setup stops here.
        if (redirectIfRemembered()) {
            return;
        }

        notificationChecker = new NotificationChecker(getContext());

        TextView tvDone = findViewById(R.id.tvDone);
        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
        ToggleButton dailyNoti = findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNoti = findViewById(R.id.tg_notifi_second_settings);


        // This runs after timeFormatToggle is bound but before its listener exists, so
        // detectTimeFormat writes settings.isTimeFormat12 itself.
        detectTimeFormat();

        detectDateFormat();

        // The stored unit name must match a WindSpeed constant exactly; an unknown value makes
        // valueOf throw. The default is Kmh, here and in the dialog.
        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.valueOf(SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });
        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning lock screen on without overlay permission opens the request;
                // onActivityResult unchecks the toggle if it is still denied, and that refires
                // this listener with false.
                if (isChecked && !WeatherUtils.hasOverlayPermission(SettingActivity.this))
                    WeatherUtils.requestOverlayPermission(SettingActivity.this);
                settings.isLockScreen = isChecked;
            }
        });
        dailyNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });
        ongoingNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        // With notifications blocked at system level, both toggles ignore taps and keep their
        // initial values.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNoti.setClickable(true);
            ongoingNoti.setClickable(true);
        } else {
            dailyNoti.setClickable(false);
            ongoingNoti.setClickable(false);
        }
        // Opens the unit dialog, which saves its choice right away rather than on Done.
        windSpeedLayout.setOnClickListener(view -> onWindSpeedClicked(view));
        assert tvDone != null;
        tvDone.setOnClickListener(view -> onDoneClicked(view));

    }

    private void onWindSpeedClicked(View v) {
        showWindSpeedDialog();
    }

    private void onDoneClicked(View view) {
        Intent intent = new Intent(getContext(), MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

        // Storing KEY_REMEMBER as "true" is what makes redirectIfRemembered skip this screen on
        // later launches; booleans are stored as "true"/"false" strings by concatenation where a
        // string save is used.
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrent());
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrent());
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrent());
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getContext());
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());

        // Scheduling happens only while notifications are allowed; otherwise the user is told to
        // enable them and nothing is scheduled or stopped.
        if (notificationChecker.areNotificationsEnabled()) {
            if (settings.isDailyNotification)
                NotificationScheduler.scheduleDailyNotification(getContext());
            else
                NotificationScheduler.stopDailyNotification(getContext());
        } else {
            Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

        if (notificationChecker.areNotificationsEnabled()) {
            if (settings.isOngoingNotification)
                NotificationScheduler.startOngoingNotification(getContext());
            else
                NotificationScheduler.stopOngoingNotification(getContext());
        } else {
            Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

        // Registries are notified after every value is written, so listeners read the new
        // settings.
        UnitChangeRegistry.notifyChanged();
        TimeChangeRegistry.notifyChanged();
        WeatherUpdateRegistry.notifyTimeFormatChanged();

        finish();
    }

    @SuppressLint("CheckResult")
    public void loadCountryCode() {

        // The fetch runs on an io thread and its value is delivered on the main thread to
        // consumeResult, which ignores it; the lasting effect is the preference written in
        // fetchCountryCode.
        Observable.create(emitter -> {
            fetchCountryCode(emitter);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    consumeResult(result);
                });
    }

    private static void consumeResult(Object result) throws Exception {

    }

    private void fetchCountryCode(ObservableEmitter emitter) throws Exception {
        try {
            String countryCode = new HttpFetcher().fetch("http://gsp1.apple.com/pep/gcc");
            // Only a non-empty response is stored, so an earlier stored code survives a failed
            // lookup.
            if (countryCode != null && !countryCode.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
            }
            emitter.onNext(countryCode.toLowerCase());
        } catch (Exception e) {
            emitter.onNext("");
        }
        // Exactly one value is emitted before completion, "" when the fetch throws.
        emitter.onComplete();
    }

    public void detectTimeFormat() {
        try {
            // The current time is formatted with the system pattern, and a space is taken to mean
            // a 12-hour format, as in "3:05 PM" against "15:05". This only turns 12-hour on and
            // never off.
            String format = DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis());
            format = format.trim();
            if (format.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }

            DebugLog.loge("defaultTimeFormat: " + format);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void detectDateFormat() {
        try {
            // The user's system date format wins; when it is empty, the locale's medium date
            // format is used.
            String defaultDateFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat simpleDateFormat;
            if (!TextUtils.isEmpty(defaultDateFormat)) {
                simpleDateFormat = new SimpleDateFormat(defaultDateFormat);
            } else {
                simpleDateFormat = DateFormat.getMediumDateFormat(getApplicationContext());
            }
            String currentTime = simpleDateFormat.format(System.currentTimeMillis());
            currentTime = currentTime.trim();
            DebugLog.loge("currentTime: " + currentTime);

            // The first pattern whose rendering of today matches the system text is stored as
            // DATE_FORMAT, and nothing is stored if none matches. Patterns can tie on some days:
            // on 5 May, dd/MM/yyyy and MM/dd/yyyy both give 05/05/…, so the earlier entry wins.
            for (int i = 0; i < CountryLists.dateFormats.length; i++) {
                String pattern = CountryLists.dateFormats[i];
                String datePattern = UtilsLib.getDateTime(System.currentTimeMillis(), pattern);
                datePattern = datePattern.trim();
                if (datePattern.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", pattern);
                    DebugLog.loge("Date pattern: " + CountryLists.dateFormats[i]);
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void showWindSpeedDialog() {
        List<String> windSpeed = WindSpeed.getList(getContext());
        String currentSpeed = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        int selectedPosition = 0;
        // Matches the stored name against enum order to preselect a row, and stays at 0 when
        // nothing matches.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (currentSpeed.equals(WindSpeed.values()[i].toString())) {
                selectedPosition = i;
            }
        }
        // The dialog's rows come from WindSpeed.getList, so their order must match the positions
        // decoded in onWindSpeedSelected.
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeed)
                .itemsCallbackSingleChoice(selectedPosition, (dialog, itemView, position, text) -> onWindSpeedSelected(dialog, itemView, position, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Positions map to fixed units: 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts. Any other position changes
     * nothing. The choice is saved at once, and true is returned so the dialog accepts it.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        if (position == 0) {// mph
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Mph));
        } else if (position == 1) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Kmh));
        } else if (position == 2) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Ms));
        } else if (position == 3) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Knot));
        } else if (position == 4) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getContext(), WindSpeed.Fts));
        }

        return true;
    }

    public boolean redirectIfRemembered() {
        // parseBoolean treats null or any text other than "true", ignoring case, as false, so a
        // fresh install stays on this screen.
        String keyRemember = PreferenceHelper.getStringKey("KEY_REMEMBER", this);
        boolean hasRemember = Boolean.parseBoolean(keyRemember);
        if (hasRemember) {
            Intent intent = new Intent(this, MainActivity.class);
            // Clears anything above an existing MainActivity; widget launches pass their location
            // on and mark KEY_HAS_WIDGET.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Zero resources suppress the transition, so the forward is not visible as a slide.
            overridePendingTransition(0, 0);
            finish();
        }

        return hasRemember;
    }

    @Override
    public void onResponse(RequestType tag, String response, String url) {
        super.onResponse(tag, response, url);

        // Only IP-location responses that carry a country_code field are parsed; a parse failure
        // leaves the settings unchanged.
        if (tag.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            String country_code = "";
            try {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                LocationNetwork locationNetwork = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
                }.getType());
                country_code = locationNetwork.country_code;
                boolean found = false;
                // for temperature
                for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRIES.length; i++) {
                    if (CountryCodes.FAHRENHEIT_COUNTRIES[i].equals(country_code)) {
                        found = true;
                        settings.isTemperatureF = found;
                        temperatureToggle.setChecked(found);
                        break;
                    }
                }
                found = false;
                for (int i = 0; i < CountryCodes.IMPERIAL_COUNTRIES.length; i++) {
                    if (CountryCodes.IMPERIAL_COUNTRIES[i].equals(country_code)) {
                        found = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Location is requested on the first resume only, so returning to this screen (for
        // example from the overlay permission screen) keeps the choices made since.
        if (!locationDetected) {
            locationDetected = true;
            new LocationDetector(this).detectLocation(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the overlay screen still without permission unchecks lock screen, and the
        // listener then clears settings.isLockScreen; the base class still forwards the result to
        // fragments.
        if ((requestCode == WeatherUtils.REQUEST_OVERLAY_PERMISSION) && !WeatherUtils.hasOverlayPermission(this)) {
            lockScreenToggle.setChecked(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }
}
