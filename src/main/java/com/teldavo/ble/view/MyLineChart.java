package com.teldavo.ble.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

/**
 * Line chart that leaves a gap instead of joining a point whose value equals the "no draw" value,
 * so such placeholder points break the line.
 */
public class MyLineChart extends LineChart {

    /**
     * NaN never equals itself, so until a value is set every segment is drawn.
     */
    private float noDrawLineValue = Float.NaN;

    public MyLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Points with exactly this y value are not joined to their neighbours. */
    public void setNoDrawLineValue(float value) {
        noDrawLineValue = value;
    }

    @Override
    protected boolean drawsSegment(Entry from, Entry to) {
        // This is an exact float comparison, so the placeholder must be stored as exactly the set
        // value.
        return from.getY() != noDrawLineValue && to.getY() != noDrawLineValue;
    }
}
