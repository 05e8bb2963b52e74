// Stand-in for MPAndroidChart's LineChart: a View that draws its data sets as lines (in their colours and widths)
// against an x axis and a left and right y axis, with x labels from the XAxis' ValueFormatter, a legend, and the
// no-data text when it has no points. A tap (or a drag, while highlight-per-drag is on) selects the nearest point:
// the listener is told, cross lines are drawn through it and the marker is refreshed and drawn there.
// It does not drag, scale or zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public class LineChart extends View {

    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private OnChartValueSelectedListener mSelectionListener;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    /**
     * This stub never draws the description, unlike MPAndroidChart, which draws the description
     * text in the chart's corner while it is enabled.
     */
    private final Description mDescription = new Description();
    /**
     * Values drawn on the points always use this default formatter, unlike MPAndroidChart, which
     * uses each data set's own value formatter.
     */
    private final ValueFormatter mValueFormatter = new ValueFormatter() {
    };
    private MarkerView mMarker;
    private boolean mTouchEnabled = true;
    private boolean mHighlightPerDrag = true;
    private boolean mDrawBorders;
    private boolean mDrawGridBackground = true;
    private Highlight mHighlight;
    private Entry mHighlightEntry;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /** Plot area, in pixels; set on each draw. */
    private final RectF mContent = new RectF();
    private final float mDensity;

    /**
     * Only this constructor exists here, unlike MPAndroidChart, which also offers a Context-only
     * constructor for charts built in code.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public MarkerView getMarker() {
        return mMarker;
    }

    /** Replaces the data; the selection is dropped. */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
        notifyDataSetChanged();
        // This stub redraws by itself, unlike MPAndroidChart, whose setData leaves the caller to
        // call invalidate() to show the new data.
        invalidate();
    }

    public LineData getLineData() {
        return mData;
    }

    /** Recomputes the axes' ranges and labels from the data (call after the data or the axis settings changed). */
    public void notifyDataSetChanged() {
        if (!hasData()) {
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax(), 0f);
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT), 0.1f);
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT), 0.1f);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** True: dragging over the chart moves the selection; false: only a tap selects. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDrag = enabled;
    }

    /** Outline around the plot area. */
    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** Light grey fill behind the plot area. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** This chart never drags, so this is ignored. */
    public void setDragEnabled(boolean enabled) {
    }

    /** This chart never scales, so this is ignored. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** This chart never zooms, so this is ignored. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This chart never drags, so there is no deceleration; ignored. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Whether a segment is drawn between two neighbouring points of a line; subclasses may leave gaps. */
    protected boolean drawsSegment(Entry from, Entry to) {
        return true;
    }

    private boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private float dp(float value) {
        return value * mDensity;
    }

    private Paint textPaint(ComponentBase c, Paint.Align align) {
        mTextPaint.setTextSize(dp(c.getTextSize()));
        mTextPaint.setColor(c.getTextColor());
        mTextPaint.setTextAlign(align);
        return mTextPaint;
    }

    private Paint linePaint(int color, float widthDp) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(dp(widthDp));
        mPaint.setPathEffect(null);
        return mPaint;
    }

    private YAxis axisOf(LineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    private float toPixelX(float x) {
        return mContent.left + (x - mXAxis.mAxisMin) / (mXAxis.mAxisMax - mXAxis.mAxisMin) * mContent.width();
    }

    private float toPixelY(YAxis axis, float y) {
        return mContent.bottom - (y - axis.mAxisMin) / (axis.mAxisMax - axis.mAxisMin) * mContent.height();
    }

    private float maxLabelWidth(AxisBase axis) {
        textPaint(axis, Paint.Align.LEFT);
        float max = 0;
        for (float v : axis.mEntries) {
            max = Math.max(max, mTextPaint.measureText(axis.getValueFormatter().getFormattedValue(v)));
        }
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText == null ? "" : mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        calculateContent();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, mAxisLeft);
        drawYAxis(canvas, mAxisRight);
        drawLines(canvas);
        if (mDrawBorders) {
            canvas.drawRect(mContent, linePaint(Color.BLACK, 1f));
        }
        drawHighlight(canvas);
        drawLegend(canvas);
    }

    /** Leaves room around the plot area for the legend and the axis labels. */
    private void calculateContent() {
        float pad = dp(5f);
        float left = pad, top = pad, right = pad, bottom = pad;
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled()) {
            float h = dp(mLegend.getTextSize()) + 2 * pad;
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                bottom += h;
            } else {
                top += h;
            }
        }
        if (mXAxis.isEnabled()) {
            double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
            float h = (float) (Math.abs(Math.sin(angle)) * maxLabelWidth(mXAxis)
                    + Math.abs(Math.cos(angle)) * dp(mXAxis.getTextSize())) + pad;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += h;
            } else {
                top += h;
            }
        }
        if (mAxisLeft.isEnabled()) {
            left += maxLabelWidth(mAxisLeft) + pad;
        }
        if (mAxisRight.isEnabled()) {
            right += maxLabelWidth(mAxisRight) + pad;
        }
        mContent.set(left, top, getWidth() - right, getHeight() - bottom);
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? mContent.bottom : mContent.top;
        float textSize = dp(mXAxis.getTextSize());
        float labelY = bottom ? lineY + dp(5f) + textSize : lineY - dp(5f);
        for (float v : mXAxis.mEntries) {
            float x = toPixelX(v);
            if (mXAxis.isDrawGridLinesEnabled()) {
                linePaint(Color.LTGRAY, 1f).setPathEffect(mXAxis.getGridDashPathEffect());
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
            String label = mXAxis.getValueFormatter().getFormattedValue(v);
            Paint p = textPaint(mXAxis, Paint.Align.CENTER);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = p.measureText(label) / 2;
                x = Math.max(mContent.left + half, Math.min(x, mContent.right - half));
            }
            int saveId = canvas.save();
            canvas.rotate(mXAxis.getLabelRotationAngle(), x, labelY - textSize / 3);
            canvas.drawText(label, x, labelY, p);
            canvas.restoreToCount(saveId);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContent.left, lineY, mContent.right, lineY, linePaint(Color.GRAY, 1f));
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float lineX = left ? mContent.left : mContent.right;
        float textSize = dp(axis.getTextSize());
        for (float v : axis.mEntries) {
            float y = toPixelY(axis, v);
            if (axis.isDrawGridLinesEnabled()) {
                linePaint(Color.LTGRAY, 1f).setPathEffect(axis.getGridDashPathEffect());
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            Paint p = textPaint(axis, left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v), left ? lineX - dp(5f) : lineX + dp(5f),
                    y + textSize / 3, p);
        }
        if (axis.isDrawZeroLineEnabled() && axis.mAxisMin <= 0 && axis.mAxisMax >= 0) {
            float y = toPixelY(axis, 0);
            canvas.drawLine(mContent.left, y, mContent.right, y, linePaint(Color.GRAY, 1f));
        }
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(lineX, mContent.top, lineX, mContent.bottom, linePaint(Color.GRAY, 1f));
        }
    }

    private void drawLines(Canvas canvas) {
        int saveId = canvas.save();
        canvas.clipRect(mContent);
        for (LineDataSet set : mData.getDataSets()) {
            YAxis axis = axisOf(set);
            mPath.reset();
            Entry prev = null;
            for (Entry e : set.getEntries()) {
                float x = toPixelX(e.getX());
                float y = toPixelY(axis, e.getY());
                if (prev == null || !drawsSegment(prev, e)) {
                    mPath.moveTo(x, y);
                } else {
                    // Only the stepped mode is treated specially here: the cubic and horizontal
                    // Bezier modes are drawn as straight segments, unlike MPAndroidChart, which
                    // draws them as curves.
                    if (set.getMode() == LineDataSet.Mode.STEPPED) {
                        mPath.lineTo(x, toPixelY(axis, prev.getY()));
                    }
                    mPath.lineTo(x, y);
                }
                prev = e;
            }
            canvas.drawPath(mPath, linePaint(set.getColor(), set.getLineWidth()));
            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                List<Entry> entries = set.getEntries();
                for (int i = 0; i < entries.size(); i++) {
                    mPaint.setColor(set.getCircleColor(i));
                    canvas.drawCircle(toPixelX(entries.get(i).getX()), toPixelY(axis, entries.get(i).getY()),
                            dp(set.getCircleRadius()), mPaint);
                }
            }
        }
        canvas.restoreToCount(saveId);
        if (mData.isDrawValuesEnabled()) {
            mTextPaint.setTextSize(dp(mData.getValueTextSize()));
            mTextPaint.setColor(mData.getValueTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (LineDataSet set : mData.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    canvas.drawText(mValueFormatter.getFormattedValue(e.getY()), toPixelX(e.getX()),
                            toPixelY(axisOf(set), e.getY()) - dp(5f), mTextPaint);
                }
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (mHighlight == null || mHighlight.getDataSetIndex() >= mData.getDataSets().size()) {
            return;
        }
        LineDataSet set = mData.getDataSets().get(mHighlight.getDataSetIndex());
        float x = toPixelX(mHighlightEntry.getX());
        float y = toPixelY(axisOf(set), mHighlightEntry.getY());
        linePaint(set.getHighLightColor(), set.getHighlightLineWidth()).setPathEffect(set.getDashPathEffectHighlight());
        canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        if (mMarker != null) {
            mMarker.refreshContent(mHighlightEntry, mHighlight);
            MPPointF offset = mMarker.getOffset();
            // Keep the marker inside the chart.
            float left = Math.max(0, Math.min(x + offset.x, getWidth() - mMarker.getWidth()));
            float top = Math.max(0, Math.min(y + offset.y, getHeight() - mMarker.getHeight()));
            mMarker.draw(canvas, left - offset.x, top - offset.y);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) {
            return;
        }
        Paint p = textPaint(mLegend, Paint.Align.LEFT);
        float textSize = dp(mLegend.getTextSize());
        float formSize = dp(8f), formGap = dp(4f), entryGap = dp(10f), pad = dp(5f);
        List<LineDataSet> sets = mData.getDataSets();
        float total = 0;
        for (LineDataSet set : sets) {
            total += formSize + formGap + p.measureText(label(set)) + entryGap;
        }
        total -= entryGap;
        boolean inside = mLegend.isDrawInsideEnabled();
        float areaLeft = inside ? mContent.left : 0, areaRight = inside ? mContent.right : getWidth();
        float x;
        if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
            x = areaLeft + pad;
        } else if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
            x = areaRight - pad - total;
        } else {
            x = (areaLeft + areaRight - total) / 2;
        }
        float baseline = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM
                ? (inside ? mContent.bottom : getHeight()) - pad - p.descent()
                : (inside ? mContent.top : 0) + pad + textSize;
        float formY = baseline - textSize / 3;
        for (LineDataSet set : sets) {
            // Any form other than LINE is drawn as a square here, so a circle form also shows a
            // square, unlike MPAndroidChart, which draws circles.
            if (mLegend.getForm() == Legend.LegendForm.LINE) {
                canvas.drawLine(x, formY, x + formSize, formY, linePaint(set.getColor(), 3f));
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor());
                canvas.drawRect(x, formY - formSize / 2, x + formSize, formY + formSize / 2, mPaint);
            }
            x += formSize + formGap;
            canvas.drawText(label(set), x, baseline, p);
            x += p.measureText(label(set)) + entryGap;
        }
    }

    private static String label(LineDataSet set) {
        return set.getLabel() == null ? "" : set.getLabel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // Selection here comes straight from the raw up and move events, unlike MPAndroidChart,
        // which detects taps and drags through its own gesture handling.
        if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_MOVE && mHighlightPerDrag)) {
            selectNearest(event.getX(), event.getY());
        }
        return true;
    }

    /** Selects the point nearest to (px, py) among the sets that allow highlighting, and tells the listener. */
    private void selectNearest(float px, float py) {
        List<LineDataSet> sets = mData.getDataSets();
        Entry best = null;
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            LineDataSet set = sets.get(i);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (Entry e : set.getEntries()) {
                float dx = toPixelX(e.getX()) - px;
                float dy = toPixelY(axisOf(set), e.getY()) - py;
                // The nearest point is found by plain pixel distance over every point of every
                // highlightable set, unlike MPAndroidChart, which first picks the closest x value
                // and then the closest set at that x.
                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    best = e;
                    bestSet = i;
                }
            }
        }
        // Tapping the point that is already selected keeps it selected and tells the listener
        // nothing, unlike MPAndroidChart, which clears the selection on a second tap of the same
        // point.
        if (best == null) {
            if (mHighlight != null) {
                mHighlight = null;
                mHighlightEntry = null;
                if (mSelectionListener != null) {
                    mSelectionListener.onNothingSelected();
                }
            }
        } else if (best != mHighlightEntry) {
            mHighlight = new Highlight(best.getX(), best.getY(), bestSet);
            mHighlightEntry = best;
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(best, mHighlight);
            }
        }
        invalidate();
    }
}
