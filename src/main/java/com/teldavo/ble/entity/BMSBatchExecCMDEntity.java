/*
 * Provides a generic parameter command whose payload encoding and value scaling come from
 * pluggable ParamFormat objects and whose value is tied to an input widget through IViewShow. A
 * reply passes through formatCMDParam.format and, for integer results, through unitSwitch to
 * become val plus its display text showVal. A value typed into the view goes the other way,
 * through setSettingValue or setContent, and ends as payload bytes. EditViewShow wraps a text
 * field with optional range checking, and SpinnerViewShow wraps a drop-down whose value is the
 * selected position.
 */
package com.teldavo.ble.entity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.LogUtils;

public class BMSBatchExecCMDEntity extends BMSCommandEntity {

    private final static String TAG = BMSBatchExecCMDEntity.class.getName();

    private IViewShow mViewShow;
    public String CMDName;
    private ParamFormat.FormatCMDParam formatCMDParam;
    private ParamFormat.UnitSwitch unitSwitch;
    public float val;
    public String showVal;

    public View mView;

    private boolean isRelativeEntity = false;
    private BMSBatchExecCMDEntity relativeEntity = null;
    /**
     * Set from the view's text by setSettingValue, alongside showVal.
     */
    public String  tagVal = "";

    public static final String UNIT_V = "V";
    public static final String UNIT_R = "R";
    public static final String UNIT_AH = "AH";
    public static final String UNIT_A = "A";
    public static final String UNIT_P = "%";
    public static final String UNIT_MR = "mR";
    public static final String UNIT_US = "uS";
    public static final String UNIT_MS = "mS";
    public static final String UNIT_TEMP = "℃";
    public static final String UNIT_TIME = "S";

    public String valUnit;

    /**
     * Built in READ_MODE (0xA5), the mode the read commands use.
     */
    public BMSBatchExecCMDEntity(char cmd, String cmdName, ParamFormat.FormatCMDParam format,
                                 ParamFormat.UnitSwitch unitSwitch, String unit) {
        super(cmd,new byte[0],READ_MODE);

        formatCMDParam = format;
        this.unitSwitch = unitSwitch;
        valUnit = unit;
        CMDName = cmdName;
        isRelativeEntity = false;
    }
    /**
     * Leaves formatCMDParam and unitSwitch null, so formatParams returns false until
     * setFormatCMDParam is called, and setContent(int) falls back to CommonUtil.charToByteArray.
     */
    public BMSBatchExecCMDEntity(char cmd, byte[] content, char rwmode) {
        super(cmd,content, rwmode);
    }
    public void setViewShow(IViewShow viewShow) {
        mViewShow = viewShow;
    }
    public void setFormatCMDParam(ParamFormat.FormatCMDParam formatCMDParam) {
        this.formatCMDParam = formatCMDParam;
    }
    public IViewShow getViewShow() {
        return mViewShow;
    }

    @Override
    public String getCmdAction() {
        return "com.jiabaida.teldavo.ble.batchCMD";
    }

    /**
     * Keeps showVal in step with val; callers that want other text overwrite showVal afterwards.
     */
    public void setVal(float v){
        val = v;
        showVal = Float.toString(v);
    }

    /**
     * Needs a view set through setViewShow; text that is not a number makes Float.parseFloat throw
     * before showVal and tagVal change, so isValueAvailable can be checked first; for a
     * SpinnerViewShow the value is the selected position.
     */
    public void setSettingValue(){
        val = Float.parseFloat(mViewShow.getValue());
        showVal = mViewShow.getValue();
        tagVal = mViewShow.getValue();
    }

    @Override
    public boolean formatParams(byte[] returnData) {
        // Without a formatter nothing can be decoded, so this is the only false result; any other
        // decoded type leaves val and showVal unchanged yet still returns true.
        if (formatCMDParam == null){
            return false;
        }
        Object data = formatCMDParam.format(getContent(returnData));
        if (unitSwitch != null && data instanceof Integer){
            // Scaled integers are rounded by mill2Normal to two decimals and shown as float text;
            // plain integers are shown without a decimal point, e.g. 5 as "5"; strings set val to
            // 0 and show the text.
            setVal(unitSwitch.mill2Normal((Integer)data,2));//保留到小数点后2位
            showVal = Float.toString(val);
        }else if (data instanceof Integer){
            setVal(((Integer)data).floatValue());
            showVal = Integer.toString(((Integer)data));
        }else if (data instanceof String){
            setVal(0);
            showVal = data.toString();
        }
        return true;
    }

    /**
     * Works like the other formatParams except that point sets the decimals passed to mill2Normal
     * and plain integers are shown as float text, e.g. 5 as "5.0".
     */
    public boolean formatParams(byte[] returnData,int point) {
        if (formatCMDParam == null){
            return false;
        }
        Object data = formatCMDParam.format(getContent(returnData));
        if (unitSwitch != null && data instanceof Integer){
            setVal(unitSwitch.mill2Normal((Integer)data,point));
            showVal = Float.toString(val);
        }else if (data instanceof Integer){
            setVal(((Integer)data).floatValue());
            showVal = Float.toString(val);
        }else if (data instanceof String){
            setVal(0);
            showVal = data.toString();
        }
        return true;
    }


