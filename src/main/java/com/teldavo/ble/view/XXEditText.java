/*
 * A compound input view that inflates an EditText, an underline and a warning TextView into this
 * LinearLayout. The constructor reads the CustomEditTextView attributes, using color resources as
 * defaults, and initView applies them to the child views. A text watcher changes the underline
 * color depending on whether the input is empty and clears the warning on every edit. The public
 * setters update both the stored field and the matching child view, and getEditTextText returns
 * the trimmed input.
 */
package com.teldavo.ble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavo.ble.R;
import com.teldavo.ble.util.LogUtils;

public class XXEditText extends LinearLayout {
    private View customLine;
    private TextView customTvWarn;

    private Context mContext;
    private int editTextColor;
    private float editTextSize;

    private float editTextPaddingRight;
    private float editTextWidth;
    private float editTextHeight;
    private String editTextTxt;
    private String editTextHint;
    private int editTextHintColor;
    private int lineColorIndefault;
    private int lineColorInput;
    private int warnTextColor;
    private float warnTextSize;
    private String warnTextTxt;
    private LinearLayout customInputRoot;
    private EditText customEdtInput;


    /**
     * This is the only constructor and it needs an AttributeSet, so the view is built through XML
     * layout inflation.
     */
    public XXEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // attachToRoot is true, so the inflated children belong to this view and the findViewById
        // calls in initView can find them.
        LayoutInflater.from(context).inflate(R.layout.v2_view_custom_edittext, this, true);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomEditTextView);//获取到TypedArray
        if (attributes != null) {//判空
            // Attributes are read by their index in the CustomEditTextView styleable, as
            // generated in R.styleable.
            editTextWidth = attributes.getInt(R.styleable.CustomEditTextView_editTextWidth, 0);//按属性下标读取，默认值为0
            editTextHeight = attributes.getInt(R.styleable.CustomEditTextView_editTextHeight, 0);
            editTextTxt = attributes.getString(R.styleable.CustomEditTextView_editTextTxt);
            editTextHint = attributes.getString(R.styleable.CustomEditTextView_editTextHint);
            // Colors are stored as resource IDs, not color values, and are resolved later through
            // getResources().getColor.
            editTextHintColor = attributes.getResourceId(R.styleable.CustomEditTextView_editTextHintColor, R.color.black);
            // The text size is fixed rather than read from attributes. TextView.setTextSize(float)
            // treats it as sp, and the same applies to warnTextSize.
            editTextSize = 16;
            editTextColor = attributes.getResourceId(R.styleable.CustomEditTextView_editTextColor, R.color.black);
            lineColorIndefault = attributes.getResourceId(R.styleable.CustomEditTextView_lineColorIndefault, R.color.line_gray_2);
            lineColorInput = attributes.getResourceId(R.styleable.CustomEditTextView_lineColorInput, R.color.black);
            warnTextColor = attributes.getResourceId(R.styleable.CustomEditTextView_warnTextColor, R.color.line_red);
            warnTextTxt = attributes.getString(R.styleable.CustomEditTextView_warnTextTxt);
            warnTextSize = attributes.getFloat(R.styleable.CustomEditTextView_warnTextSize, 12);
            // The right padding is fixed and setPadding takes pixels, so this is 200 px regardless
            // of screen density.
            editTextPaddingRight = 200;
            initView();
            attributes.recycle();//最后释放TypedArray
        }
    }

    /**
     * Converts dp to px and rounds to the nearest pixel: at density 1.5, 5 dp gives 5*1.5+0.5 =
     * 8.0, which becomes 8; at density 2.0, 8 dp gives 16.5, which becomes 16.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void initView() {
        customInputRoot = findViewById(R.id.custom_input_root);
        customEdtInput = findViewById(R.id.custom_edt_input);
        customLine = findViewById(R.id.custom_line);
        customTvWarn = findViewById(R.id.custom_tv_warn);

        customEdtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text turns the underline to lineColorInput and empty text turns it
                // back to lineColorIndefault. Both branches clear the warning, so any edit removes
                // it.
                if (customLine != null) {
                    if (!TextUtils.isEmpty(editable.toString())) {
                        if (mContext != null) {
                            customLine.setBackgroundColor(mContext.getResources().getColor(lineColorInput));
                            setWarnText("");
                        }
                    } else {
                        if (mContext != null) {
                            customLine.setBackgroundColor(mContext.getResources().getColor(lineColorIndefault));
                            setWarnText("");
                        }
                    }
                }
            }
        });

        // A width or height of 0 means the attribute was absent and falls back to WRAP_CONTENT.
        // Any other value is used as pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(editTextWidth != 0 ? (int) editTextWidth : LayoutParams.WRAP_CONTENT, editTextHeight != 0 ? (int) editTextHeight : LayoutParams.WRAP_CONTENT);
        customEdtInput.setLayoutParams(layoutParams);
        customEdtInput.setHint(editTextHint);
        // A resource ID of 0 leaves the EditText's own color in place, and the same check guards
        // the other colors below.
        if (editTextHintColor != 0)
            customEdtInput.setHintTextColor(mContext.getResources().getColor(editTextHintColor));
        customEdtInput.setTextSize(editTextSize);
        if (editTextColor != 0)
            customEdtInput.setTextColor(mContext.getResources().getColor(editTextColor));
        if (!TextUtils.isEmpty(editTextTxt))
            customEdtInput.setText(editTextTxt);
        customEdtInput.setPadding(customEdtInput.getPaddingLeft(), customEdtInput.getTop(), editTextPaddingRight != 0 ? (int) editTextPaddingRight : customEdtInput.getPaddingRight(), customEdtInput.getBottom());
        // Sets the resting underline color before any typing. The watcher changes it only after
        // the first edit.
        if (lineColorIndefault != 0) {
            customLine.setBackgroundColor(mContext.getResources().getColor(lineColorIndefault));
        }
        if (warnTextColor != 0) {
            customTvWarn.setTextColor(mContext.getResources().getColor(warnTextColor));
        }

        customTvWarn.setTextSize(warnTextSize);

        LogUtils.i("---view:", editTextSize + "==" + warnTextSize + "==r:" + customEdtInput.getPaddingRight());
    }

    public void setWarnText(String warnText) {
        warnTextTxt = warnText;
        customTvWarn.setText(warnTextTxt);
    }

    /**
     * Stores the text but leaves the warning TextView unchanged and only shows a short Toast.
     */
    public void showWarnToast(String warnText) {
        warnTextTxt = warnText;
        if (mContext != null) {
            Toast.makeText(mContext, warnTextTxt, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setText triggers the watcher, so this also recolors the underline and clears any warning.
     */
    public void setEditTextInput(String textInput) {
        editTextTxt = textInput;
        customEdtInput.setText(textInput);
    }

    /**
     * 获取编辑框的内容
     */
    public String getEditTextText() {
        // Trims the input: "  ab " returns "ab", and input made only of spaces returns "".
        return (customEdtInput.getText().toString()).trim();
    }

    public void setEditTextHint(String textHint) {
        editTextHint = textHint;
        customEdtInput.setHint(textHint);
    }

    public void setInputType(int inputType) {
        customEdtInput.setInputType(inputType);
    }
}
