package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase (Maven Central doesn't serve the library): keeps the axis
 * range, label count, value formatter and line width. Minimum and maximum start at 0; BarChart
 * falls back to 0 up to the largest value while the maximum is not above the minimum.
 */
public abstract class AxisBase extends ComponentBase {

    /** Used while no formatter is set: the plain float text of the value. */
    private static final IAxisValueFormatter DEFAULT_FORMATTER = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return String.valueOf(value);
        }
    };

    /**
     * Unlike MPAndroidChart, which computes an unset range from the data, both bounds start at 0.
     */
    private float axisMaximum;
    private float axisMinimum;
    private int labelCount = 6;
    private IAxisValueFormatter valueFormatter;
    private float axisLineWidth = 1f;

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** force is accepted for the caller; labels are always spaced evenly from minimum to maximum. */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** Never null: a plain number formatter while none is set. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
    }

    public void setAxisLineWidth(float width) {
        this.axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }
}
