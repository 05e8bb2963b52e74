// Stand-in for MPAndroidChart's AxisBase: an axis' range, its label values and how it draws its line, grid and labels.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    protected ValueFormatter mValueFormatter = new ValueFormatter() {
    };
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected DashPathEffect mGridDashPathEffect;
    protected int mLabelCount = 6;
    protected boolean mForceLabels;
    protected float mGranularity = 1f;
    /**
     * Enabled by default here. In MPAndroidChart, granularity starts disabled, and setGranularity
     * turns it on.
     */
    protected boolean mGranularityEnabled = true;
    protected boolean mCustomAxisMin;
    protected float mAxisMinimum;

    /** Range shown and label values, set by {@link #calculate}. */
    public float mAxisMin, mAxisMax;
    public float[] mEntries = new float[0];

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** Grid lines dashed: dash and gap lengths in pixels. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    /** Number of labels wanted; with force the labels are exactly that many, evenly spread, else they fall on round values. */
    public void setLabelCount(int count, boolean force) {
        // Counts above 25 are kept here. MPAndroidChart caps the label count at 25.
        mLabelCount = Math.max(2, count);
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    /** Smallest step between two labels, while granularity is enabled (the default). */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    /**
     * Sets the shown range from the data range, widened by spacePercent of it on both ends
     * (a custom minimum replaces the lower end), and computes the label values.
     */
    public void calculate(float dataMin, float dataMax, float spacePercent) {
        if (dataMin == dataMax) {
            dataMin -= 0.5f;
            dataMax += 0.5f;
        }
        float space = (dataMax - dataMin) * spacePercent;
        mAxisMin = mCustomAxisMin ? mAxisMinimum : dataMin - space;
        mAxisMax = Math.max(dataMax + space, mAxisMin + 1e-3f);
        float range = mAxisMax - mAxisMin;

        if (mForceLabels) {
            mEntries = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) {
                mEntries[i] = mAxisMin + range * i / (mLabelCount - 1);
            }
            return;
        }
        double interval = range / mLabelCount;
        if (mGranularityEnabled && interval < mGranularity) {
            interval = mGranularity;
        }
        // Round the step up to 1, 2 or 5 times a power of ten.
        double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
        double norm = interval / magnitude;
        interval = (norm > 5.0001 ? 10 : norm > 2.0001 ? 5 : norm > 1.0001 ? 2 : 1) * magnitude;
        double first = Math.ceil(mAxisMin / interval - 1e-6) * interval;
        int n = (int) Math.floor((mAxisMax - first) / interval + 1e-6) + 1;
        mEntries = new float[Math.max(0, n)];
        for (int i = 0; i < mEntries.length; i++) {
            mEntries[i] = (float) (first + i * interval);
        }
    }
}
