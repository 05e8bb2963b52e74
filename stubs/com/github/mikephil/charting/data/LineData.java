// Stand-in for MPAndroidChart's LineData: the data sets of one chart, their x range and their y range per axis,
// and whether (and how) each point's value is written next to it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> mDataSets = new ArrayList<>();
    private float mXMin, mXMax;
    /** Indexed by YAxis.AxisDependency.ordinal(). */
    private final float[] mYMin = new float[2];
    private final float[] mYMax = new float[2];
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 9f;
    private boolean mDrawValues = true;

    public LineData(LineDataSet... dataSets) {
        mDataSets.addAll(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : mDataSets) {
            count += set.getEntries().size();
        }
        return count;
    }

    /** Removes every data set. */
    public void clearValues() {
        mDataSets.clear();
        notifyDataChanged();
    }

    /** Recomputes the ranges after the data sets or their entries changed. */
    public void notifyDataChanged() {
        mXMin = mYMin[0] = mYMin[1] = Float.MAX_VALUE;
        mXMax = mYMax[0] = mYMax[1] = -Float.MAX_VALUE;
        for (LineDataSet set : mDataSets) {
            int axis = set.getAxisDependency().ordinal();
            for (Entry e : set.getEntries()) {
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
                mYMin[axis] = Math.min(mYMin[axis], e.getY());
                mYMax[axis] = Math.max(mYMax[axis], e.getY());
            }
        }
        // An axis without data sets shows the other axis' range.
        for (int i = 0; i < 2; i++) {
            if (mYMin[i] > mYMax[i]) {
                mYMin[i] = mYMin[1 - i];
                mYMax[i] = mYMax[1 - i];
            }
        }
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin(YAxis.AxisDependency axis) {
        return mYMin[axis.ordinal()];
    }

    public float getYMax(YAxis.AxisDependency axis) {
        return mYMax[axis.ordinal()];
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    /** Value text size in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    /** Whether each point's y value is written above it. */
    public void setDrawValues(boolean enabled) {
        // Held once for all sets here. MPAndroidChart's LineData passes it to each data set, which
        // keeps its own flag.
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
