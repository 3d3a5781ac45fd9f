/*
 * Lets the user choose the widget background opacity with a seek bar and preview it before saving.
 * Seek bar progress is treated as a percent while the stored opacity is a float fraction, so
 * values are multiplied by 100 on load and divided by 100 on each change and on apply. Only the
 * apply button writes the value and asks the widgets to refresh; moving the bar changes just the
 * preview's alpha. A stored flag also decides whether a dark background image is shown behind the
 * preview.
 */
package com.weather.live.today.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widgets.WidgetPreferences;

public class ChangeOpacityFragment extends Fragment {

  private Context context;
  Unbinder unbinder;
  @BindView(R.id.iv_background)
  ImageView ivBackground;
  @BindView(R.id.iv_background_preview)
  ImageView ivBackgroundPreview;
  @BindView(R.id.seek_bar_opacity)
  AppCompatSeekBar seekBarOpacity;
  @BindView(R.id.iv_dark_background)
  ImageView ivDarkBackground;

  public static ChangeOpacityFragment newInstance() {
    Bundle args = new Bundle();

    ChangeOpacityFragment fragment = new ChangeOpacityFragment();
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getContext();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_change_widget_opacity, container, false);
    unbinder = ButterKnife.bind(this, view);
    // This must come after bind, because the seek bar field is null before it. A stored 0.5
    // becomes progress 50, and the int cast truncates, so 0.456 shows as 45.
    seekBarOpacity.setProgress((int) (WidgetPreferences.getTransparentOpacity(context) * 100));
    ivBackgroundPreview.setAlpha(WidgetPreferences.getTransparentOpacity(context));
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 30 gives the preview alpha 0.3; nothing is saved until apply.
        ivBackgroundPreview.setAlpha(seekBarOpacity.getProgress() * 1f / 100);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    applyDarkBackgroundVisibility();
  }

  public void applyDarkBackgroundVisibility() {
    // The flag defaults to false, so the dark image stays hidden if the flag was never stored.
    boolean isDarkBgEnable = SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false);
    if (!isDarkBgEnable) {
      ivDarkBackground.setVisibility(View.GONE);
    } else {
      ivDarkBackground.setVisibility(View.VISIBLE);
    }
  }


  @OnClick(R.id.btn_apply)
  void onApply() {
    // Saves the progress as a fraction (70 becomes 0.7), then refreshes the widgets so they read
    // the new value, then confirms with a toast.
    WidgetPreferences.setTransparentOpacity(context, seekBarOpacity.getProgress() * 1f / 100);
    WeatherUtils.updateWidgets(context);
    UtilsLib.showToast(context, context.getString(R.string.msg_set_opacity_successfully));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }
  /**
   * The body does nothing. Its binding makes the root container clickable, so taps on it are
   * absorbed there.
   */
  @OnClick(R.id.rl_container)
  void fakeClick(){
    // Fake onclick
  }
}
