/*
 * Builds a small modal tip dialog wholly in code. Builder collects an icon type and a tip word.
 * create() puts a rounded translucent box, holding an optional spinner above optional text,
 * centered in a transparent frame that becomes the dialog's content. The constructor sets up the
 * window before create() sets the content view.
 */
package com.teldavo.ble.Loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Tip dialog: a dark rounded box in the middle of the screen with a spinner (ICON_TYPE_LOADING)
 * and a tip word. Built with {@link Builder}; the view is made in code.
 */
public class QMUITipDialog extends Dialog {

    /**
     * Any icon type other than ICON_TYPE_LOADING adds no icon.
     */
    public static final int ICON_TYPE_NOTHING = 0;
    public static final int ICON_TYPE_LOADING = 1;

    public QMUITipDialog(Context context) {
        super(context);
        // Must come before setContentView, which create() calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the window itself invisible so only the rounded box shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back closes it, a touch outside does not.
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        private Context mContext;
        private int mIconType = ICON_TYPE_NOTHING;
        private CharSequence mTipWord;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setIconType(int iconType) {
            mIconType = iconType;
            return this;
        }

        public Builder setTipWord(CharSequence tipWord) {
            mTipWord = tipWord;
            return this;
        }

        public QMUITipDialog create() {
            QMUITipDialog dialog = new QMUITipDialog(mContext);
            // Scales the sizes below; at density 2 the minimum width is 240 px, the padding 40 px
            // and the corner radius 24 px.
            float dp = mContext.getResources().getDisplayMetrics().density;

            LinearLayout box = new LinearLayout(mContext);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setMinimumWidth((int) (120 * dp));
            int pad = (int) (20 * dp);
            box.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            // ARGB with alpha 0xCC, about 80% opaque black.
            bg.setColor(0xCC000000);
            bg.setCornerRadius(12 * dp);
            box.setBackground(bg);

            if (mIconType == ICON_TYPE_LOADING) {
                ProgressBar progressBar = new ProgressBar(mContext);
                progressBar.setIndeterminate(true);
                box.addView(progressBar, new LinearLayout.LayoutParams((int) (36 * dp), (int) (36 * dp)));
            }
            // A null or empty tip word adds no text; with neither icon nor text the box stays
            // empty but keeps its padding and minimum width.
            if (mTipWord != null && mTipWord.length() > 0) {
                TextView tipView = new TextView(mContext);
                tipView.setText(mTipWord);
                tipView.setTextColor(Color.WHITE);
                tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tipView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The gap is added only when the spinner sits above the text.
                if (box.getChildCount() > 0) lp.topMargin = (int) (12 * dp);
                box.addView(tipView, lp);
            }

            // The window may be wider than the box (dialog minimum width), so the box is centered
            // in a transparent frame.
            FrameLayout root = new FrameLayout(mContext);
            root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            dialog.setContentView(root);
            return dialog;
        }
    }
}
