package com.weather.live.today.channel.models;

/**
 * One day of the daily bar chart. The bar scale starts as the day's own spread; the caller then
 * sets the common scale (progressMax) and the range of the daily highs (min, max).
 */
public class BarChartItem {
    /**
     * First the value passed in, then replaced by the common scale the caller sets.
     */
    public int progressMax;
    public int tempMin;
    public int tempMax;
    /**
     * Stays 0 until the caller sets the range of the daily highs.
     */
    public int min;
    public int max;

    public BarChartItem(int progressMax, int tempMin, int tempMax) {
        this.progressMax = progressMax;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
    }
}
