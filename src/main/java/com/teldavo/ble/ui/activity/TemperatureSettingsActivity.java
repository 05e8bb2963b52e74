/*
 * Reads a connected device's temperature protection, recovery and delay settings over Bluetooth,
 * shows them, and writes single values back after the user edits them. initData sends two read
 * commands. Their shared callback posts to timeHandler, which decodes the reply bytes on the main
 * thread, fills labels and cached limits, and counts each read down in checkProcess; after both
 * replies the label values go out as one JSON sync. Each write is a chain: open factory mode, send
 * the parameter, close factory mode. Each step starts from the previous step's success callback,
 * and the cached limits bound the range checks on later input.
 */
package com.teldavo.ble.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.entity.BMSCloseFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSParamsCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one write chain can run at a time, because every write reuses the same three command
 * entities. A second tap before factory mode opens replaces the parameters that the pending step
 * will send.
 */
public class TemperatureSettingsActivity extends BaseActivity {
    private static final String TAG = TemperatureSettingsActivity.class.getName();
    /**
     * Holds the result of the latest range check, and is only read right after it is set in
     * onClickTemperature.
     */
    private boolean inputInRange = true;

    /**
     * First command of every write chain, built once in initView and resent for each write. Its
     * success callback is what sends paramSetEntity.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    /**
     * Last command of every write chain. It is also sent directly when the write step fails, and
     * its callbacks end the loading state.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    /**
     * Write-mode parameter command reused for every write. onClickTemperature fills it through
     * setParams before sending factoryModeCMDEntity, and it is sent as it stands when the 32000
     * message arrives.
     */
    private BMSParamsCMDEntity paramSetEntity;
    /**
     * Read built in initData; bytes 3 to 18 of its reply hold eight two-byte temperature values,
     * decoded in case 30008.
     */
    private BMSParamsCMDEntity tempProtectionEntity;
    /**
     * Read built in initData; bytes 3 to 10 of its reply hold four two-byte delay values, decoded
     * in case 30044.
     */
    private BMSParamsCMDEntity tempDelayEntity;
    /**
     * Counts the outstanding read commands sent from initData. It starts at 2 to match the two
     * reads, tempProtectionEntity and tempDelayEntity. checkProcess counts it down once a reply is
     * shown, or on failure, so loading ends even if a read fails. The counter is never reset, so
     * later responses take it below zero and do not trigger the final update again.
     */
    private int paramProcess = 2;
    /**
     * Each of the twelve settings has a label with the current value, an edit field for new input
     * and a set view whose click reaches onClickTemperature. toTempJson reads the labels, not the
     * int fields.
     */
    private TextView mTvChargingHighTemp;
    private EditText mEdChargingHighTemp;
    /**
     * Cached limits, one per setting, first set from the read replies and replaced as each write
     * starts. Each bounds the range check of its paired setting; for example, charging high
     * recovery is checked against mChargingHighTemp - 20 and mChargingHighTemp.
     */
    private int mChargingHighTemp;
    private TextView mTvSetChargingHighTemp;
    private TextView mTvChargingHighRecovery;
    private EditText mEdChargingHighRecovery;
    private int mChargingHighRecovery;
    private TextView mTvSetChargingHighRecovery;
    private TextView mTvChargingHighDelayed;
    private EditText mEdChargingHighDelayed;
    private int mChargingHighDelayed;
    private TextView mTvSetChargingHighDelayed;
    private TextView mTvChargingLowTemp;
    private EditText mEdChargingLowTemp;
    private int mChargingLowTemp;
    private TextView mTvSetChargingLowTemp;
    private TextView mTvChargingLowRecovery;
    private EditText mEdChargingLowRecovery;
    private int mChargingLowRecovery;
    private TextView mTvSetChargingLowRecovery;
    private TextView mTvChargingLowDelayed;
    private EditText mEdChargingLowDelayed;
    private int mChargingLowDelayed;
    private TextView mTvSetChargingLowDelayed;
    private TextView mTvDischargeHigh;
    private EditText mEdDischargeHighTemp;
    private int mDischargeHighTemp;
    private TextView mTvSetDischargeHighTemp;
    private TextView mTvDischargeHighRecovery;
    private EditText mEdDischargeHighRecovery;
    private int mDischargeHighRecovery;
    private TextView mTvSetDischargeHighRecovery;
    private TextView mTvDischargeHighDelayed;
    private EditText mEdDischargeHighDelayed;
    private int mDischargeHighDelayed;
    private TextView mTvSetDischargeHighDelayed;
    private TextView mTvDischargeLow;
    private EditText mEdDischargeLow;
    private int mDischargeLowTemp;
    private TextView mTvSetDischargeLow;
    private TextView mTvDischargeLowRecovery;
    private EditText mEdDischargeLowRecovery;
    private int mDischargeLowRecovery;
    private TextView mTvSetDischargeLowRecovery;
    private TextView mTvDischargeLowDelayed;
    private EditText mEdDischargeLowDelayed;
    private int mDischargeLowDelayed;
    private TextView mTvSetDischargeLowDelayed;
    private byte[] WriteLine = {};
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    /**
     * Layout resource for this screen, handed to BaseActivity.
     */
    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_temperature_setting;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Delivered on the main thread. It returns at once for every event, null or not, so bus
     * traffic has no effect on this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event){
        if(event == null)return;
    }

    /**
     * Binds the title bar and the three views of each of the twelve settings, then builds the
     * three write-chain commands once and attaches their callbacks. These commands are reused by
     * every later click.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);

        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));

        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title),"", flTopBack, tvTopTitle, tvTopTitleR);

        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });


        mTvChargingHighTemp =  findViewById(R.id.tv_ChargingHighTemp);
        mEdChargingHighTemp =  findViewById(R.id.ed_ChargingHighTemp);
        mTvSetChargingHighTemp =  findViewById(R.id.tv_set_ChargingHighTemp);

        mTvChargingHighRecovery =  findViewById(R.id.tv_ChargingHighRecovery);
        mEdChargingHighRecovery =  findViewById(R.id.ed_ChargingHighRecovery);
        mTvSetChargingHighRecovery =  findViewById(R.id.tv_set_ChargingHighRecovery);

        mTvChargingHighDelayed =  findViewById(R.id.tv_ChargingHighDelayed);
        mEdChargingHighDelayed =  findViewById(R.id.ed_ChargingHighDelayed);
        mTvSetChargingHighDelayed =  findViewById(R.id.tv_set_ChargingHighDelayed);

        mTvChargingLowTemp =  findViewById(R.id.tv_ChargingLowTemp);
        mEdChargingLowTemp =  findViewById(R.id.ed_ChargingLowTemp);
        mTvSetChargingLowTemp =  findViewById(R.id.tv_set_ChargingLowTemp);

        mTvChargingLowRecovery =  findViewById(R.id.tv_ChargingLowRecovery);
        mEdChargingLowRecovery =  findViewById(R.id.ed_ChargingLowRecovery);
        mTvSetChargingLowRecovery =  findViewById(R.id.tv_set_ChargingLowRecovery);


        mTvChargingLowDelayed =  findViewById(R.id.tv_ChargingLowDelayed);
        mEdChargingLowDelayed =  findViewById(R.id.ed_ChargingLowDelayed);
        mTvSetChargingLowDelayed =  findViewById(R.id.tv_set_ChargingLowDelayed);

        mTvDischargeHigh =  findViewById(R.id.tv_DischargeHigh);
        mEdDischargeHighTemp =  findViewById(R.id.ed_DischargeHighTemp);
        mTvSetDischargeHighTemp =  findViewById(R.id.tv_set_DischargeHighTemp);

        mTvDischargeHighRecovery =  findViewById(R.id.tv_DischargeHighRecovery);
        mEdDischargeHighRecovery =  findViewById(R.id.ed_DischargeHighRecovery);
        mTvSetDischargeHighRecovery =  findViewById(R.id.tv_set_DischargeHighRecovery);

        mTvDischargeHighDelayed =  findViewById(R.id.tv_DischargeHighDelayed);
        mEdDischargeHighDelayed =  findViewById(R.id.ed_DischargeHighDelayed);
        mTvSetDischargeHighDelayed =  findViewById(R.id.tv_set_DischargeHighDelayed);

        mTvDischargeLow =  findViewById(R.id.tv_DischargeLow);
        mEdDischargeLow =  findViewById(R.id.ed_DischargeLow);
        mTvSetDischargeLow =  findViewById(R.id.tv_set_DischargeLow);

        mTvDischargeLowRecovery =  findViewById(R.id.tv_DischargeLowRecovery);
        mEdDischargeLowRecovery =  findViewById(R.id.ed_DischargeLowRecovery);
        mTvSetDischargeLowRecovery =  findViewById(R.id.tv_set_DischargeLowRecovery);

        mTvDischargeLowDelayed =  findViewById(R.id.tv_DischargeLowDelayed);
        mEdDischargeLowDelayed =  findViewById(R.id.ed_DischargeLowDelayed);
        mTvSetDischargeLowDelayed =  findViewById(R.id.tv_set_DischargeLowDelayed);

        // Each command's callback hands control to the next step, mostly through timeHandler, so
        // the chain order is fixed here.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        // setWriteMode sets this entity up for writing, unlike the two read entities built in
        // initData.
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);
    }

    /**
     * Shows loading and sends both reads back to back. The indicator stays up until checkProcess
     * has counted two replies or failures, whichever order they come in.
     */
    @Override
    protected void initData() {

        BluetoothUtil.QueueTag = TAG;
        //读取保护温度和恢复温度
        showLoading();
        // The constructor values line up with the decoding. The first read's 8 is the start value
        // that selects case 30008, and its reply yields eight values. The second read's 44 selects
        // case 30044, and its reply yields four values.
        tempProtectionEntity = new BMSParamsCMDEntity(8, 8);
        tempProtectionEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(tempProtectionEntity);
        tempDelayEntity = new BMSParamsCMDEntity(44, 4);
        tempDelayEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(tempDelayEntity);
    }

    /**
     * Removes queued handler messages so that no pending write step, close or decode runs after
     * the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    //设置温度保护和恢复
    public void onClickTemperature(View view) {
        // For each set view, this rejects empty input, checks the value against a range made of
        // fixed bounds and the cached paired limit, then loads paramSetEntity and starts the chain
        // by sending factoryModeCMDEntity. Temperatures pass through SendTemperatureConversion
        // before HexConvert.intToBytes packs them; delays are packed as the raw integer.
        int LineNum = 0;
        // Per-setting code passed as the first argument of setParams; each case sets a different
        // value.
        byte SetCmdType = 0;
        // Dispatches on the tapped view's id; an id with no case does nothing.
        switch (view.getId()) {
            case R.id.tv_set_ChargingHighTemp://充电高温保护值
                // Removing minus signs before the empty test treats input that is blank or only
                // dashes as no input. It then shows the modify prompt instead of reaching the
                // parser.
                if (!mEdChargingHighTemp.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = Integer.parseInt(mEdChargingHighTemp.getText().toString().trim());
                    // The error branch reads the second IsInputProtect argument as the upper
                    // limit, 85, and the third as the lower, the cached recovery. Example: with
                    // recovery 50, input 90 shows the range 50~85, and input 40 shows the charging
                    // high protection message.
                    inputInRange = BleCommand.IsInputProtect(LineNum, 85, mChargingHighRecovery);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X08;
                        // This must come before the factory-mode send, because that command's
                        // success posts 32000, which sends paramSetEntity with whatever parameters
                        // it holds then.
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // The label and cached limit change as soon as the chain starts, before
                        // any reply, so later range checks use the new value whatever the outcome.
                        mTvChargingHighTemp.setText(mEdChargingHighTemp.getText().toString().trim());
                        mEdChargingHighTemp.setText("");
                        mChargingHighTemp = LineNum;
                    } else {
                        if (LineNum < mChargingHighRecovery) {
                            showDefaultMsg(getString(R.string.txt_Charghightempprotectionvalue));
                        } else if (LineNum > 85) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mChargingHighRecovery + "~" + 85));
                        }
                        mEdChargingHighTemp.setText("");
                    }
                } else {
                    // No loading was shown by this branch; hideLoading clears any indicator still
                    // up before the prompt appears.
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ChargingHighRecovery://充电高温恢复
                if (!mEdChargingHighRecovery.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = Integer.parseInt(mEdChargingHighRecovery.getText().toString().trim());
                    // Recovery must lie from 20 below the cached protection value up to that
                    // value. With protection 60, input 35 shows 40~60, input 65 shows the recovery
                    // message, and 45 is accepted.
                    inputInRange = BleCommand.IsInputProtect(LineNum, mChargingHighTemp, (mChargingHighTemp - 20));
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X09;
                        WriteLine = BleCommand.getWriteBLECommand(SetCmdType, BleCommand.SendTemperatureConversion(LineNum));
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvChargingHighRecovery.setText(mEdChargingHighRecovery.getText().toString().trim());
                        mEdChargingHighRecovery.setText("");
                        mChargingHighRecovery = LineNum;
                    } else {
                        if (LineNum < (mChargingHighTemp - 20)) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (mChargingHighTemp - 20) + "~" + mChargingHighTemp));
                        } else if (LineNum > mChargingHighTemp) {
                            showDefaultMsg(getString(R.string.txt_Chargehightemprecoveryvalue));
                        }
                        mEdChargingHighRecovery.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ChargingHighDelayed://充电高温延时
                if (!mEdChargingHighDelayed.getText().toString().trim().equals("")) {
                    LineNum = Integer.parseInt(mEdChargingHighDelayed.getText().toString().trim());
                    // Delay bounds are fixed at 2 and 255 and do not depend on any cached value.
                    // The empty test here does not remove dashes.
                    inputInRange = BleCommand.IsInputProtect(LineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X2D;
                        // Sent without temperature conversion, matching the raw decode of delays
                        // in case 30044.
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(LineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvChargingHighDelayed.setText(mEdChargingHighDelayed.getText().toString().trim());
                        mEdChargingHighDelayed.setText("");
                        mChargingHighDelayed = LineNum;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdChargingHighDelayed.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ChargingLowTemp://充电低温保护值
                if (!mEdChargingLowTemp.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = BleCommand.StrTransInt(mEdChargingLowTemp.getText().toString().trim());
                    // Low limits may be negative, so the text is parsed with
                    // BleCommand.StrTransInt. Here the cached recovery is the upper bound and -40
                    // the lower, so the protection point is kept under its recovery.
                    inputInRange = BleCommand.IsInputProtect(LineNum, mChargingLowRecovery, -40);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X0A;
                        // Same packing as the high cases: converted temperature, then intToBytes.
                        // Only the code 0x0A differs.
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvChargingLowTemp.setText(mEdChargingLowTemp.getText().toString().trim());
                        mEdChargingLowTemp.setText("");
                        mChargingLowTemp = LineNum;
                    } else {
                        if (LineNum < -30) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-40" + "~" + mChargingLowRecovery));
                        } else if (LineNum > mChargingLowRecovery) {
                            showDefaultMsg(getString(R.string.txt_Chargelowtempprotectionvalue));
                        }
                        mEdChargingLowTemp.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ChargingLowRecovery://充电低温恢复
                if (!mEdChargingLowRecovery.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = BleCommand.StrTransInt(mEdChargingLowRecovery.getText().toString().trim());
                    // Bounded below by the cached protection value and above by that value plus
                    // 20. With protection -10, accepted input lies between -10 and 10, and 15 is
                    // rejected with a range message.
                    inputInRange = BleCommand.IsInputProtect(LineNum, (mChargingLowTemp + 20), mChargingLowTemp);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X0B;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvChargingLowRecovery.setText(mEdChargingLowRecovery.getText().toString().trim());
                        mEdChargingLowRecovery.setText("");
                        mChargingLowRecovery = LineNum;
                    } else {
                        if (LineNum > (mChargingLowTemp + 20)) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mChargingLowTemp + 20 + "~" + mChargingLowTemp));
                        } else {
                            showDefaultMsg(getString(R.string.txt_Chargelowtemprecoveryvalue) + " " + LineNum);
                        }
                        mEdChargingLowRecovery.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ChargingLowDelayed://充电低温延时
                if (!mEdChargingLowDelayed.getText().toString().trim().equals("")) {
                    LineNum = Integer.parseInt(mEdChargingLowDelayed.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(LineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X2C;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(LineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvChargingLowDelayed.setText(mEdChargingLowDelayed.getText().toString().trim());
                        mEdChargingLowDelayed.setText("");
                        mChargingLowDelayed = LineNum;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdChargingLowDelayed.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeHighTemp://放电高温保护值
                if (!mEdDischargeHighTemp.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = Integer.parseInt(mEdDischargeHighTemp.getText().toString().trim());
                    // Same rules as charging high protection, checked against the discharge
                    // recovery: 85 on top and mDischargeHighRecovery below.
                    inputInRange = BleCommand.IsInputProtect(LineNum, 85, mDischargeHighRecovery);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X0C;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeHigh.setText(mEdDischargeHighTemp.getText().toString().trim());
                        mEdDischargeHighTemp.setText("");
                        mDischargeHighTemp = LineNum;
                    } else {
                        if (LineNum < mDischargeHighRecovery) {
                            showDefaultMsg(getString(R.string.txt_Dischargehightempprotectionvalue));
                        } else if (LineNum > 85) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mDischargeHighRecovery + "~" + 85));
                        }
                        mEdDischargeHighTemp.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeHighRecovery://放电高温恢复
                if (!mEdDischargeHighRecovery.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = Integer.parseInt(mEdDischargeHighRecovery.getText().toString().trim());
                    // With discharge protection 70, accepted recovery lies between 50 and 70; 45
                    // is rejected with the range 50~70.
                    inputInRange = BleCommand.IsInputProtect(LineNum, mDischargeHighTemp, mDischargeHighTemp - 20);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X0D;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeHighRecovery.setText(mEdDischargeHighRecovery.getText().toString().trim());
                        mEdDischargeHighRecovery.setText("");
                        mDischargeHighRecovery = LineNum;
                    } else {
                        if (LineNum < (mDischargeHighTemp - 20)) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (mDischargeHighTemp - 20) + "~" + mDischargeHighTemp));
                        } else if (LineNum > mDischargeHighTemp) {
                            showDefaultMsg(getString(R.string.Dischargehightemprecoveryvalue));
                        }
                        mEdDischargeHighRecovery.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeHighDelayed://放电高温延时
                if (!mEdDischargeHighDelayed.getText().toString().trim().equals("")) {
                    LineNum = Integer.parseInt(mEdDischargeHighDelayed.getText().toString().trim());
                    // Same fixed 2 to 255 bounds as the other three delays.
                    inputInRange = BleCommand.IsInputProtect(LineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X2F;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(LineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeHighDelayed.setText(mEdDischargeHighDelayed.getText().toString().trim());
                        mEdDischargeHighDelayed.setText("");
                        mDischargeHighDelayed = LineNum;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeHighDelayed.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeLow://放电低温保护值
                if (!mEdDischargeLow.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = BleCommand.StrTransInt(mEdDischargeLow.getText().toString().trim());
                    // The fixed lower bound here is -30, where the charging low case uses -40, and
                    // the cached discharge recovery is the upper bound.
                    inputInRange = BleCommand.IsInputProtect(LineNum, mDischargeLowRecovery, -30);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X0E;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeLow.setText(mEdDischargeLow.getText().toString().trim());
                        mEdDischargeLow.setText("");
                        mDischargeLowTemp = LineNum;
                    } else {
                        if (LineNum < -30) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-30" + "~" + mDischargeLowRecovery));
                        } else if (LineNum > mDischargeLowRecovery) {
                            showDefaultMsg(getString(R.string.txt_Dischargelowtempprotectionvalu));
                        }
                        mEdDischargeLow.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeLowRecovery://放电低温恢复
                if (!mEdDischargeLowRecovery.getText().toString().trim().replace("-", "").equals("")) {
                    LineNum = BleCommand.StrTransInt(mEdDischargeLowRecovery.getText().toString().trim());
                    // Bounded by the cached discharge protection below and 20 above it. With
                    // protection -20, input 5 is rejected with the range -20~0.
                    inputInRange = BleCommand.IsInputProtect(LineNum, (mDischargeLowTemp + 20), mDischargeLowTemp);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X0F;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(LineNum)));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeLowRecovery.setText(mEdDischargeLowRecovery.getText().toString().trim());
                        mEdDischargeLowRecovery.setText("");
                        mDischargeLowRecovery = LineNum;
                    } else {
                        if (LineNum > (mDischargeLowTemp + 20)) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mDischargeLowTemp + "~" + (mDischargeLowTemp + 20)));
                        } else if (LineNum < mDischargeLowTemp) {
                            showDefaultMsg(getString(R.string.txt_Dischargelowtemprecoveryvalue));
                        }

                        mEdDischargeLowRecovery.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeLowDelayed://放电低温延时
                if (!mEdDischargeLowDelayed.getText().toString().trim().equals("")) {
                    LineNum = Integer.parseInt(mEdDischargeLowDelayed.getText().toString().trim());
                    // Last delay case; it uses the same raw packing and fixed bounds as the other
                    // three.
                    inputInRange = BleCommand.IsInputProtect(LineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        SetCmdType = 0X2E;
                        paramSetEntity.setParams(SetCmdType, 1, HexConvert.intToBytes(LineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeLowDelayed.setText(mEdDischargeLowDelayed.getText().toString().trim());
                        mEdDischargeLowDelayed.setText("");
                        mDischargeLowDelayed = LineNum;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeLowDelayed.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            default:
                break;
        }
    }


    /**
     * Built with the no-argument Handler constructor, it runs on the looper of the thread that
     * creates the activity, the main thread. Callbacks post here so that view updates and the next
     * send happen there. 32000 sends the prepared write, 31000 closes factory mode, and 30000 plus
     * a read's start value picks a decode case.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 32000://写入参数
                    // The write itself, sent only after factory mode has opened; paramSetResponse
                    // decides the next step.
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                case 31000://关闭工厂模式
                    // Final step of a successful write; closeFactoryResponse ends loading and
                    // reports.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 30008:
                    int ChargHeTempPro = 0, ChargHeTempRec = 0, ChargLowTempPro = 0, ChargLowTempRec = 0;
                    int DischargHeTempPro = 0, DischargHeTempRec = 0, DischargLowTempPro = 0, DischargLowTempRec = 0;

                    // Each value is two bytes, high byte first. Only the low byte is masked, so
                    // the high byte keeps its sign and the result is a signed 16-bit number: 0x0B
                    // 0xB8 gives 11*256 + 184 = 3000, and 0xFF 0x38 gives -256 + 56 = -200. Bytes
                    // 0 to 2 are not read here.
                    ChargHeTempPro = (tempProtectionEntity.returnContent[3] << 8) +
                            (tempProtectionEntity.returnContent[4] & 0xFF);
                    ChargHeTempRec = (tempProtectionEntity.returnContent[5] << 8) +
                            (tempProtectionEntity.returnContent[6] & 0xFF);
                    ChargLowTempPro = (tempProtectionEntity.returnContent[7] << 8) +
                            (tempProtectionEntity.returnContent[8] & 0xFF);
                    ChargLowTempRec = (tempProtectionEntity.returnContent[9] << 8) +
                            (tempProtectionEntity.returnContent[10] & 0xFF);

                    DischargHeTempPro = (tempProtectionEntity.returnContent[11] << 8) +
                            (tempProtectionEntity.returnContent[12] & 0xFF);
                    DischargHeTempRec = (tempProtectionEntity.returnContent[13] << 8) +
                            (tempProtectionEntity.returnContent[14] & 0xFF);
                    DischargLowTempPro = (tempProtectionEntity.returnContent[15] << 8) +
                            (tempProtectionEntity.returnContent[16] & 0xFF);
                    DischargLowTempRec = (tempProtectionEntity.returnContent[17] << 8) +
                            (tempProtectionEntity.returnContent[18] & 0xFF);

                    //充电高温保护
                    mChargingHighTemp = (int)BleCommand.TemperatureConversion(ChargHeTempPro);
                    //充电高温保护恢复
                    mChargingHighRecovery=(int)BleCommand.TemperatureConversion(ChargHeTempRec);
                    //充电低温保护
                    mChargingLowTemp=(int)BleCommand.TemperatureConversion(ChargLowTempPro);
                    //充电低温保护恢复
                    mChargingLowRecovery=(int)BleCommand.TemperatureConversion(ChargLowTempRec);
                    //放电高温保护值
                    mDischargeHighTemp=(int)BleCommand.TemperatureConversion(DischargHeTempPro);
                    //放电高温保护恢复
                    mDischargeHighRecovery=(int)BleCommand.TemperatureConversion(DischargHeTempRec);
                    //放电低温保护值
                    mDischargeLowTemp=(int)BleCommand.TemperatureConversion(DischargLowTempPro);
                    //放电低温保护恢复
                    mDischargeLowRecovery=(int)BleCommand.TemperatureConversion(DischargLowTempRec);



                    // The labels show the converted value unrounded, while the cached fields above
                    // hold it cast to int, which drops any fraction. Range checks use the
                    // truncated value; the JSON sync uses the label text.
                    mTvChargingHighTemp.setText(BleCommand.TemperatureConversion(ChargHeTempPro) + "");
                    mTvChargingHighRecovery.setText(BleCommand.TemperatureConversion(ChargHeTempRec) + "");
                    mTvChargingLowTemp.setText(BleCommand.TemperatureConversion(ChargLowTempPro) + "");
                    mTvChargingLowRecovery.setText(BleCommand.TemperatureConversion(ChargLowTempRec) + "");
                    mTvDischargeHigh.setText(BleCommand.TemperatureConversion(DischargHeTempPro) + "");
                    mTvDischargeHighRecovery.setText(BleCommand.TemperatureConversion(DischargHeTempRec) + "");
                    mTvDischargeLow.setText(BleCommand.TemperatureConversion(DischargLowTempPro) + "");
                    mTvDischargeLowRecovery.setText(BleCommand.TemperatureConversion(DischargLowTempRec) + "");
                    // Counts the protection read as done; the sync still waits for the delay read.
                    checkProcess();
                    break;
                case 30002:
                    break;
                case 30044:
                    int ChargLowDelayed = 0;
                    // The device sends the delays as charging low, charging high, discharging low,
                    // discharging high, each a signed two-byte value used as is. The screen order
                    // differs, so the index pairs must stay matched to their labels.
                    ChargLowDelayed = (tempDelayEntity.returnContent[3] << 8) +
                            (tempDelayEntity.returnContent[4] & 0xFF);
                    int ChargHighDelayed = 0;
                    ChargHighDelayed = (tempDelayEntity.returnContent[5] << 8) +
                            (tempDelayEntity.returnContent[6] & 0xFF);
                    int DischargLowDelayed = 0;
                    DischargLowDelayed = (tempDelayEntity.returnContent[7] << 8) +
                            (tempDelayEntity.returnContent[8] & 0xFF);
                    int DischargHighDelayed = 0;
                    DischargHighDelayed = (tempDelayEntity.returnContent[9] << 8) +
                            (tempDelayEntity.returnContent[10] & 0xFF);
                    // These cached delays are stored for display consistency only; the delay range
                    // checks use the fixed bounds 2 and 255.
                    mChargingHighDelayed = ChargHighDelayed;
                    mChargingLowDelayed = ChargLowDelayed;
                    mDischargeHighDelayed = DischargHighDelayed;
                    mDischargeLowDelayed = DischargLowDelayed;
                    mTvChargingLowDelayed.setText(ChargLowDelayed + "");
                    mTvChargingHighDelayed.setText(ChargHighDelayed + "");
                    mTvDischargeLowDelayed.setText(DischargLowDelayed + "");
                    mTvDischargeHighDelayed.setText(DischargHighDelayed + "");
                    // Counted once its labels are filled; the sync runs after both reads.
                    checkProcess();
                    break;
            }
        }
    };

    /**
     * Shared by both reads. The start register in the first two response bytes picks the decode
     * case. checkProcess runs once each reply is shown or on failure, so loading always ends after
     * both replies.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // The cast holds because this callback is attached only to the two BMSParamsCMDEntity
            // reads built in initData.
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmdEntity;
            int cmdStart = (((cmdEntity.returnContent[0] << 8) & 0xFF) + (cmdEntity.returnContent[1] & 0xFF));
            // Logs the entity's own cmdStart beside the value taken from the reply, with the whole
            // reply in hex.
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart + "   " + cmdStart + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            // 8 and 44 map to the cases 30008 and 30044, which count the read once it is shown.
            // Any other value posts a code with no matching case.
            timeHandler.sendEmptyMessage(30000 + cmdStart);

        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed read is counted too, so loading still ends.
            checkProcess();
        }
    };

    /**
     * Step two of the write chain. On success it closes factory mode. On failure the chain stops
     * there, and factory mode is closed again.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {


            // The write was accepted, so the close goes through timeHandler and starts on the main
            // thread.
            timeHandler.sendEmptyMessage(31000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // Factory mode is open, so it is closed again.
            writeFailed = true;
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    };


    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Cleared at the start of each chain, so a failure left from an earlier chain does not
            // mark this one.
            writeFailed = false;
            // Step two goes out only once factory mode has opened, through timeHandler.
            timeHandler.sendEmptyMessage(32000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // Factory mode did not open, so the chain stops with nothing to close. The label and
            // cached limit keep the value set at click time.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Ends the loading state of the chain. The message depends on writeFailed, which
            // paramSetResponse sets when the write step fails.
            hideLoading();
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));

        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed close reports failure even when the write step before it succeeded.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * The == 0 test, not <= 0, keeps the sync and the hiding of loading to one run. A third call,
     * from a later reply, takes the counter to -1 and does nothing.
     */
    private void checkProcess() {
        paramProcess--;
        if(paramProcess == 0){
            UpdateTemp();
            hideLoading();
        }
    }

    /**
     * Wraps the twelve settings under the key tempParam and passes the object to
     * BleInfoUpdateHelper. If building the JSON throws a JSONException, the trace is printed and
     * no sync is sent.
     */
    private void UpdateTemp() {

        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("tempParam", toTempJson());
            //同步温度参数
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values come from the label text, not the cached int fields, so temperatures keep any
     * fraction shown. Each label must hold text that Double.parseDouble accepts. Every value goes
     * out as a double, delays included, under protect, recover and delay keys for charging and
     * discharging.
     */
    public JSONObject toTempJson() throws JSONException {
        JSONObject js = new JSONObject();
        //充电高温保护值
        js.put("chargeHightempProtect", Double.parseDouble(mTvChargingHighTemp.getText().toString().trim()));
        //充电高温恢复值
        js.put("chargeHightempRecover", Double.parseDouble(mTvChargingHighRecovery.getText().toString().trim()));
        //充电高温延时
        js.put("chargeHightempDelay", Double.parseDouble(mTvChargingHighDelayed.getText().toString().trim()));
        //充电低温保护值
        js.put("chargeLowtempProtect", Double.parseDouble(mTvChargingLowTemp.getText().toString().trim()));
        //充电低温恢复值
        js.put("chargeLowtempRecover", Double.parseDouble(mTvChargingLowRecovery.getText().toString().trim()));
        //充电低温延时
        js.put("chargeLowtempDelay", Double.parseDouble(mTvChargingLowDelayed.getText().toString().trim()));
        //放电高温保护值
        js.put("dischargingHightempProtect", Double.parseDouble(mTvDischargeHigh.getText().toString().trim()));
        //放电高温恢复值
        js.put("dischargingHightempRecover", Double.parseDouble(mTvDischargeHighRecovery.getText().toString().trim()));
        //放电高温延时
        js.put("dischargingHightempDelay", Double.parseDouble(mTvDischargeHighDelayed.getText().toString().trim()));
        //放电低温保护值
        js.put("dischargingLowtempProtect", Double.parseDouble(mTvDischargeLow.getText().toString().trim()));
        //放电低温恢复值
        js.put("dischargingLowtempRecover", Double.parseDouble(mTvDischargeLowRecovery.getText().toString().trim()));
        //放电低温延时
        js.put("dischargingLowtempDelay", Double.parseDouble(mTvDischargeLowDelayed.getText().toString().trim()));

        return js;
    }
}
