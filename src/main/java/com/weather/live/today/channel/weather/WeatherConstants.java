package com.weather.live.today.channel.weather;

import com.google.android.gms.ads.e;
import com.google.android.gms.ads.h;
import com.weather.live.today.channel.weather.observers.lifecycle.ListenerRegistry;

/**
 * Constants for weather
 */

public class WeatherConstants {
	/**
	 * Static fields shared across the whole process; anything assigned here outlives the screen
	 * that set it. The notifiers are created once at class load and launchCount starts at zero.
	 */
	public static h interstitialAd;
	public static e topAd, bannerAd, bottomAd;
	public static int launchCount = 0;
	public static ListenerRegistry pageObservers = new ListenerRegistry();
	public static com.weather.live.today.channel.weather.observers.load.WeatherLoadNotifier dayPresenter = new com.weather.live.today.channel.weather.observers.load.WeatherLoadNotifier();
	public static com.weather.live.today.channel.weather.observers.timetick.TimeTickNotifier actionManager = new com.weather.live.today.channel.weather.observers.timetick.TimeTickNotifier();
	public static com.weather.live.today.channel.weather.observers.dismiss.DismissNotifier hourPresenter = new com.weather.live.today.channel.weather.observers.dismiss.DismissNotifier();
	public static com.weather.live.today.channel.weather.observers.reload.ReloadNotifier reloadManager = new com.weather.live.today.channel.weather.observers.reload.ReloadNotifier();
	public static String dayFragmentTag = "WeatherListDayFragment";
	public static String hourFragmentTag = "WeatherListHourFragment";
	public static String supportEmail = "support@weatherapp.example";
	public static boolean debugMode = false;
}
