/*
 * Shows live battery readings from a connected Bluetooth device and uploads them. A Handler drives
 * a poll loop: each poll step sends a BMSBaseInfoCMDEntity and a BMSBatteryVoltageCMDEntity
 * command, and the reply callbacks copy the values into fields. The base-info reply, on success or
 * failure, then queues a UI update, and that update schedules the next step 1.5 s later;
 * visibility changes start and stop the loop. Rated charge and discharge values are read on each
 * resume through a parameter command, and the Handler decodes that reply into labels and into
 * Constant_xx.bmsDataBean. Every 30th update builds a JSON snapshot from the same fields for
 * BleInfoUpdateHelper, while the title and check buttons pass through Bluetooth, permission and
 * GPS checks before opening the scan screen.
 */
package com.teldavo.ble.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.google.gson.Gson;
import com.teldavo.ble.R;
import com.teldavo.ble.adapter.SingleVoltageAdapter;
import com.teldavo.ble.adapter.TemperatureLeftAdapter;
import com.teldavo.ble.adapter.TemperatureRightAdapter;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.db.BleDeviceController;
import com.teldavo.ble.db.BleDeviceListBean;
import com.teldavo.ble.entity.BMSBaseInfoCMDEntity;
import com.teldavo.ble.entity.BMSBatteryVoltageCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSParamsCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.entity.KeyValEntity;
import com.teldavo.ble.entity.SingleVoltageBean;
import com.teldavo.ble.entity.TemperatureBean;
import com.teldavo.ble.entity.VoltageDataStruct;
import com.teldavo.ble.eventbus.EventBusBMSMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.socket.SocketClientListener;
import com.teldavo.ble.ui.activity.ScanBleDevicesActivity;
import com.teldavo.ble.ui.base.BaseLazyFragment;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.HexConvert;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.RxTimeTool;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.CircleArcView;
import com.teldavo.ble.view.DialogHelper;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazy-loading fragment whose fields act as the shared state between the command callbacks, the
 * Handler and the upload code; callbacks write the fields and setUIDatas and toNowDataJson read
 * them.
 */
public class NowFragment extends BaseLazyFragment {

    private static final String TAG = NowFragment.class.getName();
    /**
     * Value labels filled by setUIDatas on each poll update, and by MSG_BATTERYINFO_CMD for the
     * four rated values.
     */
    private TextView v2_now_Residualcapacity, now_voltage_name, tv_now_total_voltage_a, tv_now_electric_a, tv_now_voltage_a,
            tv_now_max_voltage_a, tv_now_min_voltage_a, tv_now_pressure_a, tv_now_number_cycles_a, tv_charging_voltage,
            tv_charging_current, tv_discharge_current, tv_discharge_power, tv_power_time_title, tv_now_voltage_average_a;

    private RecyclerView rvSignleVoltage;
    private SingleVoltageAdapter singleVoltageAdapter;

    private TextView mTvLeftTitle;
    private ImageView mImgRightTitle;

    private RecyclerView rvTemperatureLeft, rvTemperatureRight;

    private TemperatureLeftAdapter temperatureAdapterLeft;
    private TemperatureRightAdapter temperatureAdapterRight;

    private CircleArcView nowTopCircle;

    /**
     * 1 when setProtectionState found an active protection entry, else 0; uploaded as
     * protectStatus.
     */
    private int mProtectStatus;

    //充放电图标
    private ImageView ivChargeLineLeft, ivChargeLineRight, ivChargeLightning;
    /**
     * Copied from the base-info reply; remaindPower and nominalPower are the capacities (shown in
     * AH) that SetChargingIcon divides by current to get a time in hours.
     */
    private float totalVoltage, remaindPower;
    /**
     * Static, so the value is shared by all instances of this fragment and readable from other
     * classes; positive while charging, negative while discharging.
     */
    public static float current;
    private TextView tvNowCharge, tvNowEqualization, tvNowDischarge, tvNowProtection, tvNowprotectionname, tvDischargeTime;

    public int RSOC;
    /**
     * Static cell count from the base-info reply; zero means no valid reply yet, and both the UI
     * update and setUIDatas skip their work while it is zero.
     */
    public static int serial;
    private float nominalPower;
    public String productDate, version;
    private String BMS_model;
    private int cycleTimes;

    public int equilibriumState;
    /**
     * Static, so it is shared by all instances and kept across fragment recreation.
     */
    public static byte fetState = 0x00;
    /**
     * String resource ids, in a fixed order, for the protection labels.
     */
    public static int[] protectionTypes = {R.string.cell_over_vol, R.string.cell_under_vol, R.string.pack_over_vol,
            R.string.pack_under_vol, R.string.charge_over_temp, R.string.charge_low_temp, R.string.output_over_temp,
            R.string.output_low_temp, R.string.charge_over_current, R.string.outpub_over_current,
            R.string.DSG_protection, R.string.IC_error, R.string.software_lock_mos, R.string.charge_over_time,
            R.string.output_over_time};
    private float balanceState;
    public ArrayList<KeyValEntity> protectionStateList;
    public ArrayList<KeyValEntity> tempList;
    public ArrayList<KeyValEntity> updateTemperatureBeanList;
    /**
     * Cell voltages from the last successful voltage reply; stays null until one arrives, which
     * GetVoltageSeries checks.
     */
    private ArrayList<VoltageDataStruct> mVoltageList;
    private LinearLayout llyDischargeTime;
    /**
     * Hours to full or to empty, worked out in SetChargingIcon before it is turned into
     * milliseconds.
     */
    private float Chargingtime, pressureVoltage;
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private ImageButton ivLeftCheckBle, ivRightCheckBle;

