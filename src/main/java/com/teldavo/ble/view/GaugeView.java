/*
 * Draws a speedometer-style dial: a 270° track with a filled part, a ring of tick marks, a radial
 * pointer, a large numeric readout with its unit, and a smaller capacity arc with glow and percent
 * labels in the dial's bottom gap. The constructor reads sizes and colours from PanelView XML
 * attributes, onMeasure fixes mWidth and mHeight, and onDraw paints everything with one reused
 * Paint, calling drawArcText and then drawCapacityFG. Callers push new values through setPercent,
 * setUpdateInfo or setText; each stores the value and calls invalidate so the next onDraw picks it
 * up.
 */
package com.teldavo.ble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.teldavo.ble.R;
import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.DimenUtils;
import com.teldavo.ble.util.LogUtils;

/**
 * 仪表盘控件
 *
 */
public class GaugeView extends View {

    private static final String TAG = GaugeView.class.getName();
    private Context mContext;
    private int startAngle = -45;//起始角度
    private int endAngle = 225;//结束角度
    private int mainArcWidth = 10;//仪表盘主弧线宽度
    private int mainArcColor;//仪表盘主弧线颜色
    private int mainArcFgWidth = 30;//仪表盘主弧线完成部分宽度

    private int mainArcFgColor;//仪表盘主弧线完成部分颜色
    /**
     * Counts the gaps between ticks: onDraw draws tikeNum + 1 lines, so the default 135 gives 136
     * ticks 2° apart.
     */
    private int tikeNum = 135;//仪表盘刻度线条数
    private int tikeLen = 200;//刻度线长度
    private int tikeArcPadding = 20;//刻度线与完成部分弧线间距
    private int fingerLen = 40;//指针长度
    private int fingerWidth = 10;//指针宽度
    private int fingerColor;//指针颜色
    /**
     * Main dial value as a percent of the 270° sweep. It is not clamped, so values above 100 draw
     * past the end, and values at or below 0 draw no filled arc.
     */
    private int mPercent;//比例
    private float progress;//进度
    private int fontSize;//字体大小
    private int decimalSize;//小数部分字体大小
    /**
     * Set in onMeasure. onDraw uses mWidth / 2 as both the x and y centre, so the ticks, pointer
     * and text line up with the arcs only when the view is square.
     */
    private int mWidth;
    private int mHeight;
    private int mRectWidth;
    private int mRectHeight;
    private int mMinCircleRadius;
    private int mTextColor;
    private String unit;//单位
    private int unitSize;//单位的字体大小
    private int unitColor;//单位的字体颜色
    private int warnPercent;//预警充电量
    private int warnStartColor;//充电电池预警开始颜色
    private int warnEndColor;//充电电池预警结束颜色
    private int capacityPercent; //续航剩余程度百分比
    private int capacityBgColor; //续航电量背景色
    private int capacityFgColor; //续航电量前景色
    private int capacityFontSize; //续航字体大小
    private int capacityFontColor;//续航字体颜色
    private int capacityFontVoffset = -40;//续航字体垂直偏移
    private int capacityArcStartAngle = 47;//续航起始角度(参照0度是水平向右,逆时针旋转)47
    /**
     * A capacityPercent at or below this value turns the filled capacity arc and its glow red.
     */
    private int capacityWarnPercent = 25;//续航警示百分比
    private int capacityArcSweepAngle = 86;//续航弧线长度(参照0度是水平向右,逆时针旋转)

    private float mTikeWidth;

    /**
     * drawArcText replaces this with its normalized, formatted form, so after a draw it no longer
     * holds the caller's raw string.
     */
    private String mText = "";

