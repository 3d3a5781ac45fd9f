/*
 * A dialog for choosing temperature unit, clock format, date format, wind speed, pressure and
 * precipitation units. onCreateView inflates the layout, wires listeners in initViews, then
 * loadSettings copies the stored values into working fields and views; onResume sizes the window
 * and reloads them. Toggles and the picker dialogs change only the fields and labels. Nothing is
 * stored until Done calls saveSettings, which writes every value, notifies the registries,
 * refreshes the notification and widgets when temperature or clock format differ, then triggers
 * the activity's back handling.
 */
package com.weather.live.today.channel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.Precipitation;
import com.weather.live.today.channel.models.Pressure;
import com.weather.live.today.channel.models.WindSpeed;
import com.weather.live.today.channel.utils.CountryLists;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.PrecipitationUnitNotifier;
import com.weather.live.today.channel.weather.TimeChangeRegistry;
import com.weather.live.today.channel.weather.UnitChangeRegistry;
import com.weather.live.today.channel.weather.WeatherUpdateRegistry;
import com.weather.live.today.channel.weather.WindSpeedUnitNotifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    /**
     * Working copies of the settings; they differ from storage only between a choice and
     * saveSettings.
     */
    boolean fahrenheit = false;
    boolean use12HourFormat = false;
    /**
     * Empty or "SYSTEM_DATE_FORMAT" means the system format; any other value is a pattern from
     * CountryLists.dateFormats.
     */
    String dateFormat = "";
    /**
     * These three hold enum constant names; loadSettings passes them to valueOf, which throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    /**
     * Label lists built on first use and cached. Their order must match the fixed position-to-unit
     * mapping in each selection handler.
     */
    private List<String> windSpeedUnits;
    private List<String> pressureUnits;
    private List<String> precipitationUnits;
    private Context context;
    private View rootView;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatText;
    private TextView pressureFormatText;
    private TextView precipitationFormatText;
    private TextView windSpeedFormatText;

    public static UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();
        UnitSettingsDialog dialog = new UnitSettingsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cached before onCreateView runs, where initViews and loadSettings use it.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // Must come before loadSettings, which writes into the views found here.
        initViews();
        loadSettings();
        // Drops the title bar; the dialog's content is set after onCreateView returns, so the
        // request is made in time.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return rootView;
    }

    private void initViews() {
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureFormatText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatText = rootView.findViewById(R.id.tv_precipitation_format);
        windSpeedFormatText = rootView.findViewById(R.id.tv_distance_format);
        TextView precipitationLabel = rootView.findViewById(R.id.tv_precipitation);
        View windSpeedFormatRl = rootView.findViewById(R.id.rl_distance_format);
        View pressureFormatRl = rootView.findViewById(R.id.rl_pressure_format);
        View precipitationFormatRl = rootView.findViewById(R.id.rl_precipitation_format);
        View dateFormatRl = rootView.findViewById(R.id.rl_date_format);
        View btnDone = rootView.findViewById(R.id.btn_done);

        dateFormatRl.setOnClickListener(this);
        windSpeedFormatRl.setOnClickListener(this);
        pressureFormatRl.setOnClickListener(this);
        precipitationFormatRl.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        // Toggling only updates the field; the preference is written in saveSettings.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTemperatureToggled(buttonView, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTimeFormatToggled(buttonView, isChecked));

        // Removes every colon from the shared label text, so "Precipitation:" shows as
        // "Precipitation".
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    private void onTemperatureToggled(CompoundButton buttonView, boolean isChecked) {
        fahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton buttonView, boolean isChecked) {
        use12HourFormat = isChecked;
    }

    private void loadSettings() {
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // Defaults when nothing is stored: km/h wind, mbar pressure, mm precipitation; the date
        // format defaults to empty, meaning system.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());


        // When setChecked changes the state, the toggle listeners run and write the same value
        // back into the fields.
        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(fahrenheit);
        // Empty or the system marker shows the system label; otherwise the current time is
        // formatted with the stored pattern.
        dateFormatText.setText(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT") ? context.getString(R.string.lbl_system) : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        windSpeedFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the current window attributes, then overrides only width, height and gravity, so
        // the dialog spans the screen width, fits its content height and sits centered.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;

        getDialog().getWindow().setAttributes(layoutParams);
        // Re-reads stored values each time onResume() runs, so choices made in the dialog but not yet
        // saved are replaced.
        loadSettings();
    }

    /**
     * The comparison reads the stored values, so it has to run before the writes below replace
     * them. The notification and widgets refresh only when temperature or clock format actually
     * changed.
     */
    private void saveSettings() {
        // Temperature or time format changed: refresh what depends on it
        if (!String.valueOf(fahrenheit).equals(String.valueOf(WeatherUtils.isFahrenheit(context))) ||
                !String.valueOf(use12HourFormat).equals(String.valueOf(WeatherUtils.is12HourFormat(context)))) {
            if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                NotificationScheduler.startOngoingNotification(getActivity());
            }
            WeatherUtils.updateWidgets(getContext());
        }

        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        // Each value is written first and a registry is notified after it, so listeners reading
        // storage see the new value.
        UnitChangeRegistry.notifyChanged();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourFormat), getActivity());
        WeatherUpdateRegistry.notifyTimeFormatChanged();


        // An untouched date format is written as the empty string, which loadSettings reads back
        // as system.
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherUpdateRegistry.notifyDateFormatChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        TimeChangeRegistry.notifyChanged();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WindSpeedUnitNotifier.notifyChanged();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        PrecipitationUnitNotifier.notifyChanged();


        // Closes the dialog through the activity's back handling once everything is saved.
        getActivity().onBackPressed();
    }

    /**
     * Uses the device's date pattern when one is set; when it is empty, falls back to the medium
     * date format of the app context. Returns today's date in that form, trimmed.
     */
    private String getSystemDateFormat() {
        String dateFormat = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);
        java.text.DateFormat simpleDateFormat;
        if (TextUtils.isEmpty(dateFormat))
            simpleDateFormat = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
        else
            simpleDateFormat = new SimpleDateFormat(dateFormat);
        return simpleDateFormat.format(System.currentTimeMillis()).trim();
    }

    //    Methods for Date Formats

    private void showDateFormatDialog() {
        // Position 0 is the system entry, so CountryLists.dateFormats[i] sits at position i + 1;
        // each row shows today's date in that pattern, followed by the pattern in parentheses.
        List<String> list = new ArrayList<>();
        list.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < CountryLists.dateFormats.length; i++)
            list.add(UtilsLib.getDateTime(System.currentTimeMillis(), CountryLists.dateFormats[i]) + " (" + CountryLists.dateFormats[i] + ")");

        // Starts at 0 (system) and moves only on an exact match: dateFormat equal to
        // dateFormats[2] selects position 3. An empty value, the system marker or an unknown
        // pattern keep 0.
        int index = 0;
        for (int i = 0; i < CountryLists.dateFormats.length; i++)
            if (dateFormat.equals(CountryLists.dateFormats[i]))
                index = i + 1;
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_date_format).items(list).itemsCallbackSingleChoice(index, (materialDialog, view, i, charSequence) -> onDateFormatSelected(materialDialog, view, i, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    private boolean onDateFormatSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Reverses the offset from showDateFormatDialog: position 0 stores the system marker,
        // position 3 stores dateFormats[2].
        if (which == 0) {
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatText.setText(getContext().getString(R.string.lbl_system));
        } else {
            dateFormat = CountryLists.dateFormats[which - 1];

            dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }
        return true;
    }

//  Methods for Wind speed

    private void showWindSpeedDialog() {
        // Built on the first open and reused on later ones.
        if (windSpeedUnits == null)
            windSpeedUnits = WindSpeed.getList(context);


        // Preselects the current unit by its position in WindSpeed.values(); with no match it
        // falls back to 0.
        int index = 0;
        for (int i = 0; i < WindSpeed.values().length; i++)
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString()))
                index = i;

        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_wind_speed_unit).items(windSpeedUnits).itemsCallbackSingleChoice(index, (materialDialog, view, i, charSequence) -> onWindSpeedSelected(materialDialog, view, i, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    private boolean onWindSpeedSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Positions 0 to 4 map to Mph, Kmh, Ms, Knot and Fts. Any other position leaves the unit
        // unchanged but still returns true.
        if (which == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            windSpeedFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Mph));
        } else if (which == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();

            windSpeedFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Kmh));
        } else if (which == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            windSpeedFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Ms));
        } else if (which == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            windSpeedFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Knot));
        } else if (which == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            windSpeedFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Fts));
        }
        return true;
    }

