package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend. HomeWeatherFragment only switches it off (its one data set has
 * an empty label), so the stand-in chart draws nothing for it.
 */
public class Legend extends ComponentBase {
}
