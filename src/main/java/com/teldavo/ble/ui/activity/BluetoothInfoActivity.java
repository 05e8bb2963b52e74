/*
 * Shows a battery's basic information read over Bluetooth and lets the user rename the Bluetooth
 * module. Name, version and date are first filled from saved preferences. When the saved MAC is
 * connected and the device is not an old version, initData fires four parameter requests whose
 * replies all go to paramsResponse, which posts a message numbered 30000 plus the reply's start
 * address to timeHandler. The handler decodes the matching command entity's returnContent into the
 * views and counts the reply down in paramProcess, and failures count down too. When the count
 * reaches zero, the texts then in the views are packed into JSON and passed to
 * BleInfoUpdateHelper.
 */
package com.teldavo.ble.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.BLENameCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSParamsCMDEntity;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.HexConvert;
import com.teldavo.ble.util.SPUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基本信息
 */

public class BluetoothInfoActivity extends BaseActivity {
    private static final String TAG = BluetoothInfoActivity.class.getName();
    private RelativeLayout llyTopTitleBg;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private FrameLayout flTopBack;
    private TextView tv_Bluetooth_name, tv_BMS_version;
    private TextView tv_info_barcode;//编码
    private TextView tv_manufacturingdate;//生产日期
    private TextView tv_Serialnumber;//序列号
    private TextView tv_Batterymodel;//型号
    private TextView tv_Batterymanufacturer;//生产厂家

    private String mhardwareVersion;//硬件版本
    private byte[] WriteLine = new byte[0];

    private TextView tv_BMS_model;//BMS 型号
    private TextView tv_BMS_address;//BMS 地址

    private TextView tv_Ratedchargingcurrent;//额定 充电电流
    private TextView tv_Rateddischargecurrent;//额定 放电电流
    private TextView tv_Rateddischargepower;//额定 放电功率

    //修改蓝牙名字
    private EditText mEdBluetoothname;
    private TextView mTvSetBluetoothname;
    /**
     * Replies still outstanding before the views are synced; getParams_2 resets it to 4, one per
     * request, and checkProcess counts it down.
     */
    private int paramProcess = 4;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_bluetoothinfo;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        flTopBack = findViewById(R.id.fl_top_back);
        tv_Bluetooth_name = (TextView) findViewById(R.id.tv_Bluetooth_name);
        tv_BMS_version = (TextView) findViewById(R.id.tv_BMS_version);
        tv_manufacturingdate = (TextView) findViewById(R.id.tv_manufacturingdate);

        tv_BMS_address = (TextView) findViewById(R.id.tv_BMS_address);
        tv_info_barcode = (TextView) findViewById(R.id.tv_info_barcode);
        tv_Batterymodel = (TextView) findViewById(R.id.tv_Batterymodel);
        tv_Batterymanufacturer = (TextView) findViewById(R.id.tv_Batterymanufacturer);
        tv_BMS_model = (TextView) findViewById(R.id.tv_BMS_model);
        tv_Ratedchargingcurrent = (TextView) findViewById(R.id.tv_Ratedchargingcurrent);
        tv_Rateddischargecurrent = (TextView) findViewById(R.id.tv_Rateddischargecurrent);
        tv_Rateddischargepower = (TextView) findViewById(R.id.tv_Rateddischargepower);
        tv_Serialnumber = (TextView) findViewById(R.id.tv_Serialnumber);
        mEdBluetoothname = findViewById(R.id.ed_Bluetooth_name);
        mTvSetBluetoothname = findViewById(R.id.tv_set_Bluetooth_name);

        // Saved values show at once; initData replaces version and date with live ones when the
        // device is connected.
        tv_Bluetooth_name.setText(SPUtils.getInstance(BluetoothInfoActivity.this).getString("BluetoothName"));
        tv_BMS_version.setText(SPUtils.getInstance(BluetoothInfoActivity.this).getString("BleVersion"));
        tv_manufacturingdate.setText(SPUtils.getInstance(BluetoothInfoActivity.this).getString("BleproductDate"));

