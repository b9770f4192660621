/*
 * A View that imitates the library's bar chart with less work: onDraw computes the range, labels
 * and bars straight from the kept data, and it draws no value labels above the bars, which the
 * library draws by default.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart's BarChart (Maven Central doesn't serve the library): keeps the data
 * and components, and draws either the no-data text or the bars of the visible data sets scaled
 * between the left axis minimum and maximum, with the left axis line and labels when that axis is
 * enabled. Legend, description, x axis and right axis are kept but not drawn; touch does nothing.
 */
public class BarChart extends View {

    private static final int NO_DATA_TEXT_COLOR = Color.rgb(247, 189, 51);

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        this.noDataText = text != null ? text : "";
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /** Null allowed. */
    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Null until setData. */
    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = 10f * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);

        if (data == null) {
            if (noDataText.length() > 0) {
                paint.setColor(NO_DATA_TEXT_COLOR);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }

        // The left axis range; while it is empty, 0 up to the largest value.
        float min = axisLeft.getAxisMinimum();
        float max = axisLeft.getAxisMaximum();
        // When the maximum is not above the minimum, this stub uses 0 up to the tallest bar, so
        // negative bars are clamped at 0 and spaceTop is ignored. The library instead computes any
        // unset end from the data and adds the top space.
        if (max <= min) {
            min = 0f;
            max = largestValue();
            if (max <= min) {
                max = min + 1f;
            }
        }

        int labelCount = axisLeft.getLabelCount();
        // Any count from 0 up is drawn as given and spaced evenly, whereas the library keeps the
        // label count between 2 and 25.
        String[] labels = new String[Math.max(labelCount, 0)];
        float[] labelValues = new float[labels.length];
        float labelWidth = 0f;
        for (int i = 0; i < labels.length; i++) {
            labelValues[i] = labels.length == 1 ? min : min + i * (max - min) / (labels.length - 1);
            labels[i] = axisLeft.getValueFormatter().getFormattedValue(labelValues[i], axisLeft);
            labelWidth = Math.max(labelWidth, paint.measureText(labels[i]));
        }
        boolean drawLeftAxis = axisLeft.isEnabled();
        boolean labelsOutside = axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float gap = textSize / 2f;

        float left = getPaddingLeft() + (drawLeftAxis && labelsOutside ? labelWidth + gap : 0f);
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textSize;
        float bottom = getHeight() - getPaddingBottom() - textSize;
        if (right <= left || bottom <= top) {
            return;
        }

        drawBars(canvas, min, max, left, top, right, bottom);

        if (drawLeftAxis) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(axisLeft.getAxisLineWidth());
            canvas.drawLine(left, top, left, bottom, paint);

            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(labelsOutside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float labelX = labelsOutside ? left - gap : left + gap;
            for (int i = 0; i < labels.length; i++) {
                float y = toY(labelValues[i], min, max, top, bottom);
                canvas.drawText(labels[i], labelX, y + textSize / 3f, paint);
            }
        }
    }

    /** Each bar is barWidth x units wide, centred on its x, from the baseline (0 kept in range). */
    private void drawBars(Canvas canvas, float min, float max, float left, float top, float right, float bottom) {
        float halfWidth = data.getBarWidth() / 2f;
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            if (!set.isVisible()) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX();
                xMin = Math.min(xMin, x - halfWidth);
                xMax = Math.max(xMax, x + halfWidth);
            }
        }
        if (xMin > xMax) {
            return;
        }
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }

        float baseline = toY(0f, min, max, top, bottom);
        float scaleX = (right - left) / (xMax - xMin);
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            if (!set.isVisible()) {
                continue;
            }
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float barLeft = left + (entry.getX() - halfWidth - xMin) * scaleX;
                float barRight = left + (entry.getX() + halfWidth - xMin) * scaleX;
                float y = toY(entry.getY(), min, max, top, bottom);
                canvas.drawRect(barLeft, Math.min(y, baseline), barRight, Math.max(y, baseline), paint);
            }
        }
    }

    /** Screen y of an axis value, clamped to the axis range. */
    private static float toY(float value, float min, float max, float top, float bottom) {
        float clamped = Math.max(min, Math.min(max, value));
        return bottom - (clamped - min) / (max - min) * (bottom - top);
    }

    private float largestValue() {
        float largest = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                largest = Math.max(largest, set.getEntryForIndex(i).getY());
            }
        }
        return largest;
    }
}
