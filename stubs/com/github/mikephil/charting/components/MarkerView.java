// Stand-in for MPAndroidChart's MarkerView: a RelativeLayout inflated from a layout id, refreshed with the
// selected point (refreshContent) and then drawn by the chart at that point, shifted by getOffset().
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    private final MPPointF mOffset = new MPPointF(0, 0);

    public MarkerView(Context context, int layoutResource) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Shift of the marker's top-left corner from the point. */
    public MPPointF getOffset() {
        return mOffset;
    }

    /** Called with the selected point before drawing; subclasses fill their views, then call this to lay them out. */
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Draws the marker for the point at (posX, posY) in the chart's pixels. */
    public void draw(Canvas canvas, float posX, float posY) {
        // Only the plain offset is used here. MPAndroidChart uses getOffsetForDrawingAtPoint,
        // which can shift the marker to keep it inside the chart.
        MPPointF offset = getOffset();
        int saveId = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
