package com.weather.live.today.channel.weather.observers.dismiss;

/**
 * WeatherConstants holds one instance. Nothing registers with it or calls it, so it has no members.
 */
public class DismissNotifier {
}
