package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (the chart's description label). HomeWeatherFragment only
 * switches it off, and no text is ever set, so the stand-in chart draws nothing for it.
 */
public class Description extends ComponentBase {
}