    /**
     * Reverses the scaling applied in formatParams; without a unitSwitch, val is truncated toward
     * zero, e.g. 3.7 gives 3.
     */
    public int getMillVal(){
        int mill;
        if (unitSwitch == null){
            mill = (int)val;
        }else {
            mill = unitSwitch.normal2Mill(val);
        }
        return mill;
    }

    /**
     * Chooses the encoder, then hands the bytes to the byte-array setContent so that the frame is
     * rebuilt.
     */
    public void setContent(int con) {
       if (formatCMDParam == null){
           cmdContent = CommonUtil.charToByteArray(con);
       }else {
           cmdContent = formatCMDParam.format2ByteArray(con);
       }
        setContent(cmdContent);
    }

    public void setContent(Object con) {
        // showVal first takes the raw text, but setVal replaces it when the text parses, e.g. "3"
        // ends as "3.0"; a parse failure is ignored only here.
        showVal = con.toString();
        try {
            setVal(Float.parseFloat(con.toString().trim()));
        }catch (NumberFormatException e){
        }
        // The later parses are not guarded: when unitSwitch is set or no formatter exists,
        // non-numeric text throws NumberFormatException.
        if (unitSwitch != null){
            // con now holds the scaled integer, so the formatter below receives its text rather
            // than the typed value.
            con = unitSwitch.normal2Mill(Float.parseFloat(con.toString().trim()));
        }
        if (formatCMDParam == null){
            cmdContent = CommonUtil.charToByteArray((int)Float.parseFloat(con.toString().trim()));
        }else {
            cmdContent = formatCMDParam.format2ByteArray(con.toString().trim());
        }
        setContent(cmdContent);
    }

    public byte[] getCmdContent() {
        return cmdContent;
    }
    /**
     * The link and the flag are set together; isRelativeEntity stays false until this is called.
     */
    public void setRelativeEntity(BMSBatchExecCMDEntity entity){
        relativeEntity = entity;
        isRelativeEntity = true;
    }
    public BMSBatchExecCMDEntity getRelativeEntity(){
        return relativeEntity;
    }
    public boolean isRelativeEntity(){
        return isRelativeEntity;
    }

     /**
      * Lets the entity read and write its value as text whatever widget shows it.
      */
     public interface IViewShow{
        public View getView();
        public String getValue();
        public void setValue(String val,String tag);
        public void setValue(String val);
        public void setTag(String tag);
        public boolean isValueAvailable();
    }
    public static class EditViewShow implements IViewShow{
        public EditText mView;
        /**
         * Equal bounds, including the 0,0 of the one-argument constructor, turn range checking off
         * both in the watcher and in isValueAvailable.
         */
        float max ;
        float min ;

        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    float val = Float.parseFloat(s.toString());
                    if (val < min){
                        mView.setError("取值范围为："+min + "~" + max);
                        return;
                    }
                    if (val > max){
                        mView.setError("取值范围为："+min + "~" + max);
                        return;
                    }
                }catch (Exception e){
                    mView.setError("取值范围为："+min + "~" + max);
                    return;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        public EditViewShow(EditText view,float min, float max ) {
            this.min = min;
            this.max = max;
            mView =view;
            if (min != max){
                mView.addTextChangedListener(textWatcher);
            }

        }
        public EditViewShow(EditText view){
            this(view,0,0);
        }
        @Override
        public View getView() {
            return mView;
        }

        @Override
        public String getValue() {
            return mView.getText().toString();
        }

        @Override
        public void setValue(String val,String tag) {
             setTag(tag);
            setValue(val);

        }

        @Override
        public void setValue(String val) {
            mView.setText(val);

        }

        @Override
        public void setTag(String tag) {
            mView.setTag(tag);
        }

        @Override
        public boolean isValueAvailable() {

            // Empty or non-numeric text is not a valid value.
            float val;
            try {
                val = Float.parseFloat(getValue());
            } catch (NumberFormatException e) {
                return false;
            }
            if (min != max){
                    // Both bounds are inclusive.
                    if (!(val <= max && val >= min)){
                        return false;
                    }
            }
            return true;
        }
    }
    public static class SpinnerViewShow implements IViewShow{
        private Spinner mView;
        public SpinnerViewShow(Spinner view) {
            mView =view;
        }

        @Override
        public View getView() {
            return mView;
        }

        /**
         * Returns the selected position as text, so the entity's value is an index rather than the
         * item's label.
         */
        @Override
        public String getValue() {
            return Integer.toString(mView.getSelectedItemPosition());
        }

        @Override
        public void setValue(String val,String tag) {
            // The value argument is ignored and the selection comes from the tag, where an empty
            // tag means position 0; a non-integer tag makes Integer.parseInt throw.
            if (tag.equals("")){
                tag = "0";
            }
            LogUtils.i(TAG,"Spinner :" + tag + "   " + mView.getAdapter().getCount());
            mView.setSelection(Integer.parseInt(tag),true);
            mView.setTag(tag);
        }
        @Override
        public void setValue(String val) {
            LogUtils.i(TAG,"Spinner :" + val + "   " + mView.getAdapter().getCount());
            // The text is parsed as a float and truncated, so "2.0" selects position 2.
            mView.setSelection((int)Float.parseFloat(val),true);

        }

        @Override
        public void setTag(String tag) {
            mView.setTag(tag);
        }

        @Override
        public boolean isValueAvailable() {
            // A spinner always has a selection to report.
            return true;
        }
    }

}
