package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis (Maven Central doesn't serve the library): only the AxisBase
 * settings; BarChart draws no x axis.
 */
public class XAxis extends AxisBase {
}
