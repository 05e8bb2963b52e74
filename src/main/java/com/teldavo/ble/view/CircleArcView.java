/*
 * Draws a half-circle progress gauge. A full upper semicircle is drawn in one color, and a second
 * arc over it sweeps the progress fraction of 180 degrees. The fraction is printed as a percentage
 * at the vertical center, with an optional tag text above it. Colors, stroke width and text sizes
 * come from XML attributes read once in the two-argument constructor. Callers set a maximum and a
 * progress, or call setParams to animate the progress from zero; each progress change invalidates
 * the view so onDraw recomputes the fraction. onMeasure builds the arc bounds that onDraw uses, so
 * it must run first.
 */
package com.teldavo.ble.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.teldavo.ble.R;

import java.text.DecimalFormat;

public class CircleArcView extends View {
    private Paint paintMax;
    private Paint paintMin;
    private Paint paintTagText;
    private Paint paintRatioText;

    private float lineWidth;
    private float text_TagSize;
    private float text_RatioSize;
    private int colorArcMax;
    private int colorArcMin;
    private int colorArc_TagText;
    private int colorArc_RatioText;
    private RectF rectf;
    /**
     * Denominator of the drawn fraction; while it stays 0, onDraw leaves ratio at its last value,
     * which starts at 0.
     */
    private float totalCount = 0f;
    private float childCount = 0f;
    private String topTagTxt = "";
    private String ratioStr;
    /**
     * Formats the fraction as a percent with at most one decimal, so 0.456 becomes 45.6% and 1
     * becomes 100%.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("##.#%");
    private float ratio = 0;


    /**
     * Built without attributes, the paints stay null, so the null check in onDraw skips all
     * drawing.
     */
    public CircleArcView(Context context) {
        super(context);
    }

    public CircleArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    /**
     * 初始化画笔
     */
    private void initPaint(Context context, AttributeSet attrs) {
        //获取自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleArcView);
        // Attributes are read by their index in the CircleArcView styleable, as generated in
        // R.styleable.
        lineWidth = typedArray.getDimension(R.styleable.CircleArcView_arcLineWidth, 10);
        text_TagSize = typedArray.getDimension(R.styleable.CircleArcView_tagTextSize, 10);
        text_RatioSize = typedArray.getDimension(R.styleable.CircleArcView_ratioTextSize, 10);


        colorArcMax = typedArray.getColor(R.styleable.CircleArcView_arcMaxColor, Color.BLUE);
        colorArcMin = typedArray.getColor(R.styleable.CircleArcView_arcMinColor, Color.RED);
        colorArc_TagText = typedArray.getColor(R.styleable.CircleArcView_tagTextColor, Color.BLACK);
        colorArc_RatioText = typedArray.getColor(R.styleable.CircleArcView_ratioTextColor, Color.BLACK);


        // Both arc paints share the stroke width and round caps, so the progress arc lies exactly
        // over the background arc with rounded ends.
        paintMax = new Paint();
        paintMax.setAntiAlias(true);
        paintMax.setColor(colorArcMax);
        paintMax.setStrokeWidth(lineWidth);
        paintMax.setStyle(Paint.Style.STROKE);
        paintMax.setStrokeCap(Paint.Cap.ROUND);

        paintMin = new Paint();
        paintMin.setAntiAlias(true);
        paintMin.setColor(colorArcMin);
        paintMin.setStrokeWidth(lineWidth);
        paintMin.setStyle(Paint.Style.STROKE);
        paintMin.setStrokeCap(Paint.Cap.ROUND);

        paintTagText = new Paint();
        paintTagText.setAntiAlias(true);
        paintTagText.setColor(colorArc_TagText);
        paintTagText.setStyle(Paint.Style.FILL);
        paintTagText.setTextSize(text_TagSize);

        paintRatioText = new Paint();
        paintRatioText.setAntiAlias(true);
        paintRatioText.setColor(colorArc_RatioText);
        paintRatioText.setStyle(Paint.Style.FILL);
        paintRatioText.setTextSize(text_RatioSize);

        // Recycling returns the TypedArray to the system; every value needed later has already
        // been copied into fields.
        typedArray.recycle();
    }

