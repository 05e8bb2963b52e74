/*
 * Draws a thin ring in the current text color around centered text. The constructors fix the
 * gravity and the stroke once. Each draw recolors the ring, then lets the text paint over it.
 */
package com.teldavo.ble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView with its text centered inside a circle, drawn in the text color behind the text
 * (the cell number in the cell voltage grid).
 */
public class CircleTextView extends TextView {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleTextView(Context context) {
        this(context, null);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        // The stroke is one density pixel wide, i.e. 1 dp.
        mCirclePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCirclePaint.setColor(getCurrentTextColor());
        // The radius is inset by the stroke width so the ring stays inside the view. For example,
        // a 40×30 px view at density 2 has stroke 2 and radius 15 − 2 = 13.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mCirclePaint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
        super.onDraw(canvas);
    }
}