//  Methods for Pressure unit

    private void showPressureDialog() {
        // Cached after the first open, like the wind speed list.
        if (pressureUnits == null)
            pressureUnits = Pressure.getList(context);

        // The preselected row is the current unit's index in Pressure.values(), or 0 when none
        // matches.
        int index = 0;
        for (int i = 0; i < Pressure.values().length; i++)
            if (pressureUnit.equals(Pressure.values()[i].toString()))
                index = i;

        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_pressure_unit).items(pressureUnits).itemsCallbackSingleChoice(index, (materialDialog, view, i, charSequence) -> onPressureSelected(materialDialog, view, i, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    private boolean onPressureSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Positions 0 to 3 map to mmHg, inHg, hPa and mbar; a higher position changes nothing.
        if (which == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.mmHg));
        } else if (which == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.inHg));
        } else if (which == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.hPa));
        } else if (which == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.mbar));
        }
        return true;
    }

    //  Methods for Precipitation unit

    private void showPrecipitationDialog() {
        if (precipitationUnits == null)
            precipitationUnits = Precipitation.getList(context);


        // The preselected row is the current unit's index in Precipitation.values(), or 0 when
        // none matches.
        int index = 0;
        for (int i = 0; i < Precipitation.values().length; i++)
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
                index = i;

        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_precipitation_unit).items(precipitationUnits).itemsCallbackSingleChoice(index, (materialDialog, view, i, charSequence) -> onPrecipitationSelected(materialDialog, view, i, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    private boolean onPrecipitationSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Only two positions are handled: 0 selects mm and 1 selects in.
        if (which == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.mm));

        } else if (which == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.in));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through and do nothing; only Done saves, and the other
        // rows open their pickers.
        switch (v.getId()) {
            case R.id.btn_done:
                saveSettings();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
        }
    }
}