    /**
     * 设置最大进度数
     */
    public void setMaxCount(float maxCount) {
        // Does not invalidate; the new maximum shows on the next redraw, such as the one
        // setProgress triggers.
        this.totalCount = maxCount;
    }

    /**
     * 设置当前进度
     */
    public synchronized void setProgress(float progress) {
        this.childCount = progress;
        invalidate();
    }

    /**
     * 设置顶部Tag
     */
    public void setTopTag(String topTag) {
        this.topTagTxt = topTag;
        invalidate();
    }

    /**
     * 同时设置顶部TAG和当前进度数(动画)
     */
    public synchronized void setParams(final String topTag, final float childCount, float maxCount, int time) {
        // The tag is stored without invalidating here; the first animation frame's setProgress
        // call redraws it.
        this.topTagTxt = topTag;
        setMaxCount(maxCount);
        // Animates from 0 to the target, so each call restarts the gauge from empty. For example,
        // childCount 50, maxCount 200 and time 2 sweep the arc from 0 to 45 degrees over 2000 ms.
        ValueAnimator animator = ObjectAnimator.ofFloat(0, childCount);
        animator.setDuration(time * 1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                setProgress(value);
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Fallback size in pixels for a dimension measured AT_MOST, as with wrap_content; when
        // neither mode is AT_MOST, the size set by super.onMeasure stands.
        int whSpaceDefValue = 160;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(whSpaceDefValue, whSpaceDefValue);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(whSpaceDefValue, height);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(width, whSpaceDefValue);
        }

        // Insetting by the full stroke width keeps the stroke, which is centered on the oval's
        // edge, inside the view; unequal width and height give an elliptical arc.
        rectf = new RectF(lineWidth, lineWidth, getMeasuredWidth() - (lineWidth), getMeasuredHeight() - (lineWidth));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paintMax != null && paintMin != null && paintTagText != null && paintRatioText != null) {
            if (totalCount != 0) {
                // For example, childCount 50 and totalCount 200 give 0.25.
                ratio = childCount / totalCount;
            }
            // Start angle 180 is the leftmost point and a positive sweep runs clockwise on screen,
            // so these arcs cover the upper half. A ratio of 0.25 sweeps 45 degrees, and a ratio
            // above 1 runs past the right end.
            canvas.drawArc(rectf, 180, 180, false, paintMax);
            canvas.drawArc(rectf, 180, ratio * 180, false, paintMin);

            //画中间文字
            ratioStr = decimalFormat.format(ratio);
            float width = paintRatioText.measureText("" + ratioStr, 0, ("" + ratioStr).length());
            // Centers the text horizontally; with the baseline at half the height, the percentage
            // glyphs sit just above the center line.
            float indentWidth = getWidth() / 2 - width / 2;//缩进值
            Paint.FontMetricsInt fm = paintRatioText.getFontMetricsInt();
            float preciseHeight = (fm.bottom - fm.top) / 2 - fm.bottom;
            float baseLine = getHeight() / 2;
            if (!TextUtils.isEmpty(ratioStr)) {
                canvas.drawText("" + ratioStr, indentWidth, baseLine, paintRatioText);

            }

            //画顶部字样
            if (!TextUtils.isEmpty(topTagTxt)) {
                float width1 = paintTagText.measureText("" + topTagTxt, 0, ("" + topTagTxt).length());//测量字符串长度
                float indentWidth1 = getWidth() / 2 - width1 / 2;//文字的缩进值

                Paint.FontMetricsInt fm1 = paintTagText.getFontMetricsInt();
                float preciseHeight1 = (fm1.bottom - fm1.top) / 2 - fm1.bottom;
                // Puts the tag baseline 60 pixels plus half the ratio paint's font height above
                // the percentage baseline, using the ratio paint's metrics rather than the tag's.
                float baseLine1 = getHeight() / 2 - (fm.bottom - fm.top) / 2 - 60;
                canvas.drawText("" + topTagTxt, indentWidth1, baseLine1, paintTagText);

            }
        }
    }
}
