/*
 * Reads a battery management system's nominal, loop and full-charge capacity over Bluetooth, shows
 * them, writes new values the user enters, and syncs the shown values through BleInfoUpdateHelper.
 * At start two read commands go out; their replies reach timeHandler by message code, are decoded
 * into the text views, and checkProcess syncs once both reads have answered or failed. A write
 * first opens factory mode; that reply posts the step stored on the factory-mode entity, the step
 * sends the write, and a successful write posts the close of factory mode, whose reply reports the
 * result. onEventBusMsg handles a second, queue-based path on BluetoothUtil.mDataQueue while
 * QueueTag names this class.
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
import com.teldavo.ble.ui.fragment.NowFragment;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 容量初始设置
 */
public class InitSettingsActivity extends BaseActivity {
    private static final String TAG = InitSettingsActivity.class.getName();
    /**
     * Each capacity has a display view, an input field and a set button; toCapacityJson reads the
     * display views, so whatever they show is what gets synced.
     */
    private TextView tv_NominalCapacity, tv_LoopCapacity, tv_FullCapacity;
    private EditText ed_NominalCapacity, ed_LoopCapacity, ed_FullCapacity;
    private TextView tv_set_NominalCapacity, tv_set_LoopCapacity, tv_set_FullCapacity;
    /**
     * Of these, mFullCapacity carries the value that step 32002 writes; the other two are only
     * assigned.
     */
    private int mNominalCapacity, mLoopCapacity, mFullCapacity;
    private boolean inputInRange;//判断输入参数是否超上下限值
    private BMSParamsCMDEntity capacityEntity; //读取额定容量和循环容量
    private BMSParamsCMDEntity fullCapacityEntity; //读取满充容量
    private BMSFactoryModeCMDEntity factoryModeCMDEntity; //工厂模式
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity; //退出工厂模式
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    /**
     * Starts empty and is compared with the head of the data queue in onEventBusMsg, then emptied
     * again once its reply has been handled.
     */
    private byte[] WriteLine = new byte[]{};
    private int paramProcess = 2;
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_init_settings;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);

        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));

        // The title comes from the launching intent's extra, with an empty right-hand title.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        tv_NominalCapacity = (TextView) findViewById(R.id.tv_NominalCapacity);
        tv_LoopCapacity = (TextView) findViewById(R.id.tv_LoopCapacity);
        tv_FullCapacity = (TextView) findViewById(R.id.tv_FullCapacity);
        ed_NominalCapacity = (EditText) findViewById(R.id.ed_NominalCapacity);
        ed_LoopCapacity = (EditText) findViewById(R.id.ed_LoopCapacity);
        ed_FullCapacity = (EditText) findViewById(R.id.ed_FullCapacity);
        tv_set_NominalCapacity = (TextView) findViewById(R.id.tv_set_NominalCapacity);
        tv_set_LoopCapacity = (TextView) findViewById(R.id.tv_set_LoopCapacity);
        tv_set_FullCapacity = (TextView) findViewById(R.id.tv_set_FullCapacity);

        // Both mode entities are created once and reused for every write, so the step in
        // setNextMsg is read only when the factory-mode reply arrives and is whichever click set
        // it last.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        tv_set_NominalCapacity.setOnClickListener(new View.OnClickListener() {///标称容量保护
            @Override
            public void onClick(View v) {//NAC
                if (!ed_NominalCapacity.getText().toString().trim().equals("")) {
                    int linenum = Integer.parseInt(ed_NominalCapacity.getText().toString().trim());
                    // Checks the value in the units the user typed, against the 1000~655350 range
                    // the error message quotes.
                    inputInRange = BleCommand.IsInputProtect(linenum, 655350, 1000);
                    if (inputInRange)
                    {
                        //工厂模式
                        showLoading();
                        // Step 32000 reads the input field again when it runs, which works because
                        // the field is not cleared on this path.
                        factoryModeCMDEntity.setNextMsg(32000);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    }
                    else
                    {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "1000~655350"));
                        ed_NominalCapacity.setText("");
                    }
                }
                else
                {
                    // Empty input sends nothing, so the loader is hidden and the user is asked to
                    // enter a value.
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
        });

        tv_set_LoopCapacity.setOnClickListener(new View.OnClickListener() {///循环容量保护
            @Override
            public void onClick(View v) {
                if (!ed_LoopCapacity.getText().toString().trim().equals("")) {
                    // The input is checked in tenths, so the limits 80 and 52428 match the quoted
                    // 800~524280; e.g. 5000 becomes 500.0, then 500, which is in range.
                    float linenum = (Integer.parseInt(ed_LoopCapacity.getText().toString().trim()))/10f;
                    inputInRange = BleCommand.IsInputProtect(((int)linenum), 52428, 80);
                    if (inputInRange)
                    {
                        //工厂模式
                        showLoading();
                        // Step 32001 also rereads the input field, which stays filled on this
                        // path.
                        factoryModeCMDEntity.setNextMsg(32001);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    }
                    else
                    {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "800~524280"));
                        ed_LoopCapacity.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
        });

        tv_set_FullCapacity.setOnClickListener(new View.OnClickListener() {///满充容量
            @Override
            public void onClick(View v) {
                if (!ed_FullCapacity.getText().toString().trim().equals("")) {
                    int linenum = Integer.parseInt(ed_FullCapacity.getText().toString().trim());
                    // Same range and units as the nominal capacity, as the message below quotes.
                    inputInRange = BleCommand.IsInputProtect(linenum, 655350, 1000);
                    if (inputInRange)
                    {
                        showLoading();
                        // Step 32002 writes mFullCapacity, since the field is cleared here.
                        factoryModeCMDEntity.setNextMsg(32002);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // The display shows the new value before the write completes and keeps it
                        // even if the write fails, so a later sync sends it.
                        tv_FullCapacity.setText(ed_FullCapacity.getText().toString().trim());
                        ed_FullCapacity.setText("");
                        mFullCapacity = linenum;
                    }
                    else
                    {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "1000~655350"));
                        ed_FullCapacity.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
        });
    }

    @Override
    protected void initData() {
        // onEventBusMsg ignores every bus message unless QueueTag still equals this class name,
        // which TAG is.
        BluetoothUtil.QueueTag = TAG;
        showLoading();
        // The loader shown here is hidden by checkProcess once both reads are counted.
        getParams_2();
    }

    private void getParams_2() {
        // Start 0 with count 2 produces the reply that case 30000 decodes as two values, nominal
        // and loop capacity.
        capacityEntity = new BMSParamsCMDEntity(0, 2);
        capacityEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capacityEntity);
        // Start 0x70 (112) produces the reply that case 30112 decodes as the full-charge capacity.
        fullCapacityEntity = new BMSParamsCMDEntity(0x70, 1);
        fullCapacityEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(fullCapacityEntity);
    }

    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmdEntity;
            // The start register plus 30000 selects case 30000 or 30112 in timeHandler, which
            // decodes the reply into the text views and then counts it, so the sync sends them.
            int cmdStart = ((cmdEntity.returnContent[0] << 8) & 0xff) + (cmdEntity.returnContent[1] & 0xff);
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart + "   " + cmdStart + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            timeHandler.sendEmptyMessage(cmdStart + 30000);

        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed read still counts toward paramProcess, so the sync and hiding the loader
            // are not held back by it.
            checkProcess();
        }
    };

    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // A successful write leaves writeFailed false, so the close sent from case 31000
            // reports success.
            timeHandler.sendEmptyMessage(31000);//退出工厂模式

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
            // Cleared at the start of each attempt so that an earlier failed write does not mark
            // this attempt's close as failed.
            writeFailed = false;
            timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());   //发下一条消息
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // No write and no close are sent when factory mode cannot be opened, so the attempt
            // ends here.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed close reports failure regardless of writeFailed.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Created on the main thread with the default constructor, so it runs there. Codes 30000 plus
     * a start register decode reads, 31000 closes factory mode, and 32000 to 32002 send the
     * nominal, loop and full-charge writes.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case (30000):
                    // Bytes 3 and 4 form an unsigned big-endian value scaled by 10; e.g. 0x01 and
                    // 0xF4 give 500, shown as 5000.
                    float NominalPower = (((capacityEntity.returnContent[3] & 0xff) << 8) + (capacityEntity.returnContent[4] & 0xff)) * 10f;
                    float LoopPower = (((capacityEntity.returnContent[5] & 0xff) << 8) + (capacityEntity.returnContent[6] & 0xff)) * 10f;
                    tv_NominalCapacity.setText(CommonUtil.formatFloat(NominalPower, 0));
                    tv_LoopCapacity.setText(CommonUtil.formatFloat(LoopPower, 0));
                    checkProcess();
                    break;
                case (30112):
                    // Decoded the same way as case 30000 and kept as an int, so a later
                    // full-charge write starts from the device's value.
                    mFullCapacity = (((fullCapacityEntity.returnContent[3] & 0xff) << 8) + (fullCapacityEntity.returnContent[4] & 0xff)) * 10;
                    tv_FullCapacity.setText(String.valueOf(mFullCapacity));
                    checkProcess();
                    break;
                case (31000):
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case (32000):
                    int nominalCapacity = Integer.parseInt(ed_NominalCapacity.getText().toString().trim());
                    BMSParamsCMDEntity NAC_Entity = new BMSParamsCMDEntity();
                    NAC_Entity.setWriteMode();
                    // Sends the value in tenths with integer division, so 12345 goes out as 1234
                    // and reads back as 12340, while the display shows 12345.
                    NAC_Entity.setParams(0, 1, HexConvert.intToBytes(nominalCapacity / 10));
                    NAC_Entity.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(NAC_Entity);
                    tv_NominalCapacity.setText(ed_NominalCapacity.getText().toString().trim());
                    mNominalCapacity = nominalCapacity;
                    break;
                case (32001):
                    int loopCapacity = Integer.parseInt(ed_LoopCapacity.getText().toString().trim());
                    BMSParamsCMDEntity LAC_Entity = new BMSParamsCMDEntity();
                    LAC_Entity.setWriteMode();
                    // Same tenths scaling as the nominal write, at start 1; the display takes the
                    // typed text before the device answers.
                    LAC_Entity.setParams(1, 1, HexConvert.intToBytes(loopCapacity / 10));
                    LAC_Entity.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(LAC_Entity);
                    tv_LoopCapacity.setText(ed_LoopCapacity.getText().toString().trim());
                    break;
                case (32002):
                    BMSParamsCMDEntity FCC_Entity = new BMSParamsCMDEntity();
                    FCC_Entity.setWriteMode();
                    // Uses mFullCapacity because the click handler already cleared the input
                    // field.
                    FCC_Entity.setParams(0x70, 1, HexConvert.intToBytes(mFullCapacity / 10));
                    FCC_Entity.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(FCC_Entity);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) {
            // Drops pending read, write and close steps so none touches views after the activity
            // is gone.
            timeHandler.removeCallbacksAndMessages(null); // clear all messages.
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {
        if (msg == null) return;
        if (!BluetoothUtil.QueueTag.equals(InitSettingsActivity.class.getName())) return;
        if (msg.getMsgCode() == 1) {
            // Each branch compares the head of the queue with one command, removes it, clears
            // readContent and, except for the close branch, writes the new head to the device so
            // the queue keeps moving.
            for (int i = 0; i < BluetoothUtil.mDataQueue.size(); i++) {
                if (NowFragment.compareByteArray(BluetoothUtil.mDataQueue.peek(), BleCommand.getBLECommand(BleCommand.BleNominalCapacity))) {
                    BluetoothUtil.mDataQueue.poll();
                    BluetoothUtil.getInstance().readContent = new byte[]{};
                    // The same queue-based reply clears readContent before getInfoContent extracts
                    // the payload from the raw message bytes.
                    byte[] infoContent = BluetoothUtil.getInstance().getInfoContent(msg.getMsgbyte());
                    // Bytes 1..4 of the info content hold NAC and LAC as unsigned big-endian
                    // pairs, each scaled by 10 like the values in timeHandler.
                    float BMS_NAC = (((infoContent[1] & 0xff) << 8) + (infoContent[2] & 0xff)) * 10;//NAC
                    float BMS_LAC = (((infoContent[3] & 0xff) << 8) + (infoContent[4] & 0xff)) * 10;//LAC
                    mNominalCapacity = (int)BMS_NAC;
                    mLoopCapacity = (int) BMS_LAC;
                    tv_NominalCapacity.setText(CommonUtil.formatFloat(BMS_NAC, 0));
                    tv_LoopCapacity.setText(CommonUtil.formatFloat(BMS_LAC, 0));
                    BluetoothUtil.getInstance().writeData(BluetoothUtil.getInstance().getBleDevice(), BluetoothUtil.mDataQueue.peek());
                    return;
                }
                // The full-charge reply is handled as the last read of this path, so it hides the
                // loader and syncs.
                if (NowFragment.compareByteArray(BluetoothUtil.mDataQueue.peek(), BleCommand.getBLECommand(BleCommand.BleFullCharge))) {
                    BluetoothUtil.mDataQueue.poll();
                    BluetoothUtil.getInstance().readContent = new byte[]{};
                    byte[] infoContent = BluetoothUtil.getInstance().getInfoContent(msg.getMsgbyte());
                    // Bytes 1 and 2 are one unsigned big-endian pair scaled by 10, as in the
                    // nominal reply.
                    float BMS_FCC = (((infoContent[1] & 0xff) << 8) + (infoContent[2] & 0xff)) * 10;
                    mFullCapacity = (int) BMS_FCC;
                    tv_FullCapacity.setText(CommonUtil.formatFloat(BMS_FCC, 0));
                    hideLoading();
                    UpdateCapacity();
                    BluetoothUtil.getInstance().writeData(BluetoothUtil.getInstance().getBleDevice(), BluetoothUtil.mDataQueue.peek());
                    return;
                }
                // Opening factory mode carries no data, so its reply only advances the queue.
                if (NowFragment.compareByteArray(BluetoothUtil.mDataQueue.peek(), BleCommand.BleOpenfactory)) {
                    BluetoothUtil.mDataQueue.poll();
                    BluetoothUtil.getInstance().readContent = new byte[]{};
                    BluetoothUtil.getInstance().writeData(BluetoothUtil.getInstance().getBleDevice(), BluetoothUtil.mDataQueue.peek());
                    return;
                }
                // Closing factory mode ends the sequence, so the loader is hidden and no next
                // command is written.
                if (NowFragment.compareByteArray(BluetoothUtil.mDataQueue.peek(), BleCommand.BleClosefactory)) {
                    hideLoading();
                    BluetoothUtil.mDataQueue.poll();
                    BluetoothUtil.getInstance().readContent = new byte[]{};
                    return;
                }
                if (NowFragment.compareByteArray(BluetoothUtil.mDataQueue.peek(), WriteLine)) {
                    BluetoothUtil.mDataQueue.poll();
                    BluetoothUtil.getInstance().readContent = new byte[]{};
                    WriteLine = new byte[]{};
                    // The third space-separated token of the reply is the status; "00" counts as
                    // success, which advances the queue and syncs, while any other value only
                    // reports failure.
                    String[] replyArray = msg.getMsg().split(" ");
                    if (replyArray[2].equals("00")) {
                        showDefaultMsg(getString(R.string.txt_Setsuccessfully));
                        BluetoothUtil.getInstance().writeData(BluetoothUtil.getInstance().getBleDevice(), BluetoothUtil.mDataQueue.peek());
                        UpdateCapacity();
                    }
                    else {
                        showDefaultMsg(getString(R.string.txt_Settingfailed));
                    }
                    return;
                }
            }

        }
    }

    /**
     * paramProcess starts at 2, one per read, so the last params reply, success or failure, syncs
     * and hides the loader. Later calls drive it below zero and never sync again.
     */
    private void checkProcess(){
        paramProcess -- ;
        if(paramProcess == 0){
            UpdateCapacity();
            hideLoading();
        }
    }
    /**
     * Wraps toCapacityJson under "initData" and hands it to syncBatteryInformation; a
     * JSONException is only printed, so no sync happens and nothing is shown.
     */
    private void UpdateCapacity()
    {
        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("initData",toCapacityJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);//保存容量
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Values go out as the trimmed display strings, e.g. "5000", not as numbers, so an empty
     * display yields an empty string.
     */
    public JSONObject toCapacityJson() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("nominalCapacity",tv_NominalCapacity.getText().toString().trim()); // 标称容量
        js.put("fullChargeCapacity",tv_FullCapacity.getText().toString().trim());  //满充容量
        js.put("cyclicCapacity",tv_LoopCapacity.getText().toString().trim()); //循环容量
        return js;
    }
}
