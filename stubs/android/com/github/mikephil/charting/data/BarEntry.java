package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry (Maven Central doesn't serve the library): one bar, x
 * position and height.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