    /**
     * Handler message codes: poll step, UI update after a base-info reply, decode of the
     * rated-values reply, and one more code.
     */
    private final int MSG_SEND_CMD = 10000;
    private final int MSG_UPDATE_UI = 10001;
    private final int MSG_BATTERYINFO_CMD = 10002;
    private final int MSG_OV_CMD = 10003;

    /**
     * Command objects are built once in onCreate and reused for every send; their reply fields
     * keep the last decoded values between polls.
     */
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSBatteryVoltageCMDEntity batteryVoltageCMDEntity;
    private BMSParamsCMDEntity batteryInfoCMD;
    private BMSParamsCMDEntity ovCMD;
    private int mTotalNum;

    /**
     * 0/1 copies of the reply's switch flags, kept for the upload.
     */
    public int mChargeSwitch, mDischargeSwitch;

    /**
     * Backing lists owned by this fragment; the adapters hold them, so they are cleared and
     * refilled in place and the adapter is then set again to redraw.
     */
    private List<SingleVoltageBean> singleVoltageBeanList = new ArrayList<>();
    private List<TemperatureBean> temperatureBeanListLeft = new ArrayList<>();
    private List<TemperatureBean> temperatureBeanListRight = new ArrayList<>();

    private float maxVoltage, minVoltage;
    Gson gson = new Gson();
    private String AcceptedCommand = "";  //接收的命令集
    public byte[] protectionState = new byte[2];
    public int humiditynum = 0;

    public boolean chargeSwithOnOff = false;//充电开关
    public boolean outputSwitchOnOff = false;//输出开关
    public int ntcNum;  //温度个数
    public int protectionStateIndex = -1; //有保护时返回的数组下标
    public boolean[] balanceStates; //单体均衡状态

