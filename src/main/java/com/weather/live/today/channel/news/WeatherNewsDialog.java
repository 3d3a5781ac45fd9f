/*
 * Shows a weather summary card in a dialog window that sits above other apps, and reacts to taps
 * on it. show() inflates and binds the layout, sets up the dialog window, fills the views through
 * updateWeather() and records that the card was shown. showAd() and later updateWeather() calls
 * refill the same bound views. Taps on the background, the details button or the settings link may
 * stop the lock screen service and start MainActivity. Most paths that close the card go through
 * dismissDialog(), which keeps the caller's dismiss listener, while dismiss() closes it without
 * that listener; unbind() clears every bound view field, so it belongs last.
 */
package com.weather.live.today.channel.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdView;
import com.text.html.builder.HtmlTextBuilder;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.utils.WidgetBackground;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.service.LockScreenService;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * Wraps one Dialog and the views ButterKnife binds into it; the bound fields are package-private
 * because the generated binding class assigns them directly.
 */
public class WeatherNewsDialog {
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tv_temp_min)
    TextView tvTempMin;
    @BindView(R.id.tv_temp_min_unit)
    TextView tvTempMinUnit;
    @BindView(R.id.tv_temp_max)
    TextView tvTempMax;
    @BindView(R.id.tv_temp_max_unit)
    TextView tvTempMaxUnit;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.rl_container)
    RelativeLayout rlContainer;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    /**
     * Set by show() and used by later calls to read preferences, show toasts and start services or
     * activities.
     */
    private Context context;
    /**
     * Null before show() and after dismissDialog(); dismiss() keeps the reference.
     */
    private Dialog dialog;
    /**
     * Read by getTodayData(), so updateWeather() replaces it before looking up today's entry.
     */
    private WeatherEntity weatherEntity;
    private Address address;
    private Unbinder unbinder;
    /**
     * Taps on the card background; the second and any later tap opens the app. It is never reset.
     */
    private int containerClickCount = 0;
    /**
     * Back key events seen by onDialogKey(); never reset, so counting runs on for the dialog's
     * whole life.
     */
    private int exitPressCount = 0;

    /**
     * Run init and show dialog
     *
     * @param context  context
     * @param address  about location
     * @param weather  about weather item
     * @param onDismis listener
     */
    public void show(Context context, Address address, WeatherEntity weather, DialogInterface.OnDismissListener onDismis) {
        // Any failure in the setup below is logged and swallowed, so the caller gets no exception
        // and may be left without a shown dialog.
        try {
            this.context = context;
            this.address = address;
            this.weatherEntity = weather;
            // Inflated without a parent; the dialog window later decides its size.
            View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            // Fills the bound fields through WeatherNewsDialog_ViewBinding and keeps its Unbinder
            // for unbind().
            unbinder = ButterKnife.bind(this, view);

            HtmlTextBuilder htmlBuilder = new HtmlTextBuilder();

            // The link text is white description text and a space, then a line break and the
            // settings label in blue, built as HTML font tags.
            htmlBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
            htmlBuilder.lineBreak().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
            // From API 24 the two-argument fromHtml is used; older versions only offer the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }

            dialog = new Dialog(this.context);
            // hide title of dialog
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //set transparent for background dialog
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // not closed by the back button or by touching outside
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            //  set content view
            dialog.setContentView(view);

            // The window type lets the card appear above other apps; TYPE_APPLICATION_OVERLAY
            // takes the place of TYPE_SYSTEM_ALERT from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            // This listener runs when the dialog closes through dismissDialog(); dismiss() removes
            // it first.
            dialog.setOnDismissListener(onDismis);
            //config size and position for dialog
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copies the current attributes so that only width, height and gravity change.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // put value for views
            updateWeather(weather);

            // Returning false from onDialogKey() leaves back presses to the dialog, which ignores
            // them because it is not cancelable.
            dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> onDialogKey(context, dialogInterface, keyCode, keyEvent));
            // show dialog
            dialog.show();

            // The turn-off row is chosen from the count before this showing is added below.
            if (WeatherNewsHelper.isTurnOffCountBelowLimit(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // Fixes the card at 326 dp, converted to pixels for this device, inside the full-width
            // window.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
            params.width = UtilsLib.convertDPtoPixel(this.context, 326);
            containerWeatherNews.setLayoutParams(params);

            // Counted and flagged only after the dialog has been shown; if an earlier step throws,
            // neither is recorded.
            WeatherNewsHelper.incrementTurnOffCount(this.context);

            WeatherNewsHelper.saveTodayFlag(this.context);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Counts back presses on the dialog; the fourth one dismisses it
     *
     * @return always false, the key event is not consumed
     */
    private boolean onDialogKey(Context context, DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Both the down and the up event of one press reach this listener, so unless something
        // else consumes them, the toast comes with the first press and the dismiss with the
        // second.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitPressCount++;
            if (exitPressCount == 2) {
                UtilsLib.showToast(context, R.string.msg_press_again_to_exit_dialog);
            }
            if (exitPressCount == 4) {
                dismissDialog();
            }
        }
        return false;
    }

    /**
     * Run dismiss dialog
     */
    public void dismiss() {
        // Clears the listener first so closing from outside does not call back into the caller;
        // unlike dismissDialog(), the dialog field is kept.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /**
     * Run unbind
     */
    public void unbind() {
        // Null if show() never reached binding; a second call throws from the binding.
        if (unbinder != null) unbinder.unbind();
    }

    /**
     * Run show ad
     */
    public void showAd(AdView nativeAdView) {
        // A null ad is ignored; an added ad changes the content height, so the background is
        // resized again.
        if (nativeAdView != null) {
            AdLoader.addAdView(llAdsWeatherNews, nativeAdView);
            scheduleBackgroundResize();
        }
    }

    /**
     * Run update view with data
     *
     * @param weather update with it
     */
    @SuppressLint("DefaultLocale")
    public void updateWeather(WeatherEntity weather) {
        DebugLog.loge("");
        // Stored first because getTodayData() reads the field, not the parameter.
        weatherEntity = weather;
        try {
            Currently currently = weather.getCurrently();
            // Null when the daily list is missing or empty; with assertions off, as on Android by
            // default, the temperature lines then throw and the catch below closes the dialog.
            DataDay dataDay = getTodayData();
            containerWeatherNews.setVisibility(View.VISIBLE);

            int hour = WeatherUtils.getLocalTime(address, weatherEntity);
            int weatherIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            // A summary containing "Humid" (case-sensitive) overrides the icon chosen from the
            // icon code.
            if (currently.getSummary().contains("Humid")) {
                weatherIcon = R.drawable.humidity;
            }
            int drawableBackground = WidgetBackground.getWidgetBackground(currently.getIcon());
            // The dark-background preference overrides the icon-based background.
            if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
                drawableBackground = R.drawable.dark_widget_bg;
            }
            ivBackgroundWeatherNews.setImageResource(drawableBackground);
            ivSummary.setImageResource(weatherIcon);
            tvDate.setText(DateFormatter.getCurrentDate(context, weather.getTimezone()));
            tvHour.setText(DateFormatter.formatTime(hour, "HH:mm"));
            tvHourType.setText("");
            // The 24-hour text set above is the default; the 12-hour branch overwrites it and puts
            // the AM/PM marker in its own view.
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatter.formatTime(hour, "hh:mm"));
                tvHourType.setText(DateFormatter.formatTime(hour, "a"));
            }
            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());
            // Daily temperatures are taken as Fahrenheit: rounded as they are here, or converted
            // to Celsius before rounding in the other branch.
            if (WeatherUtils.isFahrenheit(context)) {
                assert dataDay != null;
                // Math.round rounds half up, so 71.5 shows as 72 and -0.5 as 0.
                tvTempMax.setText(String.format("%d", Math.round(dataDay.getTemperatureMax())));
                tvTempMin.setText(String.format("%d", Math.round(dataDay.getTemperatureMin())));

                tvMinTemperature.setText(String.format("%d", Math.round(dataDay.getTemperatureMin())));
                tvMaxTemperature.setText(String.format("%d", Math.round(dataDay.getTemperatureMax())));

                tvTempMinUnit.setText("F");
                tvTempMaxUnit.setText("F");
            } else {
                assert dataDay != null;
                // Both pairs of views round after conversion, so a converted 25.4 shows as 25; the
                // first pair goes through formatTemperature, the second shows plain digits.
                tvTempMax.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                tvTempMin.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));

                tvMinTemperature.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                tvMaxTemperature.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                tvTempMinUnit.setText("C");
                tvTempMaxUnit.setText("C");
            }
            String wind = WeatherUtils.getWindSpeedText(context, currently.getWindSpeed());
            String windBearing = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            tvWind.setText(wind + ", " + windBearing);
            StringBuilder probability = new StringBuilder();
            probability.append("(");
            probability.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
            probability.append(")");
            try {
                // The probability is a fraction held as a string; null counts as 0 and the product
                // is truncated, so "0.5" gives "(type) 50%" and unparseable text gives "(type)
                // 0%".
                probability.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                probability.append(" 0");
            }
            probability.append("%");
            tvRainProbability.setText(probability.toString().trim());

            // New text changes the content height, so the background is resized after layout.
            scheduleBackgroundResize();
        } catch (Exception e) {
            // Any failure while filling views, such as a null address or missing current data,
            // closes the dialog.
            dismissDialog();
            e.printStackTrace();
        }
    }

    /**
     * The 250 ms delay and the view post that follows give the layout time to measure the new
     * content before its height is read. new Handler() uses the calling thread's Looper, so this
     * must run on a thread that has one.
     */
    void scheduleBackgroundResize() {
        new Handler().postDelayed(this::postBackgroundResize, 250);
    }

    private void postBackgroundResize() {
        // rlContainer is null after unbind(), which turns a late resize into a no-op.
        if (rlContainer != null) {
            rlContainer.post(this::resizeBackground);
        }
    }

    private void resizeBackground() {
        try {
            // 0 means the container has not been measured yet; 600 px is used instead.
            int height = rlContainer.getMeasuredHeight();
            DebugLog.loge("height: " + height);
            if (height <= 0)
                height = 600;

            // Stretches the background image to the container's height; the cast requires the
            // image's parent to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
            layoutParams.height = height;
            ivBackgroundWeatherNews.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the daily entry whose date in the weather's own timezone matches today's date there;
     * daily times are in seconds, hence the multiplication by 1000. With no match it returns the
     * first entry. A null entity gives null, and an empty or missing list throws inside and also
     * gives null.
     */
    private DataDay getTodayData() {
        if (weatherEntity != null) {
            try {
                List<DataDay> listDaily = weatherEntity.getDaily().getData();
                for (int i = 0; i < listDaily.size(); i++) {
                    // Comparing day strings ignores the time of day, so any entry inside today's
                    // local calendar day matches.
                    String itemDate = UtilsLib.getDateTimeByTimezone(listDaily.get(i).getTime() * 1000L, weatherEntity.getTimezone(), "dd-MM-yyyy");
                    String todayDate = UtilsLib.getDateTimeByTimezone(System.currentTimeMillis(), weatherEntity.getTimezone(), "dd-MM-yyyy");
                    if (itemDate.equals(todayDate)) {
                        return listDaily.get(i);
                    }
                }
                return listDaily.get(0);
            } catch (Exception e) {
                DebugLog.loge(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Stops LockScreenService only if it is running; a failure to stop is printed and ignored.
     */
    private void stopLockScreenService() {
        if (WeatherUtils.isServiceRunning(context, LockScreenService.class)) {
            try {
                context.stopService(new Intent(context, LockScreenService.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The field is nulled after dismissing, so later calls and a later dismiss() do nothing. The
     * dismiss listener set in show() still fires here if the dialog was showing; during show()
     * the nulled field stops the dialog from being shown at all.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity; the activity is not
     * started when BaseApplication reports it running, but the service is stopped either way.
     */
    private void openMainActivity() {
        stopLockScreenService();
        if (!BaseApplication.mainActivityRunning) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        containerClickCount++;
        // Opens the app first and then closes the card, so the caller's dismiss listener fires
        // after the start request.
        if (containerClickCount >= 2) {
            openMainActivity();
            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // Closes the card before starting MainActivity with the OPEN_APP_SETTINGS extra; the
        // OPEN_NAV_MENU event is posted in every case, so an app that is already running gets the
        // request through EventBus instead of the extra.
        stopLockScreenService();
        dismissDialog();
        if (!BaseApplication.mainActivityRunning) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        EventBus.getDefault().post(Event.OPEN_NAV_MENU);
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        // Closes the card only; nothing is started or recorded.
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        // Same effect as the second background tap, without going through the counter.
        openMainActivity();
        dismissDialog();
    }
}
