package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis: the horizontal axis of the stand-in LineChart, drawn along its
 * bottom (see AxisBase for what it holds).
 */
public class XAxis extends AxisBase {
}
