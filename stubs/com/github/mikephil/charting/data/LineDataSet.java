// Stand-in for MPAndroidChart's LineDataSet: one line's points, label, colour, width, axis and highlight look.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    /** LINEAR joins points straight; STEPPED goes across, then up or down. */
    public enum Mode {
        /**
         * MPAndroidChart also has CUBIC_BEZIER and HORIZONTAL_BEZIER.
         */
        LINEAR, STEPPED
    }

    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = ColorTemplate.getHoloBlue();
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private float mLineWidth = 1f;
    private Mode mMode = Mode.LINEAR;
    private boolean mDrawCircles = true;
    private final List<Integer> mCircleColors = new ArrayList<>();
    private float mCircleRadius = 4f;
    private boolean mHighlightEnabled = true;
    private int mHighLightColor = Color.rgb(255, 187, 115);
    private float mHighlightLineWidth = 0.5f;
    private DashPathEffect mHighlightDashPathEffect;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<Entry>();
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        // Stored as given here. MPAndroidChart caps it at 10 dp and keeps pixels.
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    /** Whether each point gets a dot. */
    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setCircleColor(int color) {
        mCircleColors.clear();
        mCircleColors.add(color);
    }

    /** Dot colours, used in turn; with none the dots take the line colour. */
    public void setCircleColors(int... colors) {
        mCircleColors.clear();
        for (int c : colors) {
            mCircleColors.add(c);
        }
    }

    public int getCircleColor(int index) {
        // With no colours set, dots take the line colour here. MPAndroidChart starts with one
        // fixed circle colour instead.
        return mCircleColors.isEmpty() ? mColor : mCircleColors.get(index % mCircleColors.size());
    }

    /** Dot radius in dp. */
    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public float getCircleRadius() {
        return mCircleRadius;
    }

    /** The area under the line is never filled by this stand-in (nothing turns filling on), so this is ignored. */
    public void setFillAlpha(int alpha) {
    }

    /** The area under the line is never filled by this stand-in (nothing turns filling on), so this is ignored. */
    public void setFillColor(int color) {
    }

    /** Whether a touch may select this set's points. */
    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    /** Colour of the cross lines through a selected point. */
    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    /** Width in dp of the cross lines through a selected point. */
    public void setHighlightLineWidth(float width) {
        mHighlightLineWidth = width;
    }

    public float getHighlightLineWidth() {
        return mHighlightLineWidth;
    }

    /** Cross lines dashed: dash and gap lengths in pixels. */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        mHighlightDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getDashPathEffectHighlight() {
        return mHighlightDashPathEffect;
    }
}