        ivTopBack.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.ic_top_back));
        setTitle(getString(R.string.txt_BasicInformation), "", ivTopBack, tvTopTitle, tvTopTitleR);



        mTvSetBluetoothname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is shown before the check, so the empty branch must hide it again; after
                // a send, the success and fail callbacks of blerenameResponse hide it.
                showLoading();
                if (!mEdBluetoothname.getText().toString().trim().equals("")){
                    String blename = mEdBluetoothname.getText().toString().trim();
                    BLENameCMDEntity bleNameCMDEntity = new BLENameCMDEntity();
                    // The name goes out as the bytes from String.getBytes, which uses the platform
                    // default charset.
                    bleNameCMDEntity.setContent(blename.getBytes());
                    bleNameCMDEntity.setCmdResponse(blerenameResponse);
                    BluetoothUtil.getInstance().send(bleNameCMDEntity);
                }else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
        });



    }

    //参数返回后按 30000 + 起始地址 分发刷新界面
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is 30000 plus the request's start address, so 30005 is the serial request,
            // 30056 the barcode, 30117 the battery info and 30158 the model; any other value
            // updates nothing but still counts down below.
            switch (msg.what) {
                case 30005:
                    // Bytes 3 and 4 hold the production date value handed to formatProductDate; in
                    // every case here the data starts at byte 3.
                    String date = serialCMD.formatProductDate((serialCMD.returnContent[3] << 8) + (serialCMD.returnContent[4] & 0xff));
                    tv_manufacturingdate.setText(date);
                    // For example, bytes 0x01 0x2C give 300; both bytes are unsigned, so the
                    // serial number runs to 65535.
                    tv_Serialnumber.setText(Integer.toString(((serialCMD.returnContent[5] & 0xff) << 8) + (serialCMD.returnContent[6] & 0xff)));
                    break;

                case 30056:
                    // Three 32-byte text fields sit back to back at 3, 35 and 67, so the reply
                    // must hold at least 99 bytes.
                    tv_Batterymanufacturer.setText(barcodeCMD.formatString(barcodeCMD.returnContent, 3, 32));
                    tv_BMS_model.setText(barcodeCMD.formatString(barcodeCMD.returnContent, 35, 32));
                    tv_info_barcode.setText(barcodeCMD.formatString(barcodeCMD.returnContent, 67, 32));
                    break;

                case 30117:

                    float voltage = (((batteryInfoCMD.returnContent[3] & 0xff) << 8) + (batteryInfoCMD.returnContent[4] & 0xff)) / 10;
                    // Each rating is a big-endian 16-bit pair with both bytes unsigned; bytes 0x00
                    // 0x64 give 100, shown as 100.0A because the float prints with one decimal.
                    float discharge_current = ((batteryInfoCMD.returnContent[5] & 0xff) << 8) + (batteryInfoCMD.returnContent[6] & 0xff); //额定 放电电流
                    float charging_current = ((batteryInfoCMD.returnContent[7] & 0xff) << 8) + (batteryInfoCMD.returnContent[8] & 0xff); //额定 充电电流
                    float discharge_power = ((batteryInfoCMD.returnContent[9] & 0xff) << 8) + (batteryInfoCMD.returnContent[10] & 0xff);//额定 放电功率
                    tv_Ratedchargingcurrent.setText(charging_current + "A");
                    tv_Rateddischargecurrent.setText(discharge_current + "A");
                    tv_Rateddischargepower.setText(discharge_power + "W");

                    break;

                case 30158:
                    // 24 bytes of text from byte 3, then 12 bytes shown as hex from byte 27, so at
                    // least 39 bytes are read.
                    tv_Batterymodel.setText(deviceModelCMD.formatString(deviceModelCMD.returnContent, 3, 24));
                    tv_BMS_address.setText(deviceModelCMD.formatHex(deviceModelCMD.returnContent, 27, 12));
                    break;
            }
            // Counted once its views hold the reply, so the sync after the last one sends them.
            checkProcess();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Writes this activity's tag into a static field of BluetoothUtil each time it comes to
        // the front, so the value follows whichever screen resumed last.
        BluetoothUtil.QueueTag = TAG;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        if (null == event) {
            return;
        }
    }

    @Override
    protected void initData() {
        String bleMac = SPUtils.getInstance(BluetoothInfoActivity.this).getString("BluetoothMac");
        // Without a connection no request is sent, loading is not shown and the views keep the
        // saved values.
        if (BluetoothUtil.isMacConnected(bleMac)) {
            tv_BMS_version.setText(BluetoothUtil.getInstance().getBaseInfoCMDEntity().version);
            tv_manufacturingdate.setText(BluetoothUtil.getInstance().getBaseInfoCMDEntity().productDate);
            getParams_2();
        }
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops reply messages still queued so none is handled after the activity is destroyed;
        // replies that arrive later are still posted.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    //BMS参数返回
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int len) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmdEntity;
            // The mask in the high part is applied after the shift, which leaves that part zero,
            // so the key is byte 1 alone; for example, 0x00 0x75 gives 117 and message 30117.
            int cmdStart = ((cmdEntity.returnContent[0] << 8) & 0xff) + (cmdEntity.returnContent[1] & 0xff);
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart + "   " + cmdStart + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            // Posting to timeHandler, which was created on the main thread along with the
            // activity, moves the view updates onto that thread.
            timeHandler.sendEmptyMessage(30000 + cmdStart);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int len) {
            // A failed request is counted like a reply so the sync still runs once all four
            // requests have ended.
            checkProcess();
        }
    };


    private void UpdateBleInfo() {
        JSONObject baseJsonObject = new JSONObject();
        try {
            // The info object goes in under the key basicInfobasicInfo; a JSONException skips the
            // sync and only prints the trace.
            baseJsonObject.put("basicInfo" + "basicInfo", toBleInfoJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the sync payload from the text currently shown in the views, so a field whose reply
     * failed carries whatever its view held before; softwareVersion and bmsVersion both come from
     * the same view.
     */
    public JSONObject toBleInfoJson() throws JSONException {

        JSONObject js = new JSONObject();
        js.put("bluetoothName", tv_Bluetooth_name.getText().toString().trim());
        js.put("barCode", tv_info_barcode.getText().toString().trim());
        js.put("serialNumber", tv_Serialnumber.getText().toString().trim());
        js.put("model", tv_Batterymodel.getText().toString().trim());
        js.put("manufacturer", tv_Batterymanufacturer.getText().toString().trim());
        js.put("bmsVersion", tv_BMS_version.getText().toString().trim());
        js.put("bmsModel", tv_BMS_model.getText().toString().trim());
        js.put("producedDate", tv_manufacturingdate.getText().toString().trim());
        js.put("bmsAddr", tv_BMS_address.getText().toString().trim());
        js.put("ratedChargingCurrent ", tv_Ratedchargingcurrent.getText().toString().trim());
        js.put("ratedDischargeCurrent", tv_Rateddischargecurrent.getText().toString().trim());
        js.put("ratedDischargePower", tv_Rateddischargepower.getText().toString().trim());
        js.put("softwareVersion", tv_BMS_version.getText().toString().trim());
        js.put("hardwareVersion", mhardwareVersion);
        return js;
    }

    private ICMDResponse blerenameResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int len) {
            Log.i(TAG, "蓝牙命名成功");
            hideLoading();
            // The name is read from the edit box when the reply arrives, not when it was sent,
            // then saved under BluetoothName and shown, with this work run through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String blename = mEdBluetoothname.getText().toString().trim();
                    SPUtils.getInstance(BluetoothInfoActivity.this).put("BluetoothName",blename);
                    tv_Bluetooth_name.setText(blename);
                }
            });
            showMsg(getString(R.string.txt_Setsuccessfully));
        }
        @Override
        public void fail(BMSCommandEntity cmdEntity, int len) {
            Log.i(TAG, "蓝牙命名失败:" + len);
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };


    /**
     * Entities of the four requests; the handler reads their returnContent rather than the entity
     * passed to the callback, so each is assigned before it is sent.
     */
    private BMSParamsCMDEntity serialCMD;
    private BMSParamsCMDEntity barcodeCMD;
    private BMSParamsCMDEntity batteryInfoCMD;
    private BMSParamsCMDEntity deviceModelCMD;

    //获取新版本参数
    private void getParams_2() {
        // Old-version devices get no requests and the count is set to 0, so the sync never runs
        // for them.
        if (!BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
            // Reset before sending, since each reply or failure counts down once.
            paramProcess = 4;
            showLoading();
            //电池信息
            batteryInfoCMD = new BMSParamsCMDEntity(117, 4);
            batteryInfoCMD.setCmdResponse(paramsResponse);
            BluetoothUtil.getInstance().send(batteryInfoCMD);

            //序列号参数
            serialCMD = new BMSParamsCMDEntity(5, 2);
            serialCMD.setCmdResponse(paramsResponse);
            BluetoothUtil.getInstance().send(serialCMD);

            //条码信息
            barcodeCMD = new BMSParamsCMDEntity(56, 48);
            barcodeCMD.setCmdResponse(paramsResponse);
            BluetoothUtil.getInstance().send(barcodeCMD);

            //BMS型号
            deviceModelCMD = new BMSParamsCMDEntity(158, 26);
            deviceModelCMD.setCmdResponse(paramsResponse);
            BluetoothUtil.getInstance().send(deviceModelCMD);

        } else {
            paramProcess = 0;
        }
    }

    private void checkProcess() {
        // Only the call that brings the count to exactly zero syncs and hides loading; extra calls
        // push it below zero and do nothing more.
        paramProcess--;
        if (paramProcess == 0) {
            UpdateBleInfo();
            hideLoading();
        }
    }

}