    /**
     * Counts UI updates; upload happens when it is a multiple of 30.
     */
    private int counter = 0;
    private boolean isPolling = false; //轮询中：发出轮询后为true，CloseTime()后为false

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the fragment; every view change in the loop happens in handleMessage.
     */
    Handler bleTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A poll step or a poll reply first cancels a pending poll step, so only one poll cycle
            // is ever queued; a second StartTime() or a late response cannot start a parallel loop.
            // The rated-values reply leaves it, as it queues no step of its own.
            if (msg.what != MSG_BATTERYINFO_CMD) bleTimeHandler.removeMessages(MSG_SEND_CMD);
            switch (msg.what) {
                case MSG_SEND_CMD: {
                    isPolling = true;
                    // Base info is sent before voltages; only the base-info reply moves the loop
                    // on, so a missing voltage reply does not stop polling.
                    BluetoothUtil.getInstance().send(baseInfoCMDEntity);
                    BluetoothUtil.getInstance().send(batteryVoltageCMDEntity);
                    // Refreshes the connection label on each step, so a dropped link shows within
                    // one cycle.
                    initConnectName();
                    break;
                }
                case MSG_UPDATE_UI: {
                    // A reply to a step sent before CloseTime() neither shows nor polls again.
                    if (!isPolling) break;
                    // Only draws once a base-info reply has reported a nonzero cell count; the
                    // next step is queued either way, so polling continues while no data comes.
                    if (serial > 0) {
                        setUIDatas();
                        Log.i(TAG, "DD 更新数据，" + baseInfoCMDEntity.current);
                    }
                    // 1500 ms is the gap between a reply and the next step, not a fixed period; a
                    // slow reply stretches the cycle.
                    bleTimeHandler.sendEmptyMessageDelayed(MSG_SEND_CMD, 1500);
                    break;
                }
                case MSG_BATTERYINFO_CMD: {
                    // Each rated value is a big-endian 16-bit field: high byte at the lower index,
                    // masked with 0xff so a byte above 0x7F is not sign-extended. For example
                    // bytes 0x02 0x1C give 2*256+28 = 540, which the next line divides by 10 to
                    // get 54.0 V.
                    float ratedChargingVoltage = ((batteryInfoCMD.returnContent[3] & 0xff) << 8) + (batteryInfoCMD.returnContent[4] & 0xff);
                    ratedChargingVoltage = ratedChargingVoltage / 10;
                    // Current and power fields are used as read, with no scaling, unlike the
                    // voltage.
                    float ratedDischargeCurrent = ((batteryInfoCMD.returnContent[5] & 0xff) << 8) + (batteryInfoCMD.returnContent[6] & 0xff);
                    float ratedChargingCurrent = ((batteryInfoCMD.returnContent[7] & 0xff) << 8) + (batteryInfoCMD.returnContent[8] & 0xff);
                    float ratedDischargePower = ((batteryInfoCMD.returnContent[9] & 0xff) << 8) + (batteryInfoCMD.returnContent[10] & 0xff);

                    // Each value is turned into text once, and the same text is both shown and
                    // parsed back below, so the uploaded bean holds the rounded figure seen on
                    // screen.
                    String ratedChargingVoltageStr = CommonUtil.formatFloat(ratedChargingVoltage, 2);
                    String ratedChargingCurrentStr = CommonUtil.formatFloat(ratedChargingCurrent, 1);
                    String ratedDischargeCurrentStr = CommonUtil.formatFloat(ratedDischargeCurrent, 1);
                    String ratedDischargePowerStr = CommonUtil.formatFloat(ratedDischargePower, 0);

                    tv_charging_voltage.setText(ratedChargingVoltageStr + "V");
                    tv_charging_current.setText(ratedChargingCurrentStr + "A");
                    tv_discharge_current.setText(ratedDischargeCurrentStr + "A");
                    tv_discharge_power.setText(ratedDischargePowerStr + "W");

                    //保存到上传的bean里
                    Constant_xx.bmsDataBean.setRatedChargingVoltage(Float.parseFloat(ratedChargingVoltageStr));
                    Constant_xx.bmsDataBean.setRatedChargingCurrent(Float.parseFloat(ratedChargingCurrentStr));
                    Constant_xx.bmsDataBean.setRatedDischargeCurrent(Float.parseFloat(ratedDischargeCurrentStr));
                    Constant_xx.bmsDataBean.setRatedDischargePower(Float.parseFloat(ratedDischargePowerStr));
                    break;
                }
            }
        }
    };

    public NowFragment() {


    }

    @Override
    protected void lazyLoad() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entities and their callbacks are set up before onResume sends anything; a reply to a
        // command with no callback would have nowhere to go.
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        batteryVoltageCMDEntity = new BMSBatteryVoltageCMDEntity();
        // Both parameter commands share paramsResponse, which tells them apart by the register
        // address in the reply.
        batteryInfoCMD = new BMSParamsCMDEntity(0x75, 0x04);
        ovCMD = new BMSParamsCMDEntity(0x14, 0x01);
        baseInfoCMDEntity.setCmdResponse(baseInfoResponse);
        batteryVoltageCMDEntity.setCmdResponse(voltageResponse);
        batteryInfoCMD.setCmdResponse(paramsResponse);
        ovCMD.setCmdResponse(paramsResponse);

        // Only when a device is already known at creation does the fragment ask the server whether
        // it may be bound.
        if (BluetoothUtil.getInstance().getBleDevice() != null) {
            checkBleDeviceBind(BluetoothUtil.getInstance().getBleDevice().getMac());
        }

    }

    @Override
    public void onResume() {
        super.onResume();


        // Starts the poll loop, then sends the rated-values, voltage and second parameter command
        // once per resume; these one-off sends queue alongside the first poll step.
        StartTime();
        initConnectName();

        BluetoothUtil.getInstance().send(batteryInfoCMD);
        BluetoothUtil.getInstance().send(batteryVoltageCMDEntity);
        BluetoothUtil.getInstance().send(ovCMD);
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Hidden means the loop stops and no queued message stays; showing it again starts a fresh
        // cycle at once.
        if (isVisible) {
            StartTime();
        } else {
            CloseTime();
        }
        initConnectName();
    }

    private void initConnectName() {
        // now_voltage_name
        if (now_voltage_name != null) {
            // Shows the stored device name only when a MAC was saved and the link is up; either
            // missing gives the not-connected text.
            String bluetoothmac = SPUtils.getInstance().getString("BluetoothMac");
            if (!TextUtils.isEmpty(bluetoothmac) && BluetoothUtil.getInstance().isBleConnected()) {
                now_voltage_name.setText(getString(R.string.txt_currentConnected) + SPUtils.getInstance().getString("BluetoothName"));
            } else {
                now_voltage_name.setText(getResources().getString(R.string.txt_no_connect_ble));
            }
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_now;
    }

    @Override
    protected void initView(View view) {
        // Every view reference is set here before initData and before any Handler message can
        // touch it.
        spUtils = SPUtils.getInstance(getActivity());
        now_voltage_name = view.findViewById(R.id.now_voltage_name);

        v2_now_Residualcapacity = view.findViewById(R.id.v2_now_Residualcapacity);
        tv_now_total_voltage_a = view.findViewById(R.id.tv_now_total_voltage_a);
        tv_now_electric_a = view.findViewById(R.id.tv_now_electric_a);
        tv_now_voltage_a = view.findViewById(R.id.tv_now_voltage_a);
        tv_now_max_voltage_a = view.findViewById(R.id.tv_now_max_voltage_a);
        tv_now_min_voltage_a = view.findViewById(R.id.tv_now_min_voltage_a);
        tv_now_pressure_a = view.findViewById(R.id.tv_now_pressure_a);
        tv_now_number_cycles_a = view.findViewById(R.id.tv_now_number_cycles_a);
        tv_now_voltage_average_a = view.findViewById(R.id.tv_now_voltage_average_a);

        tv_charging_voltage = view.findViewById(R.id.tv_charging_voltage);
        tv_charging_current = view.findViewById(R.id.tv_charging_current);
        tv_discharge_current = view.findViewById(R.id.tv_discharge_current);
        tv_discharge_power = view.findViewById(R.id.tv_discharge_power);
        tv_power_time_title = view.findViewById(R.id.tv_power_time_title);

        mTvLeftTitle = view.findViewById(R.id.tv_top_title_left);
        mImgRightTitle = view.findViewById(R.id.iv_top_title_right);
        mTvLeftTitle.setText(getActivity().getResources().getString(R.string.tab_DeviceList));

        nowTopCircle = view.findViewById(R.id.now_top_circle);

        rvSignleVoltage = view.findViewById(R.id.rv_signle_voltage);
        // Cell voltages are laid out three per row.
        rvSignleVoltage.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        rvTemperatureLeft = view.findViewById(R.id.rv_temperature_left);
        rvTemperatureLeft.setLayoutManager(new LinearLayoutManager(getActivity()));

        rvTemperatureRight = view.findViewById(R.id.rv_temperature_right);
        rvTemperatureRight.setLayoutManager(new LinearLayoutManager(getActivity()));

        ivChargeLineLeft = view.findViewById(R.id.iv_charge_line_left);
        ivChargeLineRight = view.findViewById(R.id.iv_charge_line_right);
        ivChargeLightning = view.findViewById(R.id.iv_charge_lightning);
        tvNowCharge = view.findViewById(R.id.tv_now_charge);
        tvNowEqualization = view.findViewById(R.id.tv_now_equalization);
        tvNowDischarge = view.findViewById(R.id.tv_now_discharge);
        tvNowProtection = view.findViewById(R.id.tv_now_protection);
        tvNowprotectionname = view.findViewById(R.id.tv_now_protectionname);

        llyDischargeTime = view.findViewById(R.id.lly_discharge_time);
        tvDischargeTime = view.findViewById(R.id.tv_discharge_time);

        ivLeftCheckBle = view.findViewById(R.id.iv_left_checkBle);
        ivRightCheckBle = view.findViewById(R.id.iv_right_checkBle);
        // Only reads the stored device entry; nothing is connected from here.
        IsConnectBlue();

    }

    @Override
    protected void initViewPager(View view) {

    }

    /**
     * Delivered on the main thread, so views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusBMSMsg event) throws JSONException {
        if (event == null) {
            return;
        }

        initConnectName();

        switch (event.getMsgCode()) {
            case 13: { //获取bms id号
                // Resets BluetoothUtil's readContent to an empty array before the ID reply is
                // extracted from the event bytes.
                BluetoothUtil.getInstance().readContent = new byte[0];
                byte[] BleLine2 = BluetoothUtil.getInstance().getInfoContent(event.getMsgbyte());
                // The ID bytes are first made into a hex string and then read back as text, which
                // becomes the model stored for upload.
                String barcode = BleCommand.convertHexToString(BleCommand.BmsIDbyte2HexStr(BleCommand.Getbytearray(BleLine2), BleCommand.Getbytearray(BleLine2).length));
                BMS_model = barcode;
                Constant_xx.bmsDataBean.setBmsModel(BMS_model);
                break;
            }
            case Constant_xx.SOCKET_BIND_DEVICE: {
                hideLoading();
                // The server message is JSON; its msg field is shown, and a parse error is thrown
                // out to the caller.
                showDefaultMsg(new JSONObject(event.getMsg()).getString("msg"));
                break;
            }
        }
        // Runs for every event, including codes without a case, so any loading view is closed
        // whenever an event arrives.
        hideLoading();
    }

    @Override
    protected void initData() {

        // Starts every switch label in the off state until the first update arrives.
        setTextChargeState(tvNowCharge, false);
        setTextChargeState(tvNowEqualization, false);
        setTextChargeState(tvNowDischarge, false);
        setTextChargeState(tvNowProtection, false);

        temperatureBeanListLeft.clear();
        temperatureBeanListRight.clear();
        temperatureAdapterLeft = new TemperatureLeftAdapter(temperatureBeanListLeft, getActivity().getApplicationContext());
        temperatureAdapterRight = new TemperatureRightAdapter(temperatureBeanListRight, getActivity().getApplicationContext());

        // Placeholder rows with zero values: left gets MOS, T1 and T3, right gets humidity, T2 and
        // T4, as even indices go left and odd go right.
        temperatureBeanListLeft.add(new TemperatureBean(0, "MOS", 0f));
        temperatureBeanListRight.add(new TemperatureBean(0, getString(R.string.txt_humidity), 0f));

        for (int i = 0; i < 4; i++) {
            if (i % 2 == 0) {
                temperatureBeanListLeft.add(new TemperatureBean(i, "T" + (i + 1), 0f));
            } else {
                temperatureBeanListRight.add(new TemperatureBean(i, "T" + (i + 1), 0f));
            }
        }

        rvTemperatureLeft.setAdapter(temperatureAdapterLeft);
        rvTemperatureRight.setAdapter(temperatureAdapterRight);


        setChartChargeState(false);
        // Click listeners are wired after the views exist and after the adapters are set.
        initListerView();
    }

    //可以绑定蓝牙 绑定设备
    public void canBindDevice(final JSONObject response) {
        // Confirm dialog; only the right button acts, binding the current device's MAC with no
        // result listener, so the outcome arrives through the SOCKET_BIND_DEVICE event.
        DialogHelper.showDialog(getActivity(), getString(R.string.txt_bind_device), new DialogHelper.DialogMyListener() {
            @Override
            public void leftBottomViewClick(Dialog dialog, View v) {

            }

            @Override
            public void rightBottomViewClick(Dialog dialog, View v) {
                showLoading();
                BleInfoUpdateHelper.getInstance().bindDevice(BluetoothUtil.getInstance().getBleDevice().getMac(), null);

            }

            @Override
            public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

            }
        });
    }

    /**
     * Shows the server's message field; a missing field throws JSONException to the caller.
     */
    public void bindDevice(final JSONObject response) throws JSONException {
        hideLoading();
        showDefaultMsg(response.getString("message"));
    }

    /**
     * Base-info callback: copies reply fields into this fragment so the UI update and the upload
     * read one consistent set.
     */
    private ICMDResponse baseInfoResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            totalVoltage = baseInfoCMDEntity.totalVoltage;
            current = baseInfoCMDEntity.current;
            remaindPower = baseInfoCMDEntity.remaindPower;
            serial = baseInfoCMDEntity.serial;
            nominalPower = baseInfoCMDEntity.nominalPower;
            cycleTimes = baseInfoCMDEntity.cycleTimes;
            // Any nonzero balance value counts as balancing: 1, else 0.
            equilibriumState = baseInfoCMDEntity.balanceState > 0 ? 1 : 0;
            balanceState = baseInfoCMDEntity.balanceState;
            humiditynum = baseInfoCMDEntity.humidity;
            mChargeSwitch = baseInfoCMDEntity.chargeSwithOnOff ? 1 : 0;
            mDischargeSwitch = baseInfoCMDEntity.outputSwitchOnOff ? 1 : 0;

            RSOC = baseInfoCMDEntity.RSOC;

            // Posted rather than run directly, so the UI work happens inside the Handler, where
            // stale replies can be dropped.
            bleTimeHandler.sendEmptyMessage(MSG_UPDATE_UI);

        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed reply still posts the update message, which queues the next poll step, so a
            // single failure does not end the loop.
            bleTimeHandler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    };

    private ICMDResponse voltageResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Only a successful voltage reply replaces the cached values; on failure the previous
            // list and extremes stay.
            mVoltageList = batteryVoltageCMDEntity.getVoltageList();
            maxVoltage = batteryVoltageCMDEntity.maxVoltage;
            minVoltage = batteryVoltageCMDEntity.minVoltage;
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {

        }
    };

    /**
     * Reads the register address from the first two reply bytes, big-endian; only the address
     * equal to batteryInfoCMD's first constructor argument (0x75) goes on to decoding, and other
     * replies, such as ovCMD's, are only logged.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            BMSParamsCMDEntity batteryInfoCMD = (BMSParamsCMDEntity) cmdEntity;
            int registerAdrrHex = ((cmdEntity.returnContent[0] & 0xff) << 8) + (cmdEntity.returnContent[1] & 0xff);
            Log.i(TAG, "params return :" + batteryInfoCMD.cmdStart + "   "
                    + registerAdrrHex + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            if (registerAdrrHex == 0x75) {
                bleTimeHandler.sendEmptyMessage(MSG_BATTERYINFO_CMD);
            }
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {

        }
    };

    private void setUIDatas() {
        // A zero cell count would make the average a division by zero, so nothing is drawn until a
        // valid reply arrives.
        if (baseInfoCMDEntity.serial == 0) return;

        //把返回的数据存在这里
        BluetoothUtil.getInstance().setBaseInfoCMDEntity(baseInfoCMDEntity);
        v2_now_Residualcapacity.setText(CommonUtil.formatFloat(remaindPower, 2) + "AH");
        tv_now_total_voltage_a.setText(CommonUtil.formatFloat(totalVoltage, 2) + "V");
        tv_now_electric_a.setText(CommonUtil.formatFloat(current, 2) + "A");
        tv_now_number_cycles_a.setText(Integer.toString(cycleTimes));

        // Average cell voltage is pack voltage over cell count, e.g. 52.0 V / 16 = 3.25 V.
        tv_now_voltage_average_a.setText(CommonUtil.formatFloat(totalVoltage / serial, 2) + "V");
        // Power is signed like the current: 52 V at -10 A shows -520.00 W.
        tv_now_voltage_a.setText(CommonUtil.formatFloat(totalVoltage * current, 2) + "W");
        nowTopCircle.setParams("SOC", RSOC, 100, 0);

        tv_now_max_voltage_a.setText(CommonUtil.formatFloat(batteryVoltageCMDEntity.maxVoltage, 2) + "V");
        tv_now_min_voltage_a.setText(CommonUtil.formatFloat(batteryVoltageCMDEntity.minVoltage, 2) + "V");
        // Spread between the highest and lowest cell, e.g. 3.30 - 3.20 = 0.10 V.
        tv_now_pressure_a.setText(CommonUtil.formatFloat(batteryVoltageCMDEntity.maxVoltage - batteryVoltageCMDEntity.minVoltage, 2) + "V");
        SetChargingIcon(current);
        // Reads the entity's own temperature list, not the tempList field of this fragment.
        formatTemp(baseInfoCMDEntity.ntcNum, baseInfoCMDEntity.tempList);
        setProtectionState();

        setChartChargeState(baseInfoCMDEntity.current > 0);
        setTextChargeState(tvNowCharge, baseInfoCMDEntity.chargeSwithOnOff);
        setTextChargeState(tvNowDischarge, baseInfoCMDEntity.outputSwitchOnOff);
        setTextChargeState(tvNowEqualization, baseInfoCMDEntity.balanceState > 0);

        if (batteryVoltageCMDEntity.getVoltageList() != null) {
            BluetoothUtil.getInstance().setVoltageCMDEntity(batteryVoltageCMDEntity);
            singleVoltageBeanList.clear();
            for (int i = 0; i < batteryVoltageCMDEntity.getVoltageList().size(); i++) {
                float vol;
                // With the auth flag set the raw voltage is shown; otherwise it goes through text
                // with two decimals, e.g. 3.2567 becomes "3.26" and then 3.26.
                if (SPUtils.getInstance().getBoolean("sp_key_ble_auth", false)) {
                    vol = batteryVoltageCMDEntity.getVoltageList().get(i).voltage;
                } else {
                    vol = Float.parseFloat(new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US)).format(batteryVoltageCMDEntity.getVoltageList().get(i).voltage));
                }
                singleVoltageBeanList.add(new SingleVoltageBean(i + 1, vol, 5f));
            }
            // A new adapter is built on each update; calculate runs on the full list before it is
            // attached.
            singleVoltageAdapter = new SingleVoltageAdapter(singleVoltageBeanList, getActivity().getApplicationContext());
            singleVoltageAdapter.calculate(singleVoltageBeanList); //计算最大压差
            rvSignleVoltage.setAdapter(singleVoltageAdapter);
        }
        //每30次上传一次数据
        if (counter % 30 == 0) {
            UpdateNowData();
        }
        counter++;
    }

    /**
     * 比较两个数组的内容是否完全相同
     *
     * @param A
     * @param B
     * @return
     */
    public static boolean compareByteArray(byte[] A, byte[] B) {
        // An empty array never matches, even when both are empty.
        if (A.length == 0 || B.length == 0) {
            return false;
        }
        // Arrays of different length differ; for equal lengths the loop stops at the first unequal
        // byte, e.g. {1,2} against {1,3} returns false at index 1.
        if (A.length != B.length) {
            return false;
        }
        boolean Result = true;
        for (int i = 0; i < A.length; i++) {
            if (i >= A.length) {
                break;
            }
            if (i >= B.length) {
                break;
            }
            if (A[i] != B[i]) {
                Result = false;
                break;
            }
        }
        return Result;
    }

    /*充电等等图标控制  充电为正数 放电为负数*/
    private void SetChargingIcon(float Charging) {
        // Shown by default; only the zero-current branch hides it.
        llyDischargeTime.setVisibility(View.VISIBLE);
        if (Charging > 0) { //充电
            setChartChargeState(true);
            if (current != 0) {
                // Time to full is the missing capacity over the current in hours, e.g. |100 - 40|
                // / 20 A = 3 h, or 10,800,000 ms.
                Chargingtime = Math.abs(nominalPower - remaindPower) / Math.abs(current);
            } else {
                Chargingtime = 0;
            }
            final long ms = (long) (Chargingtime * 60 * 60 * 1000);
            LogUtils.d("---Main>", Chargingtime + "=充电==" + ms);
            tvDischargeTime.setText(RxTimeTool.generateTime(ms, true));
            tv_power_time_title.setText(getString(R.string.txt_charge_power_time));
        } else if (Charging < 0) { //放电
            setChartChargeState(false);
            if (current != 0) {
                // Time to empty is the remaining capacity over the current, e.g. 40 / |-10 A| = 4
                // h, or 14,400,000 ms.
                Chargingtime = Math.abs(remaindPower) / Math.abs(current);
            } else {
                Chargingtime = 0;
            }
            final long ms = (long) (Chargingtime * 60 * 60 * 1000);
            LogUtils.d("---Main>", Chargingtime + "=放电==" + ms);
            tvDischargeTime.setText(RxTimeTool.generateTime(ms, true));
            tv_power_time_title.setText(getString(R.string.txt_clear_power_time));
        } else if (Charging == 0) {
            setChartChargeState(false);
            llyDischargeTime.setVisibility(View.INVISIBLE);
            // At zero current the queued messages are cancelled here; the poll step that
            // MSG_UPDATE_UI queues next keeps the loop going.
            CloseTime();
        }
    }

    /**
     * Clears the flag first, so a reply already in flight is ignored by MSG_UPDATE_UI, then drops
     * every queued message, including a pending rated-values decode.
     */
    private void CloseTime() {
        isPolling = false;
        if (bleTimeHandler != null) {
            bleTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    private void StartTime() {
        // Sends at once; the Handler removes any step already queued, so calling this while
        // polling does not double the loop.
        bleTimeHandler.sendEmptyMessage(MSG_SEND_CMD);
    }


    private void setProtectionState() {
        // Resets to the no-protection look each update, so a cleared fault disappears on the next
        // poll.
        tvNowprotectionname.setText(getString(R.string.txt_protect_state));
        tvNowprotectionname.setTextColor(Color.BLACK);
        setTextChargeState(tvNowProtection, false);
        mProtectStatus = 0;
        // Only the first active entry is shown, so list order decides which fault wins when
        // several are on; its key is used as a string resource id.
        for (int i = 0; i < baseInfoCMDEntity.protectionStateList.size(); i++) {
            if ((Boolean) baseInfoCMDEntity.protectionStateList.get(i).val) {
                tvNowprotectionname.setText((int) baseInfoCMDEntity.protectionStateList.get(i).key);
                tvNowprotectionname.setTextColor(getResources().getColor(R.color.text_blue_1));
                setTextChargeState(tvNowProtection, true);
                mProtectStatus = 1;
                return;
            }
        }
    }

    private void formatTemp(int ntcNum, ArrayList<KeyValEntity> tempList) {
        updateTemperatureBeanList = new ArrayList<>();
        // Keeps the entity's list itself as the upload source, so GetTemperatures sends the latest
        // readings.
        updateTemperatureBeanList = tempList;
        // An empty list leaves the old rows on screen, but the upload source is now empty.
        if (tempList.size() == 0) return;
        temperatureBeanListLeft.clear();
        temperatureBeanListRight.clear();

        // Entry 0 is shown twice: as the MOS row and as the first left row.
        temperatureBeanListLeft.add(new TemperatureBean(0, "MOS", (float) tempList.get(0).val));
        // Humidity comes from the base-info reply, not from the temperature list.
        temperatureBeanListRight.add(new TemperatureBean(0, getString(R.string.txt_humidity), humiditynum));

        for (int i = 0; i < tempList.size(); i++) {
            if (i % 2 == 0) {
                temperatureBeanListLeft.add(new TemperatureBean(i, tempList.get(i).key.toString(), (float) tempList.get(i).val));
            } else {
                temperatureBeanListRight.add(new TemperatureBean(i, tempList.get(i).key.toString(), (float) tempList.get(i).val));
            }
        }
        // Setting the adapter again redraws the rows, since the backing lists were changed in
        // place.
        if (temperatureAdapterLeft != null) rvTemperatureLeft.setAdapter(temperatureAdapterLeft);
        if (temperatureAdapterRight != null)
            rvTemperatureRight.setAdapter(temperatureAdapterRight);
    }


    //读取存过的连接设备信息（回连未启用）
    private void IsConnectBlue() {
        if (SPUtils.getInstance().contains("Bluetoothdevice")) {
            Gson gson = new Gson();
            String BluetoothDeviceSN = SPUtils.getInstance().getString("Bluetoothdevice");
        }
    }

    /**
     * The result type comes from the caller's variable, so a wrong Type shows up only as a cast
     * error where the result is used.
     */
    public <T> T fromToJson(String json, Type listType) {
        T t = new Gson().fromJson(json, listType);
        return t;
    }

    private void initListerView() { //监听

        mTvLeftTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each title tap records its request type before the checks; onPermissionGranted
                // reads it once everything is allowed.
                connectBleType = 1;
                checkPermissions();
            }
        });

        mImgRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectBleType = 2;
                checkPermissions();
            }
        });

        ivLeftCheckBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the queue is empty it is filled from the stored device list in reverse
                // order; the right button below fills its queue in stored order.
                if (leftBleDeviceListQueue.peek() == null) {
                    List<BleDeviceListBean> bleList = BleDeviceController.getInstance(getActivity().getApplicationContext()).searchAll();
                    for (int i = bleList.size() - 1; i >= 0; i--) {
                        leftBleDeviceListQueue.offer(bleList.get(i));
                    }
                    if (leftBleDeviceListQueue.peek() != null) {
                        // Types 3 and 4 have no branch in onPermissionGranted, so on that path the
                        // type is only reset to 0.
                        connectBleType = 3;
                        checkPermissions();
                    } else {
                        showDefaultMsg(getResources().getString(R.string.txt_no_more_ble));
                    }
                } else {
                    connectBleType = 3;
                    checkPermissions();
                }
            }
        });

        ivRightCheckBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightBleDeviceListQueue.peek() == null) {
                    List<BleDeviceListBean> bleList = BleDeviceController.getInstance(getActivity().getApplicationContext()).searchAll();
                    for (int i = 0; i < bleList.size(); i++) {
                        rightBleDeviceListQueue.offer(bleList.get(i));
                    }
                    if (rightBleDeviceListQueue.peek() != null) {
                        connectBleType = 4;
                        checkPermissions();
                    } else {
                        showDefaultMsg(getResources().getString(R.string.txt_no_more_ble));
                    }
                } else {
                    connectBleType = 4;
                    checkPermissions();
                }
            }
        });
    }

    // 1：左上角（添加） 2：右上角（列表） 3：左上角（回连） 4：右上角（回连）
    private int connectBleType = 0;

    private void setTextChargeState(TextView tv, boolean bCharge) {
        Drawable drawable = bCharge ? mContext.getResources().getDrawable(R.drawable.ic_circle_switch_b) : mContext.getResources().getDrawable(R.drawable.ic_circle_switch_a);
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its own size
        // first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv.setCompoundDrawables(drawable, null, null, null);
        tv.setText(getResources().getString(bCharge ? R.string.txt_switch_on : R.string.txt_switch_off));
        tv.setTextColor(getResources().getColor(bCharge ? R.color.text_blue_1 : R.color.text_gray));
    }

    /**
     * 设置充电状态 true:字体背景图充电状态图片
     *
     * @param isCharging
     */
    private void setChartChargeState(boolean isCharging) {
        ivChargeLineLeft.setVisibility(isCharging ? View.VISIBLE : View.INVISIBLE);
        ivChargeLineRight.setVisibility(isCharging ? View.VISIBLE : View.INVISIBLE);
        ivChargeLightning.setVisibility(isCharging ? View.VISIBLE : View.INVISIBLE);
        // The circle's top tag reads the charging text while charging and SOC otherwise.
        nowTopCircle.setTopTag(isCharging ? getString(R.string.txt_charging) : "SOC");
    }

    /**
     * 上传数据到后台
     */
    private void UpdateNowData() {
        JSONObject baseJsonObject = new JSONObject();
        try {
            // The snapshot goes under one wrapper key; a JSON error is printed and this upload is
            // skipped.
            baseJsonObject.put("deivceRealtimeInfo", toNowDataJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GetVoltageSeries may return null when no voltages have arrived.
     */
    public JSONObject toNowDataJson() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("soc", RSOC);
        js.put("surplusCapacity", UpdateDecimal(remaindPower));
        js.put("totalVoltage", UpdateDecimal(totalVoltage));
        js.put("electricity", UpdateDecimal(current));
        // Power is sent unrounded, unlike the other readings.
        js.put("power", totalVoltage * current);
        js.put("ceilingVoltage", UpdateDecimal(maxVoltage));
        js.put("minimumVoltage", UpdateDecimal(minVoltage));
        js.put("dropoutVoltage", UpdateDecimal((maxVoltage - minVoltage)));
        js.put("cycleIndex", cycleTimes);
        // Rounded via UpdateDecimal; only reached after setUIDatas ran, which needs a nonzero cell
        // count.
        js.put("avgVoltage", UpdateDecimal((totalVoltage / serial)));
        js.put("humidity", (float) humiditynum);

        js.put("equilibriumStatus", equilibriumState);
        js.put("protectStatus", mProtectStatus);
        js.put("chargeSwitch", mChargeSwitch);
        js.put("dischargeSwitch", mDischargeSwitch);
        // JSONObject.put with a null value removes the key, so before the first voltage reply the
        // snapshot has no voltageSeries entry.
        js.put("voltageSeries", GetVoltageSeries());
        js.put("temperatures", GetTemperatures());
        return js;
    }

    private JSONArray GetVoltageSeries() {
        JSONArray jsonArray = new JSONArray();
        if (mVoltageList == null) return null;
        for (int i = 0; i < mVoltageList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Names are 1-based positions as text; values are unrounded voltages sent as
                // strings.
                jsonObject.put("name", i + 1 + "");
                jsonObject.put("value", Float.toString(mVoltageList.get(i).voltage));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    private JSONArray GetTemperatures() {
        JSONArray jsonArray = new JSONArray();
        // Requires formatTemp to have run at least once, otherwise updateTemperatureBeanList is
        // null.
        for (int i = 0; i < updateTemperatureBeanList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Names are 1-based positions, not the keys of the entries; values are numbers
                // rounded to two decimals.
                jsonObject.put("name", i + 1 + "");
                jsonObject.put("value", UpdateDecimal((float) updateTemperatureBeanList.get(i).val));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {
        // With Bluetooth off, it asks for it to be enabled and stops; the user has to tap again
        // once it is on.
        if (!BleManager.getInstance().isBlueEnable()) {
            showDefaultMsg(getString(R.string.please_open_blue));
            BleManager.getInstance().enableBluetooth();
            return;
        }

        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            // Only denied permissions are requested, tagged with REQUEST_CODE_PERMISSION_LOCATION.
            ActivityCompat.requestPermissions(getActivity(), deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * 权限检查后 判断并执行
     *
     * @param permission
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From Android M on, a scan also needs GPS on; when it is off a non-cancelable
                // dialog offers the location settings, and the scan screen is not opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    switch (connectBleType) {
                        case 1: { //左上角（添加） 不扫码直接扫描
                            Intent intent = new Intent(getActivity(), ScanBleDevicesActivity.class);
                            // Type 1 opens the scanner without the code step, type 2 with it.
                            intent.putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, false);
                            startActivity(intent);
                            break;
                        }
                        case 2: { //右上角（列表）  先扫码在扫描
                            Intent intent = new Intent(getActivity(), ScanBleDevicesActivity.class);
                            intent.putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, true);
                            startActivity(intent);
                            break;
                        }
                    }
                    connectBleType = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // No location service is treated as GPS off.
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop so no queued message reaches views after the fragment is gone.
        CloseTime();
    }


    /**
     * Rounds to two decimals through text, e.g. 3.456 becomes 3.46. The text takes '.' as the
     * decimal sign whatever the locale, as parseDouble reads it.
     */
    private double UpdateDecimal(float Power) {
        // The ".00" pattern has no leading zero, e.g. 0.5 gives ".50", which parseDouble still
        // reads as 0.5.
        DecimalFormat df = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));//设置保留位数
        String power = df.format(Power);
        Double DecimalPower = Double.parseDouble(power);

        return DecimalPower;
    }

    /**
     * socket请求查看该蓝牙设备是否可以被绑定
     */
    private void checkBleDeviceBind(String bleMacAddress) {
        // Success needs no action; failure and timeout close the loading view and show the
        // message.
        BleInfoUpdateHelper.getInstance().checkCanBindDevicePermissions(bleMacAddress, new SocketClientListener() {
            @Override
            public void clientSuccess(int result, String msg) {

            }

            @Override
            public void clientFail(int result, String msg) {
                hideLoading();
                showDefaultMsg(msg);
            }

            @Override
            public void requestTimeOut(String msg) {
                hideLoading();
                showDefaultMsg(msg);
            }
        });
    }

    /**
     * Devices still to try for each check button; a button refills its queue only once the queue
     * is empty.
     */
    public Queue<BleDeviceListBean> leftBleDeviceListQueue = new LinkedList<>();
    public Queue<BleDeviceListBean> rightBleDeviceListQueue = new LinkedList<>();
    SPUtils spUtils;

}
