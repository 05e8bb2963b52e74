/*
 * Reads ten capacity-voltage settings from a BMS over Bluetooth, shows them in labels and lets the
 * user write any one of them back. On start, two register-block reads are sent. paramsResponse
 * posts each reply to timeHandler, which decodes 16-bit values into the labels and counts the read
 * through checkProcess; once both reads are counted, the joined label text is synced under
 * "capacityVoltage". A write runs as a chain through the same handler: open factory mode, then
 * send the shared write entity, then close factory mode. The close reply decides which message the
 * user sees, so each send waits on the reply before it.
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

public class CapacityVoltmeterActivity extends BaseActivity {

    private static final String TAG = CapacityVoltmeterActivity.class.getName();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private byte[] WriteLine = new byte[0];
    private TextView mTvOneVoltmeter;
    private EditText mEdOneVoltmeter;
    private TextView mTvSetOneVoltmeter;
    private TextView mTvTwoVoltmeter;
    private EditText mEdTwoVoltmeter;
    private TextView mTvSetTwoVoltmeter;
    private TextView mTvThreeVoltmeter;
    private EditText mEdThreeVoltmeter;
    private TextView mTvSetThreeVoltmeter;
    private TextView mTvFourVoltmeter;
    private EditText mEdFourVoltmeter;
    private TextView mTvSetFourVoltmeter;
    private TextView mTvFiveVoltmeter;
    private EditText mEdFiveVoltmeter;
    private TextView mTvSetFiveVoltmeter;
    private TextView mTvSixVoltmeter;
    private EditText mEdSixVoltmeter;
    private TextView mTvSetSixVoltmeter;
    private TextView mTvSevenVoltmeter;
    private EditText mEdSevenVoltmeter;
    private TextView mTvSetSevenVoltmeter;
    private TextView mTvEightVoltmeter;
    private EditText mEdEightVoltmeter;
    private TextView mTvSetEightVoltmeter;
    private TextView mTvNineVoltmeter;
    private EditText mEdNineVoltmeter;
    private TextView mTvSetNineVoltmeter;
    private TextView mTvHundredVoltmeter;
    private EditText mEdHundredVoltmeter;
    private TextView mTvSetHundredVoltmeter;
    /**
     * Reads four registers starting at 0x22; its returnContent is decoded under message 30034 into
     * the Eight, Six, Four and Two labels, in that order.
     */
    private BMSParamsCMDEntity capvolEntity;
    /**
     * Reads six registers starting at 0x6a; its returnContent is decoded under message 30106 into
     * the Nine, Seven, Five, Three, One and Hundred labels, in that order.
     */
    private BMSParamsCMDEntity capvolEntity1;
    /**
     * One write entity shared by all ten set buttons; each click calls setParams on it again
     * before opening factory mode, and timeHandler sends it only after factory mode is confirmed.
     */
    private BMSParamsCMDEntity paramSetEntity;
    /**
     * Sent first in every write chain; its reply goes to factoryResponse, which either moves on to
     * the write or stops the chain.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    /**
     * Sent last in every chain that got past factory mode, after either a successful or a failed
     * write; closeFactoryResponse turns its reply into the message the user sees.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    private int paramProcess = 2;                   //number of pending parameter reads
    private boolean inputInRange;


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_capacity_voltmeter;
    }

    /**
     * Binds the title bar and the ten rows (current-value label, input, set button), then builds
     * the three write-chain entities once, so every click reuses them with their callbacks already
     * attached.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = (FrameLayout) findViewById(R.id.fl_top_back);
        ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = (RelativeLayout) findViewById(R.id.lly_top_title_bg);
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack,
                tvTopTitle, tvTopTitleR);
        // The top-left back area closes the screen through finishActivity.
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mTvOneVoltmeter = (TextView) findViewById(R.id.tv_OneVoltmeter);
        mEdOneVoltmeter = (EditText) findViewById(R.id.ed_OneVoltmeter);
        mTvSetOneVoltmeter = (TextView) findViewById(R.id.tv_set_OneVoltmeter);
        mTvTwoVoltmeter = (TextView) findViewById(R.id.tv_TwoVoltmeter);
        mEdTwoVoltmeter = (EditText) findViewById(R.id.ed_TwoVoltmeter);
        mTvSetTwoVoltmeter = (TextView) findViewById(R.id.tv_set_TwoVoltmeter);
        mTvThreeVoltmeter = (TextView) findViewById(R.id.tv_ThreeVoltmeter);
        mEdThreeVoltmeter = (EditText) findViewById(R.id.ed_ThreeVoltmeter);
        mTvSetThreeVoltmeter = (TextView) findViewById(R.id.tv_set_ThreeVoltmeter);
        mTvFourVoltmeter = (TextView) findViewById(R.id.tv_FourVoltmeter);
        mEdFourVoltmeter = (EditText) findViewById(R.id.ed_FourVoltmeter);
        mTvSetFourVoltmeter = (TextView) findViewById(R.id.tv_set_FourVoltmeter);
        mTvFiveVoltmeter = (TextView) findViewById(R.id.tv_FiveVoltmeter);
        mEdFiveVoltmeter = (EditText) findViewById(R.id.ed_FiveVoltmeter);
        mTvSetFiveVoltmeter = (TextView) findViewById(R.id.tv_set_FiveVoltmeter);
        mTvSixVoltmeter = (TextView) findViewById(R.id.tv_SixVoltmeter);
        mEdSixVoltmeter = (EditText) findViewById(R.id.ed_SixVoltmeter);
        mTvSetSixVoltmeter = (TextView) findViewById(R.id.tv_set_SixVoltmeter);
        mTvSevenVoltmeter = (TextView) findViewById(R.id.tv_SevenVoltmeter);
        mEdSevenVoltmeter = (EditText) findViewById(R.id.ed_SevenVoltmeter);
        mTvSetSevenVoltmeter = (TextView) findViewById(R.id.tv_set_SevenVoltmeter);
        mTvEightVoltmeter = (TextView) findViewById(R.id.tv_EightVoltmeter);
        mEdEightVoltmeter = (EditText) findViewById(R.id.ed_EightVoltmeter);
        mTvSetEightVoltmeter = (TextView) findViewById(R.id.tv_set_EightVoltmeter);
        mTvNineVoltmeter = (TextView) findViewById(R.id.tv_NineVoltmeter);
        mEdNineVoltmeter = (EditText) findViewById(R.id.ed_NineVoltmeter);
        mTvSetNineVoltmeter = (TextView) findViewById(R.id.tv_set_NineVoltmeter);
        mTvHundredVoltmeter = (TextView) findViewById(R.id.tv_HundredVoltmeter);
        mEdHundredVoltmeter = (EditText) findViewById(R.id.ed_HundredVoltmeter);
        mTvSetHundredVoltmeter = (TextView) findViewById(R.id.tv_set_HundredVoltmeter);

        // Callbacks are attached here, before any click can send these entities, so no reply
        // arrives without a handler.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        paramSetEntity = new BMSParamsCMDEntity();
        // Only this entity gets setWriteMode; the two read entities in initData are built with the
        // (address, count) constructor and get no such call.
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);
    }

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        showLoading();
        // Address 0x22 with count 4 covers 0x22..0x25; its reply reaches the handler as 30000 +
        // 0x22 = 30034.
        capvolEntity = new BMSParamsCMDEntity(0x22, 4);
        capvolEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capvolEntity);

        // Address 0x6a with count 6 covers 0x6a..0x6f; its reply reaches the handler as 30000 +
        // 0x6a = 30106. Both reads share paramsResponse, and the order in which the replies arrive
        // does not matter because each what code selects its own entity.
        capvolEntity1 = new BMSParamsCMDEntity(0x6a, 6);
        capvolEntity1.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capvolEntity1);
    }

    @Override
    protected void onDestroy() {
        // Queued handler messages are removed, so no decode or send still waiting in the queue
        // runs after the screen is destroyed.
        super.onDestroy();
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected boolean useEventBus() {
        // Returning true makes the base class register this screen for onEventBusMsg.
        return true;
    }

    /**
     * Runs on the main thread; beyond the null check it takes no action on the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        if (event == null) {
            return;
        }
    }

    /**
     * All ten cases have one shape. A blank input shows a prompt and sends nothing. A number
     * outside 2000~5000 shows the range and clears the input. A number inside the range stores a
     * register and the value in paramSetEntity, opens factory mode, and moves the text into the
     * label. Each button writes the same address that one of the two reads later decodes into that
     * button's label.
     */
    public void onClickVoltmeter(View view) {

        switch (view.getId()){
            case R.id.tv_set_OneVoltmeter:
                if (!mEdOneVoltmeter.getText().toString().trim().equals("")) {
                    // Integer.parseInt throws NumberFormatException on text that is not a whole
                    // number, such as "3.5" or "99999999999"; only blank input is screened before
                    // this call.
                    int lineNum = Integer.parseInt(mEdOneVoltmeter.getText().toString().trim());
                    // The accepted range matches the message below, 2000~5000. inputInRange keeps the
                    // result of the last check.
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // Register 0x6e with count 1; 0x6e is the fifth value of the 0x6a read,
                        // which fills the One label.
                        paramSetEntity.setParams(0x6e, 1, HexConvert.intToBytes(lineNum));
                        // Only factory mode is sent here; factoryResponse then posts 32000 to send
                        // the write, so the write never goes out before factory mode is confirmed.
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // The label takes the typed value before any reply arrives, so it keeps
                        // that value even if the chain later fails.
                        mTvOneVoltmeter.setText(mEdOneVoltmeter.getText().toString().trim());
                        mEdOneVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdOneVoltmeter.setText("");
                    }
                } else {
                    // Blank input: nothing is sent and paramSetEntity keeps its previous
                    // parameters.
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_TwoVoltmeter:
                if (!mEdTwoVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdTwoVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x25, lineNum);
                        // 0x25 is the fourth value of the 0x22 read, which fills the Two label.
                        paramSetEntity.setParams(0x25, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvTwoVoltmeter.setText(mEdTwoVoltmeter.getText().toString().trim());
                        mEdTwoVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdTwoVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ThreeVoltmeter:
                if (!mEdThreeVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdThreeVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x6d is the fourth value of the 0x6a read, which fills the Three label.
                        paramSetEntity.setParams(0x6d, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvThreeVoltmeter.setText(mEdThreeVoltmeter.getText().toString().trim());
                        mEdThreeVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdThreeVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_FourVoltmeter:
                if (!mEdFourVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdFourVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x24 is the third value of the 0x22 read, which fills the Four label.
                        paramSetEntity.setParams(0x24, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvFourVoltmeter.setText(mEdFourVoltmeter.getText().toString().trim());
                        mEdFourVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdFourVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_FiveVoltmeter:
                if (!mEdFiveVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdFiveVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x6c is the third value of the 0x6a read, which fills the Five label.
                        paramSetEntity.setParams(0x6c, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvFiveVoltmeter.setText(mEdFiveVoltmeter.getText().toString().trim());
                        mEdFiveVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdFiveVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_SixVoltmeter:
                if (!mEdSixVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdSixVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x23 is the second value of the 0x22 read, which fills the Six label.
                        paramSetEntity.setParams(0x23, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvSixVoltmeter.setText(mEdSixVoltmeter.getText().toString().trim());
                        mEdSixVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdSixVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_SevenVoltmeter:
                if (!mEdSevenVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdSevenVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x6b is the second value of the 0x6a read, which fills the Seven label.
                        paramSetEntity.setParams(0x6b, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvSevenVoltmeter.setText(mEdSevenVoltmeter.getText().toString().trim());
                        mEdSevenVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdSevenVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_EightVoltmeter:
                if (!mEdEightVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdEightVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x22 is the first value of the 0x22 read, which fills the Eight label.
                        paramSetEntity.setParams(0x22, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvEightVoltmeter.setText(mEdEightVoltmeter.getText().toString().trim());
                        mEdEightVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdEightVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_NineVoltmeter:
                if (!mEdNineVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdNineVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x6a is the first value of the 0x6a read, which fills the Nine label.
                        paramSetEntity.setParams(0x6a, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvNineVoltmeter.setText(mEdNineVoltmeter.getText().toString().trim());
                        mEdNineVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdNineVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_HundredVoltmeter:
                if (!mEdHundredVoltmeter.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdHundredVoltmeter.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(
                            lineNum, 5000, 2000);
                    if (inputInRange) {
                        showLoading();
                        // 0x6f is the sixth and last value of the 0x6a read, which fills the
                        // Hundred label.
                        paramSetEntity.setParams(0x6f, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvHundredVoltmeter.setText(mEdHundredVoltmeter.getText().toString().trim());
                        mEdHundredVoltmeter.setText("");
                    } else {
                        showDefaultMsg(
                                String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdHundredVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so its messages
     * run on the main looper thread. It serves both the read decoding (30034, 30106) and the write
     * chain (31000, 32000).
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // read results arrive as 30000 + register address
            switch (msg.what) {
                // Bytes 3..10 hold four two-byte values for 0x22..0x25, high byte first. For
                // example, bytes 0x0F 0xA0 give (15 << 8) + 160 = 4000. This decoding needs
                // returnContent to hold at least 11 bytes.
                case 30034:
                    {
                        byte bmsCMD[] = capvolEntity.returnContent;
                        int EightVoltmeter = (bmsCMD[3] << 8) + (bmsCMD[4] & 0xff);
                        int SixVoltmeter = (bmsCMD[5] << 8) + (bmsCMD[6] & 0xff);
                        int FourVoltmeter = (bmsCMD[7] << 8) + (bmsCMD[8] & 0xff);
                        int TwoVoltmeter = (bmsCMD[9] << 8) + (bmsCMD[10] & 0xff);
                        mTvEightVoltmeter.setText("" + EightVoltmeter);
                        mTvSixVoltmeter.setText("" + SixVoltmeter);
                        mTvFourVoltmeter.setText("" + FourVoltmeter);
                        mTvTwoVoltmeter.setText("" + TwoVoltmeter);
                        // Counted only after the labels are set, so a sync triggered here reads
                        // the decoded values.
                        checkProcess();
                    }
                    break;
                // Six two-byte values sit at bytes 3..14 for 0x6a..0x6f. For example, bytes 13 and
                // 14 of 0x13 0x88 give 19 * 256 + 136 = 5000 in the Hundred label; this needs at
                // least 15 bytes.
                case 30106:
                    {
                        byte bmsCMD[] = capvolEntity1.returnContent;
                        int NineVoltmeter = (bmsCMD[3] << 8) + (bmsCMD[4] & 0xff);
                        int SevenVoltmeter = (bmsCMD[5] << 8) + (bmsCMD[6] & 0xff);
                        int FiveVoltmeter = (bmsCMD[7] << 8) + (bmsCMD[8] & 0xff);
                        int ThreeVoltmeter = (bmsCMD[9] << 8) + (bmsCMD[10] & 0xff);
                        int OneVoltmeter = (bmsCMD[11] << 8) + (bmsCMD[12] & 0xff);
                        int HundredVoltmeter = (bmsCMD[13] << 8) + (bmsCMD[14] & 0xff);
                        mTvNineVoltmeter.setText("" + NineVoltmeter);
                        mTvSevenVoltmeter.setText("" + SevenVoltmeter);
                        mTvFiveVoltmeter.setText("" + FiveVoltmeter);
                        mTvThreeVoltmeter.setText("" + ThreeVoltmeter);
                        mTvOneVoltmeter.setText("" + OneVoltmeter);
                        mTvHundredVoltmeter.setText("" + HundredVoltmeter);
                        // Counted once its labels are filled; the sync runs after both reads.
                        checkProcess();
                    }
                    break;
                // Posted by paramSetResponse.success: the write was accepted, so factory mode is
                // closed next.
                case 31000:
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                // Posted by factoryResponse.success: factory mode is open, so the write stored by
                // the last click goes out now.
                case 32000:
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                // Any other code lands here, including a read reply whose start address is neither
                // 0x22 nor 0x6a; such a reply is dropped without calling checkProcess, so the
                // count does not reach 0 for it.
                default:
                    break;
            }
        }
    };


    /**
     * Shared by both initial reads; the reply's own start address, not the entity reference,
     * decides which handler case decodes it.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmdEntity;
            // The first term shifts byte 0 left by 8 and then masks it with 0xFF, which leaves 0,
            // so cmdStart equals returnContent[1] read as an unsigned byte. For example, byte 1 =
            // 0x6a gives 106 and message 30106.
            int cmdStart = ((((cmdEntity.returnContent[0] << 8) & 0xFF) + (cmdEntity.returnContent[1] & 0xFF)) & 0xFFFF);
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart + "   " + cmdStart + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            // Decoding and view updates are posted to timeHandler rather than done here. The
            // `what` code tells the handler which read entity's returnContent to parse; the
            // handler counts the read once it is shown.
            timeHandler.sendEmptyMessage(30000 + cmdStart);
        }

        // A failed read is still counted, so the other read can still bring the count to 0 and
        // hide loading; the failed read's labels keep their layout text.
        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            checkProcess();
        }
    };
    /**
     * Second link of the write chain, reached only after factory mode opened.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // The close is sent from timeHandler under 31000, not from inside this callback.
            timeHandler.sendEmptyMessage(31000);
        }

        // If the write itself fails, the chain stops there and factory mode is closed again.
        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // Factory mode is open, so it is closed again.
            writeFailed = true;
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    };
    /**
     * First link of the write chain; writeFailed is reset here, so the flag describes only the
     * chain now running.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            writeFailed = false;
            timeHandler.sendEmptyMessage(32000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * Last link. After a successful write, writeFailed is false and success is shown; after the
     * close sent from paramSetResponse.fail, it is true and failure is shown.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Runs once per initial read: after its reply is shown, or on its failure.
     * Only when the count started at 2 reaches exactly 0 are the values synced and loading hidden.
     * Any extra reply pushes the count negative, and the block does not run again.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            // If one read failed, its labels still hold whatever text the layout set, and that
            // text is synced along with the decoded values.
            UpdateVoltmeter();
            hideLoading();
        }
    }

    /**
     * Wraps the joined label text under the key "capacityVoltage" and passes it to
     * BleInfoUpdateHelper.syncBatteryInformation; on JSONException the stack trace is printed and
     * nothing is synced.
     */
    private void UpdateVoltmeter(){

        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("capacityVoltage",GetVoltmeterArray());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the ten labels in button order, One to Nine then Hundred, not in register order, with
     * nine commas between ten slots. For example, every label at 4000 gives
     * "4000,4000,4000,4000,4000,4000,4000,4000,4000,4000". A blank label leaves an empty slot,
     * such as ",4000,…".
     */
    private String GetVoltmeterArray(){
        String V1 = mTvOneVoltmeter.getText().toString().trim()+",";
        String V2 = mTvTwoVoltmeter.getText().toString().trim()+",";
        String V3 = mTvThreeVoltmeter.getText().toString().trim()+",";
        String V4 = mTvFourVoltmeter.getText().toString().trim()+",";
        String V5 = mTvFiveVoltmeter.getText().toString().trim()+",";
        String V6 = mTvSixVoltmeter.getText().toString().trim()+",";
        String V7 = mTvSevenVoltmeter.getText().toString().trim()+",";
        String V8 = mTvEightVoltmeter.getText().toString().trim()+",";
        String V9 = mTvNineVoltmeter.getText().toString().trim()+",";
        String V10 = mTvHundredVoltmeter.getText().toString().trim();
        String mVoltmeter =V1+V2+V3+V4+V5+V6+V7+V8+V9+V10;
        return mVoltmeter;
    }
}