    private int mArcColor;            //仪表盘颜色
    private int mMinCircleColor;            //指针颜色
    private int mTikeCount = 180;        //仪表盘刻度总个数
    private int mTextSize;                    //显示文本字号
    private boolean isShowArcText = true;
    private int mScendArcWidth;
    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Attributes are read by their index in the PanelView styleable, as generated in
        // R.styleable.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PanelView, defStyleAttr, 0);
        mainArcWidth = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_mainArcWidth, DimenUtils.sp2px(mContext, 3));
        mainArcColor = mTypedArray.getColor(R.styleable.PanelView_mainArcColor, Color.parseColor("#7AC5CD"));
        mainArcFgWidth = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_mainArcFgWidth, DimenUtils.sp2px(mContext, 10));
        mainArcFgColor = mTypedArray.getColor(R.styleable.PanelView_mainArcFgColor, Color.parseColor("#00FFFF"));
        tikeNum = mTypedArray.getInteger(R.styleable.PanelView_tikeNum, 135);
        tikeLen = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_tikeLen, DimenUtils.sp2px(mContext, 20));
        tikeArcPadding = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_tikeArcPadding, DimenUtils.sp2px(mContext, 3));
        fingerLen = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_fingerLen, DimenUtils.sp2px(mContext, 60));
        fingerWidth = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_fingerWidth, DimenUtils.sp2px(mContext, 3));
        fingerColor = mTypedArray.getColor(R.styleable.PanelView_fingerColor, Color.parseColor("#00BFFF"));
        progress = mTypedArray.getFloat(R.styleable.PanelView_progress, 0f);
        fontSize = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_fontSize, DimenUtils.sp2px(mContext, 70));
        decimalSize = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_decimalSize, DimenUtils.sp2px(mContext, 40));
        unit = mTypedArray.getString(R.styleable.PanelView_unit);
        unitSize = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_unitSize, DimenUtils.sp2px(mContext, 18));
        unitColor = mTypedArray.getColor(R.styleable.PanelView_unitColor, Color.parseColor("#ffffff"));
        warnPercent = mTypedArray.getInteger(R.styleable.PanelView_warnPercent, 60);
        warnStartColor = mTypedArray.getColor(R.styleable.PanelView_warnStartColor, Color.parseColor("#FFA500"));
        warnEndColor = mTypedArray.getColor(R.styleable.PanelView_warnEndColor, Color.parseColor("#FF0000"));
        capacityPercent = mTypedArray.getInteger(R.styleable.PanelView_capacityPercent, 0);
        capacityBgColor = mTypedArray.getColor(R.styleable.PanelView_capacityBgColor, Color.parseColor("#FF87CEEB"));
        capacityFgColor = mTypedArray.getColor(R.styleable.PanelView_capacityFgColor, Color.parseColor("#7CFC00"));
        capacityFontSize = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_capacityFontSize, DimenUtils.sp2px(mContext, 12));
        capacityFontColor = mTypedArray.getColor(R.styleable.PanelView_capacityFontColor, Color.parseColor("#FFFFFF"));

        mArcColor = mTypedArray.getColor(R.styleable.PanelView_arcColor, Color.parseColor("#5FB1ED"));
        mMinCircleColor = mTypedArray.getColor(R.styleable.PanelView_minCircleColor, Color.parseColor("#C9DEEE"));
        mTikeCount = mTypedArray.getInt(R.styleable.PanelView_tikeTotal, 180);
        // This default of 24 is raw pixels, unlike the other size defaults, which go through
        // DimenUtils.
        mTextSize = mTypedArray.getDimensionPixelSize(R.styleable.PanelView_android_textSize, 24);
        mText = mTypedArray.getString(R.styleable.PanelView_android_text);
        mScendArcWidth = 50;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an EXACTLY spec is honoured. AT_MOST and UNSPECIFIED both fall back to 200dp per
        // side, even when the parent's AT_MOST bound is smaller.
        final int widthModeSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthModeSpec = MeasureSpec.getMode(widthMeasureSpec);
        final int heightModeSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightModeSpec = MeasureSpec.getMode(heightMeasureSpec);

        if (widthModeSpec == MeasureSpec.EXACTLY) {
            mWidth = widthModeSize;
        } else {
            mWidth = DimenUtils.dip2px(mContext, 200);
        }
        if (heightModeSpec == MeasureSpec.EXACTLY) {
            mHeight = heightModeSize;
        } else {
            mHeight = DimenUtils.dip2px(mContext, 200);
        }
        Log.e("wing", "" + mWidth);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();
        p.setStrokeWidth(mainArcWidth);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(mainArcColor);
        // The thin track runs clockwise from 135° through 405°, leaving the bottom 90° open for
        // the capacity arc. Its rect is inset by mainArcFgWidth - mainArcWidth / 2, so the
        // stroke's inner edge meets the inner edge of the thicker band drawn next, whose rect is
        // inset by half its own width.
        canvas.drawArc(new RectF(mainArcFgWidth - mainArcWidth / 2, mainArcFgWidth - mainArcWidth / 2, mWidth - mainArcFgWidth + mainArcWidth / 2, mHeight - mainArcFgWidth + mainArcWidth / 2), 135, 270, false, p);

        p.setStrokeWidth(mainArcFgWidth);
        p.setColor(mainArcFgColor);
        RectF mainArcFgRectF = new RectF(mainArcFgWidth / 2, mainArcFgWidth / 2, mWidth - mainArcFgWidth / 2, mHeight - mainArcFgWidth / 2);
        // The cast to float comes before the division so fractions survive: mPercent 50 gives 50 /
        // 100 * 270 = 135°, ending the filled arc straight up at 270°.
        float fill = (float) mPercent / 100 * 270;
        if (fill > 0) {
            canvas.drawArc(mainArcFgRectF, 135, fill, false, p);
        }
        p.setColor(mainArcColor);
        p.setStrokeWidth(3);
        // Ticks sit inside the foreground band, tikeArcPadding away from it, and reach tikeLen
        // pixels inward.
        int tikeOutRadius = mWidth / 2 - mainArcFgWidth - tikeArcPadding;
        int tikeInRadius = tikeOutRadius - tikeLen;
        float rAngle = 270f / tikeNum;
        for (int i = 0; i <= tikeNum; i++) {
            float processAngle = rAngle * i;
            // Tick angles use the convention of getXByAngle and getYByAngle, where 0 is the
            // leftmost point and angles grow clockwise. Subtracting 180 from the canvas angle maps
            // the start at 135° to -45 for the first tick, and the last tick lands at 225.
            float arcAngle = processAngle + 135 - 180;
            // A tick is highlighted when its offset is below fill. With tikeNum 135 and mPercent
            // 50, ticks 0 to 67 (offsets 0° to 134°) take mainArcFgColor.
            if (processAngle < fill) {
                p.setColor(mainArcFgColor);
            } else {
                p.setColor(mainArcColor);
            }
            canvas.drawLine(getXByAngle(mWidth / 2, tikeInRadius, arcAngle), getYByAngle(mWidth / 2, tikeInRadius, arcAngle), getXByAngle(mWidth / 2, tikeOutRadius, arcAngle), getYByAngle(mWidth / 2, tikeOutRadius, arcAngle), p);
        }
        p.setColor(fingerColor);
        p.setStrokeWidth(fingerWidth);

        // The pointer uses the same angle convention: fill 0 points at -45, the bottom-left start,
        // and fill 270 points at 225. It runs from fingerLen inside the rim out to radius mWidth /
        // 2.
        float angle = fill - 45;
        float fingerInRadius = (mWidth / 2 - fingerLen);
        float xByAngle = getXByAngle(mWidth / 2, fingerInRadius, angle);
        float yByAngle = getYByAngle(mWidth / 2, fingerInRadius, angle);
        canvas.drawLine(xByAngle, yByAngle, getXByAngle(mWidth / 2, mWidth / 2, angle), getYByAngle(mWidth / 2, mWidth / 2, angle), p);
        if (isShowArcText) {
            drawArcText(canvas, p);
        }
        // drawArcText runs first and leaves the paint in STROKE style, which the capacity arcs
        // need. When the text is hidden, the style was never changed.
        drawCapacityFG(canvas, p);
        super.onDraw(canvas);
    }

    /**
     * Draws the readout at the dial centre: the integer part in fontSize, the decimal part right
     * after it in decimalSize, and the unit centred one line below. The -0.25 skew stays set for
     * all three, and for the capacity labels drawn afterwards.
     */
    private void drawArcText(Canvas canvas, Paint p) {

        String[] txts;
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(fontSize);
        p.setTextSkewX(-0.25f);
        // The text colour is forced to opaque white on every draw, whatever the attributes say.
        mTextColor = 0xffffffff;
        p.setColor(mTextColor);
        float txtHeight = p.getFontSpacing();
        if (mText == null || mText.equals("")) {
            mText = "00.0";
        }
        // Non-numeric text has commas turned into dots so that decimal-comma input such as "12,5"
        // parses. Text that still cannot be parsed, such as a "--" placeholder, shows "00.0" as
        // empty text does.
        if (!CommonUtil.isNumeric(mText)) {
            mText = mText.replace(',', '.');
        }
        if (!CommonUtil.isNumeric(mText)) {
            mText = "00.0";
        }
        // Float.valueOf is reached only with text that CommonUtil.isNumeric accepted, and the
        // formatted result is stored back into mText.
        mText = CommonUtil.formatFloat(Float.valueOf(mText), 1);
        LogUtils.i(TAG, "mTxt:" + mText);
        // The text is split at the dot. When the formatted text has no dot, ".0" is drawn in place
        // of the decimal part below.
        txts = mText.split("\\.");
        float txtLength = p.measureText(txts[0]);
        // The integer part starts 0.7 of its own width left of centre, so the integer plus the
        // smaller decimal sit roughly centred. The baseline lies one fifth of a line spacing below
        // centre.
        float txtStartX = (mWidth / 2 - 0.7f * (txtLength));
        float txtStartY = (mWidth / 2 + (txtHeight / 5));
        canvas.drawText(txts[0], txtStartX, txtStartY, p);

        p.setTextSize(decimalSize);
        p.setTextSkewX(-0.25f);
        if (txts.length < 2) {
            canvas.drawText(".0", txtStartX + txtLength, txtStartY, p);
        } else {
            canvas.drawText("." + txts[1], txtStartX + txtLength, txtStartY, p);

        }

        // A null or empty unit falls back to km/h and is stored, so later draws keep it until a
        // setter replaces it.
        if (unit == null || unit.equals("")) {
            unit = "km/h";
        }
        p.setTextSize(unitSize);
        p.setColor(unitColor);

        float unitStartX = mWidth / 2 - (p.measureText(unit) / 2);
        canvas.drawText(unit, unitStartX, txtStartY + p.getFontSpacing(), p);
        // The style is restored to STROKE for drawCapacityFG's arcs.
        p.setStyle(Paint.Style.STROKE);

    }

    /**
     * Draws the capacity gauge in the dial's bottom gap, canvas angles 47° to 133° clockwise from
     * 3 o'clock. It draws the unfilled part, a glow over the whole span, the filled part anchored
     * at the 133° end, a glow over that part, and three percent labels on a circular path.
     */
    private void drawCapacityFG(Canvas canvas, Paint p) {
        int tmpCapacityBgColor = capacityBgColor;
        // Zero or negative capacity turns the unfilled part red, and that part then covers the
        // whole 86°.
        if (capacityPercent <= 0) {
            tmpCapacityBgColor = Color.RED;
        }
        p.setStrokeWidth(mainArcFgWidth);
        p.setColor(tmpCapacityBgColor);
        // Integer arithmetic runs before the float conversion, so the sweep is truncated: 50%
        // gives 4300 / 100 = 43°, and 33% gives 2838 / 100 = 28°.
        float fgSweepAngle = capacityPercent * capacityArcSweepAngle / 100;
        // The filled part ends at 47 + 86 = 133° and grows back toward 47°. At 50% it starts at
        // 133 - 43 = 90°.
        float fgStartAngle = capacityArcStartAngle + capacityArcSweepAngle - fgSweepAngle;
        RectF capacityArcRectF = new RectF(mainArcFgWidth / 2, mainArcFgWidth / 2, mWidth - mainArcFgWidth / 2, mHeight - mainArcFgWidth / 2);
        // The unfilled remainder runs from 47° for 86 - fgSweepAngle degrees, so it meets the
        // filled part exactly.
        canvas.drawArc(capacityArcRectF, capacityArcStartAngle, capacityArcSweepAngle - fgSweepAngle, false, p);
        // The glow is transparent inside 60% of the radius, faint white at 75% and full colour at
        // 90%, and is clamped outward. This first glow always uses capacityBgColor, even when the
        // arc above was drawn red.
        RadialGradient sweepGradient = new RadialGradient(mWidth / 2, mWidth / 2, mWidth / 2, new int[]{0x00000000, 0x09ffffff, capacityBgColor}, new float[]{0.6f, 0.75f, 0.90f}, Shader.TileMode.CLAMP);
        p.setShader(sweepGradient);
        // The glow's stroke is tikeLen + tikeArcPadding wide, and its rect is inset by
        // mainArcFgWidth plus half that width, so it fills the ring between the band and the inner
        // ends of the ticks.
        float capacityShaderWidth = tikeLen + tikeArcPadding;
        p.setStrokeWidth(capacityShaderWidth);
        RectF capacityArcShadowRectF = new RectF(mainArcFgWidth + capacityShaderWidth / 2, mainArcFgWidth + capacityShaderWidth / 2, mWidth - mainArcFgWidth - capacityShaderWidth / 2, mHeight - mainArcFgWidth - capacityShaderWidth / 2);
        canvas.drawArc(capacityArcShadowRectF, capacityArcStartAngle, capacityArcSweepAngle, false, p);
        int tmpCapacityFgColor;
        if (capacityPercent <= capacityWarnPercent) {
            tmpCapacityFgColor = Color.RED;
        } else {
            tmpCapacityFgColor = capacityFgColor;
        }
        LogUtils.i(TAG, "startX:" + startAngle + "  sweep:" + fgSweepAngle);
        p.setColor(tmpCapacityFgColor);
        p.setStrokeWidth(mainArcFgWidth);
        // The shader must be cleared before the solid arc; while a shader is set, it overrides the
        // paint colour.
        p.setShader(null);
        canvas.drawArc(capacityArcRectF, fgStartAngle, fgSweepAngle, false, p);
        sweepGradient = new RadialGradient(mWidth / 2, mWidth / 2, mWidth / 2, new int[]{0x00000000, 0x09ffffff, tmpCapacityFgColor}, new float[]{0.6f, 0.75f, 0.90f}, Shader.TileMode.CLAMP);
        p.setShader(sweepGradient);
        p.setStrokeWidth(capacityShaderWidth);
        canvas.drawArc(capacityArcShadowRectF, fgStartAngle, fgSweepAngle, false, p);
        Path path = new Path();
        // The labels follow a circle of radius mWidth / 2 around the same centre. drawTextOnPath's
        // horizontal offset is a distance along that circle, whose length is π · mWidth, so each
        // multiplier below is a fraction of the circumference.
        path.addCircle(mWidth / 2, mWidth / 2, mWidth / 2, Path.Direction.CCW);
        p.setShader(null);
        p.setColor(unitColor);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(capacityFontSize);
        float x = (float) (0.8277778f * mWidth * Math.PI);
        LogUtils.i(TAG, "x:" + x);
        canvas.drawTextOnPath("100%", path, x, capacityFontVoffset, p);
        x = (float) (0.6388889f * mWidth * Math.PI);
        canvas.drawTextOnPath("0%", path, x, capacityFontVoffset, p);
        x = (float) (0.738888860f * mWidth * Math.PI);
        // The live percent label sits at a fixed spot between the "0%" and "100%" labels and does
        // not move with the value.
        canvas.drawTextOnPath(capacityPercent + "%", path, x, capacityFontVoffset, p);
    }


    /**
     * invalidate only schedules the redraw, so several setter calls in a row produce one onDraw.
     */
    public void setPercent(int percent) {
        this.mPercent = percent;
        invalidate();
    }

    /**
     * Updates both gauges and the readout for a single redraw. A null or empty mainText or unit
     * shows as 00.0 or km/h when drawn.
     */
    public void setUpdateInfo(int mainPercent, int capacityPercent, String mainText, String unit) {
        this.mPercent = mainPercent;
        this.capacityPercent = capacityPercent;
        this.mText = mainText;
        this.unit = unit;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setArcColor(int color) {
        mArcColor = color;
        invalidate();
    }

    public void setPointerColor(int color) {
        mMinCircleColor = color;
        invalidate();
    }

    public void setTextSize(int size) {
        mTextSize = size;
        invalidate();
    }

    public void setArcWidth(int width) {
        mScendArcWidth = width;
        invalidate();
    }

    /**
     * These decide only whether onDraw calls drawArcText; the capacity labels are drawn either
     * way.
     */
    public void setArcTextShow() {
        isShowArcText = true;
        invalidate();
    }

    public void setArcTextHide() {
        isShowArcText = false;
        invalidate();
    }

    /**
     * Maps a dial angle (0 at the left, growing clockwise on screen) to x: angles in [-90, 90)
     * fall left of centre and the rest fall right, at a distance |r · cos|. For example, -45 with
     * radius 100 gives mCenter - 70.71.
     */
    private float getXByAngle(float mCenter, float radiusArc, float angle) {
        float x;
        float theAngle = angle % 360;
        if (theAngle >= -90 && theAngle < 90) {
            x = mCenter - CommonUtil.doubleToFloat(Math.abs(radiusArc * Math.cos(theAngle / 180.0f * Math.PI)), 2);
        } else {
            x = CommonUtil.doubleToFloat(Math.abs(radiusArc * Math.cos(theAngle / 180.0f * Math.PI)), 2) + mCenter;
        }
        return x;
    }

    /**
     * The y counterpart puts angles in (0, 180] above centre (screen y shrinks upward) and the
     * rest below, at a distance |r · sin|. So 90 gives mCenter - r, and -45 with radius 100 gives
     * mCenter + 70.71.
     */
    private float getYByAngle(float mCenter, float radiusArc, float angle) {
        float y;
        float theAngle = angle % 360;
        if (theAngle <= 0 || theAngle > 180) {
            y = CommonUtil.doubleToFloat(Math.abs(radiusArc * Math.sin(theAngle / 180.0f * Math.PI)), 2) + mCenter;
        } else {
            y = mCenter - CommonUtil.doubleToFloat(Math.abs(radiusArc * Math.sin(theAngle / 180.0f * Math.PI)), 2);
        }
        return y;
    }
}
