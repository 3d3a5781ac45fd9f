/*
 * Holds process-wide static state shared by screens: ad views, counters, one shared instance of
 * each notifier and of the lifecycle listener registry, fragment tags, and fixed item-type and
 * ad-unit keys. Most fields are public and non-final, so any class may read or reassign them.
 */
package com.weather.live.today.channel.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weather.live.today.channel.weather.observers.lifecycle.ListenerRegistry;

/**
 * Constants for weather
 */

public class WeatherConstants {
	/**
	 * Null until assigned by other code; nothing here creates the ad views.
	 */
	public static InterstitialAd interstitialAd;
	public static AdView topAd, bannerAd, bottomAd;
	public static int launchCount = 0;
	/**
	 * Every reference to this field shares one registry, so listeners added anywhere are notified
	 * together.
	 */
	public static ListenerRegistry pageObservers = new ListenerRegistry();
	public static com.weather.live.today.channel.weather.observers.load.WeatherLoadNotifier weatherLoadNotifier = new com.weather.live.today.channel.weather.observers.load.WeatherLoadNotifier();
	public static com.weather.live.today.channel.weather.observers.timetick.TimeTickNotifier timeTickNotifier = new com.weather.live.today.channel.weather.observers.timetick.TimeTickNotifier();
	public static com.weather.live.today.channel.weather.observers.dismiss.DismissNotifier dismissNotifier = new com.weather.live.today.channel.weather.observers.dismiss.DismissNotifier();
	public static com.weather.live.today.channel.weather.observers.reload.ReloadNotifier reloadNotifier = new com.weather.live.today.channel.weather.observers.reload.ReloadNotifier();
	public static String dayFragmentTag = "WeatherListDayFragment";
	public static String hourFragmentTag = "WeatherListHourFragment";
	public static String supportEmail = "support@weatherapp.example";
	public static boolean debugMode = false;
	// Counts detail fragment views created; only incremented.
	public static int instanceCount = 0;
	// Item types of WeatherListAdapter.
	public static final String HOURLY = "HOURLY";
	public static final String DAILY = "DAILY";
	// Ad unit ids, placeholders like the ad ids in strings.xml.
	public static final String BANNER_AD_ID = "banner_ads";
	/**
	 * BANNER_AD_ID, HOME_BANNER_AD and DETAIL_BANNER_AD hold the same value, so code cannot tell
	 * them apart by value.
	 */
	public static final String HOME_BANNER_AD = "banner_ads";
	public static final String HOME_NATIVE_AD = "banner_medium_ads_page";
	public static final String DETAIL_BANNER_AD = "banner_ads";
}
