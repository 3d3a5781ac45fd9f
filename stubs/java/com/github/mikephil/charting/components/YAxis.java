package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis: the left or right vertical axis of the stand-in LineChart (see
 * AxisBase for what it holds).
 */
public class YAxis extends AxisBase {
}
