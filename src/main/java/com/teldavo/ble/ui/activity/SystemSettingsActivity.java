/*
 * Reads five battery-management parameters over Bluetooth LE, shows them, and lets the user write
 * new values for them. initData queues five reads. Each reply is posted to timeHandler, which
 * decodes bytes 3 and 4 and shows the value. Once all five reads have replied or failed,
 * checkProcess sends the shown values as one JSON object through BleInfoUpdateHelper. Each set
 * button checks the typed value, stages it in paramSetEntity and starts the factory-mode chain.
 * The writeFailed flag carries a failed write through to the last message of that chain.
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
import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：系统设置
 */
public class SystemSettingsActivity extends BaseActivity {
    /**
     * Used both as the log tag and as the queue tag set in initData.
     */
    private final static String TAG = SystemSettingsActivity.class.getName();
    private TextView mTvDiscerncurrent;     //识别电流参数
    private EditText mEdDiscerncurrent;    //识别电流输入
    private TextView mTvSetDiscerncurrent;     //识别电流设置
    private TextView mTvDormancy;     //休眠时间参数
    private EditText mEdDormancy;     //休眠时间输入
    private TextView mTvSetDormancy;     //休眠时间设置
    private TextView mTvInterval;   //修正间隔参数
    private EditText mEdInterval;  //修正间隔输入
    private TextView mTvSetInterval;     //修正间隔设置
    private TextView mTvBatteryNum;
    private EditText mEdBatteryNum;
    private TextView mTvSetBatteryNum;
    private TextView mTvDetection;
    private EditText mEdDetection;
    private TextView mTvSetDetection;
    /**
     * Read commands, created fresh in getParams_2. timeHandler decodes bytes 3 and 4 of their
     * returnContent once the matching reply has been posted.
     */
    private BMSParamsCMDEntity serialCMD,currentResistanceCMD;
    /**
     * Built once in initView and reused by every set button, so each press resends the same
     * object.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSParamsCMDEntity capacityResetCMD,sleepTimeCMD,minCurrentCMD;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    /**
     * Single write entity shared by all five set buttons. Each press overwrites its register and
     * value through setParams before factory mode is requested, so the chain always writes the
     * most recently staged value.
     */
    private BMSParamsCMDEntity paramSetEntity;

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_system_setting;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = (FrameLayout) findViewById(R.id.fl_top_back);
        ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = (RelativeLayout) findViewById(R.id.lly_top_title_bg);
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);

        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        //识别电流参数
        mTvDiscerncurrent = (TextView) findViewById(R.id.tv_Discerncurrent);
        //识别电流输入
        mEdDiscerncurrent = (EditText) findViewById(R.id.ed_Discerncurrent);
        //识别电流设置
        mTvSetDiscerncurrent = (TextView) findViewById(R.id.tv_set_Discerncurrent);
        //休眠时间参数
        mTvDormancy = (TextView) findViewById(R.id.tv_Dormancy);
        //休眠时间输入
        mEdDormancy = (EditText) findViewById(R.id.ed_Dormancy);
        //休眠时间设置
        mTvSetDormancy = (TextView) findViewById(R.id.tv_set_Dormancy);
        //修正间隔参数
        mTvInterval = (TextView) findViewById(R.id.tv_Interval);
        //修正间隔输入
        mEdInterval = (EditText) findViewById(R.id.ed_Interval);
        //修正间隔设置
        mTvSetInterval = (TextView) findViewById(R.id.tv_set_Interval);
        mTvBatteryNum = (TextView) findViewById(R.id.tv_BatteryNum);
        mEdBatteryNum = (EditText) findViewById(R.id.ed_BatteryNum);
        mTvSetBatteryNum = (TextView) findViewById(R.id.tv_set_BatteryNum);
        mTvDetection = (TextView) findViewById(R.id.tv_Detection);
        mEdDetection = (EditText) findViewById(R.id.ed_Detection);
        mTvSetDetection = (TextView) findViewById(R.id.tv_set_Detection);

        // The three chain entities get their callbacks here, before initData sends anything. Each
        // later send reuses them with the same callbacks.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);
    }


    @Override
    protected void initData() {
        // The loading view shown here stays up until checkProcess has counted all five read
        // replies.
        BluetoothUtil.QueueTag = TAG;
        showLoading();
        getParams_2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Counts down from 5, one step per read queued in getParams_2, whether the read succeeds or
     * fails. It is never reset, so the sync in checkProcess runs at most once per Activity
     * instance.
     */
    private int paramProcess = 5;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the Activity. Decoding
     * and all view updates below therefore run there, whatever thread the BLE callbacks arrive on.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message code is 30000 plus the register taken from the reply, so 30028 is
            // register 28. The codes 31000 and 32000 are the chain steps posted by the write
            // callbacks.
            switch (msg.what) {
                case 30028:  //检测电阻
                    // The value is in tenths, matching the ×10 applied when writing. For example,
                    // bytes 0x01 and 0xF4 give 256 + 244 = 500, which is shown as 50.0.
                    float Detectionresistance = ((currentResistanceCMD.returnContent[3] << 8) + (currentResistanceCMD.returnContent[4] & 0xFF)) / 10f;
                    mTvDetection.setText(CommonUtil.formatFloat(Detectionresistance, 1));
                    // Each case counts its read once it is shown, so the sync in checkProcess sends
                    // all five values. Empty text would make Double.parseDouble throw
                    // NumberFormatException, which the JSONException catch does not cover.
                    checkProcess();
                    break;
                case 30031:  //电池串数
                    // A whole count. For example, bytes 0x00 and 0x10 give 16 series.
                    float BatteryNumber = (serialCMD.returnContent[3] << 8) + (serialCMD.returnContent[4] & 0xFF);
                    mTvBatteryNum.setText(CommonUtil.formatFloat(BatteryNumber, 0));
                    checkProcess();
                    break;
                case 30113:  //修正间隔
                    // Unsigned, as the interval may be set up to 65535.
                    float Correctioninterval = ((capacityResetCMD.returnContent[3] & 0xFF) << 8) + (capacityResetCMD.returnContent[4] & 0xFF);
                    mTvInterval.setText(CommonUtil.formatFloat(Correctioninterval, 0));
                    checkProcess();
                    break;
                case 30121:
                    // For example, bytes 0x13 and 0x88 give 4864 + 136 = 5000, the top of the
                    // 50~5000 range accepted when writing.
                    float Identificationcurrent = (minCurrentCMD.returnContent[3] << 8) + (minCurrentCMD.returnContent[4] & 0xFF);
                    mTvDiscerncurrent.setText(CommonUtil.formatFloat(Identificationcurrent, 0));
                    checkProcess();
                    break;
                case 30122:
                    float Dormancytime = (sleepTimeCMD.returnContent[3] << 8) + (sleepTimeCMD.returnContent[4] & 0xFF);
                    mTvDormancy.setText(CommonUtil.formatFloat(Dormancytime, 0));
                    checkProcess();
                    break;
                case 31000:
                    // Reached after the write succeeded. Closing factory mode is the last step,
                    // and its callback reports the outcome.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 32000:
                    // Reached after factory mode opened. Sends the register and value staged by
                    // onClickSystem.
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                default:
                    break;
            }
        }
    };

    //参数输入保护开关
    private boolean inputInRange;
    private byte[] WriteLine = new byte[0];

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        // Receives each EventBusMsg on the main thread and acts on none of them. greenrobot
        // EventBus refuses to register a subscriber class that has no @Subscribe method.
        if (event == null) return;
    }


    /**
     * Every setting follows one chain: factory mode, then the parameter write, then closing
     * factory mode. Each step is sent only from the previous step's success callback. A failure at
     * any step hides loading and shows the failure text without sending the next step; a failed
     * write still closes factory mode.
     */
    public void onClickSystem(View view) {
        // All five cases follow one pattern, each for its own register: 0x1F is 31, 0x1C is 28,
        // 0x79 is 121, 0x7A is 122 and 0x71 is 113. These are the same registers that getParams_2
        // reads.
        switch (view.getId()) {
            case R.id.tv_set_BatteryNum:
                // The input is checked after trimming. Empty input sends nothing and shows a
                // prompt instead.
                if (!mEdBatteryNum.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdBatteryNum.getText().toString().trim());
                    // Arguments are passed as maximum then minimum, matching the "3~30" range
                    // shown when the value is refused.
                    inputInRange = BleCommand.IsInputProtect(lineNum, 30, 3);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x1F, lineNum);
                        paramSetEntity.setParams(0x1f,1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // The shown value changes to the typed text as soon as the chain starts,
                        // before the device confirms it. A failed chain leaves the typed text
                        // shown.
                        mTvBatteryNum.setText(mEdBatteryNum.getText().toString().trim());
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3~30"));
                    }
                    // The input field is cleared whether the value was accepted or refused.
                    mEdBatteryNum.setText("");
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Detection:
                if (!mEdDetection.getText().toString().trim().equals("")) {
                    float lineNum;
                    try {
                        // The user types ohms with one decimal, and the device gets tenths. For
                        // example, "2.57" becomes 25.7, and the cast below truncates it to 25. The
                        // 1..500 range equals the 0.1~50 range shown when the value is refused.
                        lineNum = (Float.parseFloat(mEdDetection.getText().toString().trim()) * 10);
                    } catch (NumberFormatException e) {
                        lineNum = 0; // a lone "." is no number: out of range, so refused below
                    }
                    inputInRange = BleCommand.IsInputProtect((int) lineNum, 500,1);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x1c, (int) lineNum);
                        paramSetEntity.setParams(0x1c,1, HexConvert.intToBytes((int) lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                        mTvDetection.setText(mEdDetection.getText().toString().trim());
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "0.1~50"));
                    }
                    mEdDetection.setText("");
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Discerncurrent:
                if (!mEdDiscerncurrent.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdDiscerncurrent.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(lineNum, 5000, 50);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x79, lineNum);
                        paramSetEntity.setParams(0x79,1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                        mTvDiscerncurrent.setText(mEdDiscerncurrent.getText().toString().trim());
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "50~5000"));
                    }
                    mEdDiscerncurrent.setText("");
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Dormancy:
                if (!mEdDormancy.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdDormancy.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(lineNum, 255, 10);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x7A, lineNum);
                        paramSetEntity.setParams(0x7A,1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                        mTvDormancy.setText(mEdDormancy.getText().toString().trim());
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "10~255"));
                    }
                    mEdDormancy.setText("");
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Interval:
                if (!mEdInterval.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdInterval.getText().toString().trim());
                    // The 600..65535 range fits two unsigned bytes, the same width the read
                    // decodes in case 30113.
                    inputInRange = BleCommand.IsInputProtect(lineNum, 65535, 600);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x71, lineNum);
                        paramSetEntity.setParams(0x71,1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                        mTvInterval.setText(mEdInterval.getText().toString().trim());
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "600~65535"));
                    }
                    mEdInterval.setText("");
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
     * Wraps the five values under the key "systemSet" and hands them to syncBatteryInformation. A
     * JSONException only prints a stack trace, so nothing is synced in that case.
     */
    private void UpdateSystem(){
        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("systemSet",toSystemJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the shown text rather than the device replies. Keys map as follows: identify current,
     * sleep time, capacity interval, series count and sense resistance. For example, a shown "16"
     * is sent as 16.0.
     */
    public JSONObject toSystemJson() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("identifyCurrent",Double.parseDouble(mTvDiscerncurrent.getText().toString().trim()));
        js.put("sleepTime",Double.parseDouble(mTvDormancy.getText().toString().trim()));
        js.put("capacityInterval",Double.parseDouble(mTvInterval.getText().toString().trim()));
        js.put("strCount",Double.parseDouble(mTvBatteryNum.getText().toString().trim()));
        js.put("rsnsValue",Double.parseDouble(mTvDetection.getText().toString().trim()));

        return js;
    }

    private void getParams_2(){
        // All five reads are queued one after another without waiting. The order of their replies
        // only affects the order in which checkProcess counts them.
        minCurrentCMD = new BMSParamsCMDEntity(121,1);
        minCurrentCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(minCurrentCMD);

        sleepTimeCMD = new BMSParamsCMDEntity(122, 1);
        sleepTimeCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(sleepTimeCMD);
        capacityResetCMD = new BMSParamsCMDEntity(113, 1);
        capacityResetCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capacityResetCMD);
        serialCMD = new BMSParamsCMDEntity(31, 1);
        serialCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(serialCMD);
        currentResistanceCMD = new BMSParamsCMDEntity(28, 1);
        currentResistanceCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(currentResistanceCMD);
    }

    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmdEntity;
            // The register echoed in the reply picks the handler case. For example, a reply to
            // register 121 posts 30121.
            int cmdStart = ((cmdEntity.returnContent[0] << 8) & 0XFF) + (cmdEntity.returnContent[1] & 0XFF);
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart + "   " + cmdStart + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            timeHandler.sendEmptyMessage(30000 +cmdStart);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed read still counts toward the five, so the sync still runs. That read's view
            // keeps its earlier text.
            checkProcess();
        }
    };

    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            timeHandler.sendEmptyMessage(31000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // The failure is shown at once, but factory mode is still closed afterwards. Because
            // writeFailed is set, the close callback shows the failure text again rather than
            // success.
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
            // Cleared at the start of each chain so that a failed write in an earlier chain cannot
            // mark this one as failed.
            writeFailed = false;
            timeHandler.sendEmptyMessage(32000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // The chain stops here. Nothing more is sent, and the staged value in paramSetEntity
            // stays until the next press overwrites it.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Only this callback reports success, and only when the write before it succeeded.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // Whatever the write result was, a failed close is reported as a failure.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Called once per read, both from the handler cases and from paramsResponse.fail. Only the
     * fifth call triggers the sync and hides loading, and any later call drives the count below
     * zero, where nothing happens.
     */
    private void checkProcess(){
        paramProcess --;
        if(paramProcess == 0){
            UpdateSystem();
            hideLoading();
        }
    }
}
