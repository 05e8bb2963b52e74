/*
 * Scans for Bluetooth LE devices through the FastBle BleManager singleton, lists them in a
 * RecyclerView, and connects to the one the user taps. Scanning follows one chain:
 * checkPermissions needs Bluetooth on and fine location granted, onPermissionGranted needs GPS on
 * (API 23 and up), then startSearchScanRule installs a filter and startScan runs the scan. The
 * filter is built from a default service UUID, the search box text or a QR code result, and it
 * sets the isSearchUUID, isSearchMac and isSearchName flags that the scan and connect callbacks
 * read to decide which devices to list. A successful connection is stored in BluetoothUtil and in
 * SPUtils, notifications are opened, and MainV2Activity is started. isGoScanCode holds back
 * scanning and the connected-device refresh while a QR scan is pending, and isConnecting blocks a
 * second connect attempt.
 */
package com.teldavo.ble.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.gson.Gson;
import com.google.zxing.Result;
import com.libs.qrcodecamera.activity.ActivityScanerCode;
import com.libs.qrcodecamera.interfaces.OnRxScanerListener;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.adapter.ScanBleDevicesAdapter;
import com.teldavo.ble.db.BleDeviceController;
import com.teldavo.ble.db.BleDeviceListBean;
import com.teldavo.ble.entity.ScanBleDevicesBean;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * 搜索蓝牙设备
 */
public class ScanBleDevicesActivity extends BaseActivity {
    private static final String TAG = ScanBleDevicesActivity.class.getName();
    /**
     * Request code for the location settings screen; onActivityResult matches it to rescan once
     * GPS is on.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Request code for the runtime location permission request; only results carrying this code
     * are handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

    private TextView tvTopSearch;

    /**
     * Intent extra key; when the launching intent sets it to true, initData opens the QR scanner
     * straight away.
     */
    public static String KEY_isGoScanCode = "is_go_scan_code";

    /**
     * While true, startScan and showConnectedDevice return without doing anything. It is cleared
     * by the search bar's back button, the search button, pull-to-refresh and a successful QR
     * scan.
     */
    private boolean isGoScanCode = false;
    private RecyclerView listviewScanBle;
    private ScanBleDevicesAdapter scanBleDevicesAdapter;

    /**
     * Normal title bar, holding back, title, search and QR icons; it is hidden while the search
     * bar below is shown.
     */
    private RelativeLayout llyTopTitleBg1;
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private ImageView ivTopTitleSearch;
    private ImageView ivTopTitleQrc;

    /**
     * Search title bar; its visibility decides whether onPermissionGranted uses the typed text as
     * the scan filter.
     */
    private LinearLayout llyTopTitleBg2;
    private FrameLayout flTopBack2;
    private ImageView ivTopBack2;
    private EditText edtSearch;

    private SwipeRefreshLayout swRefresh;


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_scan_ble;
    }

    @Override
    protected void onCreateBefore(Bundle savedInstanceState) {
        super.onCreateBefore(savedInstanceState);
        // Defaults to false when the launching intent does not carry the extra.
        isGoScanCode = getIntent().getBooleanExtra(KEY_isGoScanCode, false);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        llyTopTitleBg1 = findViewById(R.id.lly_top_title_bg1);
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        ivTopTitleSearch = findViewById(R.id.iv_top_title_search);
        ivTopTitleQrc = findViewById(R.id.iv_top_title_qrc);

        llyTopTitleBg2 = findViewById(R.id.lly_top_title_bg2);
        flTopBack2 = findViewById(R.id.fl_top_back2);
        ivTopBack2 = findViewById(R.id.iv_top_back2);
        edtSearch = findViewById(R.id.edt_search_input);
        tvTopSearch = findViewById(R.id.tv_top_search);
        listviewScanBle = findViewById(R.id.listview_scan_ble);
        listviewScanBle.setLayoutManager(new LinearLayoutManager(getActivity()));
        swRefresh = findViewById(R.id.sw_refresh);
        swRefresh.setColorSchemeColors(getResources().getColor(R.color.text_blue_1));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key opens MainV2Activity and finishes this screen, then still hands the event to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(getActivity(), MainV2Activity.class));
            finishActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initListener() {
        ivTopTitleSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the normal title bar for the search bar; no scan starts until the search
                // button is pressed.
                llyTopTitleBg1.setVisibility(View.GONE);
                llyTopTitleBg2.setVisibility(View.VISIBLE);
            }
        });
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MainV2Activity.class));
                finishActivity();
            }
        });
        flTopBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving search mode empties the box, so the scan callbacks stop filtering by
                // text and add every device. The scan rule and the search flags stay as they were
                // last set.
                isGoScanCode=false;
                llyTopTitleBg2.setVisibility(View.GONE);
                llyTopTitleBg1.setVisibility(View.VISIBLE);
                edtSearch.setText("");
            }
        });
        tvTopSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the QR flag so startScan is not held back. The permission chain then
                // builds the rule from the box text, because the search bar is visible.
                isGoScanCode=false;
                checkPermissions();
            }
        });
    }

    /**
     * Handed to the adapter at construction; onClickCheckBluetooth indexes it by adapter position.
     */
    private List<ScanBleDevicesBean> scanBleDevicesBeanList = new ArrayList<>();
    private String searchValue = "";//蓝牙搜索参数，为空则搜索出所有
    private boolean isSearchUUID = false;//是否UUID搜索
    private boolean isSearchMac = false;//是否Mac地址搜索
    private boolean isSearchName = false;//是否名字搜索

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        // Default filter, used whenever the search bar is hidden or empty. It has five
        // dash-separated groups, so startSearchScanRule treats it as a service UUID search.
        searchValue = "0000ff00-0000-1000-8000-00805f9b34fb";//默认按此服务UUID搜索
        initListener();
        // Runs before the adapter is built below. If permissions and GPS are already fine,
        // startScan can be reached here, which is why the scan callbacks check the adapter for
        // null.
        checkPermissions();

        scanBleDevicesBeanList.clear();
        scanBleDevicesAdapter = new ScanBleDevicesAdapter(scanBleDevicesBeanList, getActivity());
        scanBleDevicesAdapter.setOnDeviceClickListener(new ScanBleDevicesAdapter.OnDeviceClickListener() {
            @Override
            public void onConnect(BleDevice bleDevice, int position) {
                // Connects only when BluetoothUtil holds no device and the tapped one is not
                // already connected. The scan is cancelled first. If BluetoothUtil already holds a
                // device, only a message is shown.
                if (BluetoothUtil.getInstance().getBleDevice() == null) {
                    if (!BleManager.getInstance().isConnected(bleDevice)) {
                        BleManager.getInstance().cancelScan();
                        connectBle(bleDevice, "");
                    }
                } else {
                    showDefaultMsg(getResources().getString(R.string.txt_connect_already));
                }

            }

            @Override
            public void onDisConnect(BleDevice bleDevice, int position) {
                // Acts only on a device that is connected: it drops the link, clears
                // BluetoothUtil's device, redraws that row and posts an EventBusMsg with code 4.
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                    BluetoothUtil.getInstance().setBleDevice(null);
                    if (scanBleDevicesAdapter != null) {
                        scanBleDevicesAdapter.notifyItemChanged(position);
                    }
                    EventBus.getDefault().post(new EventBusMsg(4, "", null));
                }
            }

            @Override
            public void onClickCheckBluetooth(View v, int position, boolean isChecked, BleDevice bleDevice) {
                // The check state goes into the bean. Checking stores the device's MAC and name
                // through BleDeviceController, and unchecking deletes it by MAC. notifyLocalDevice
                // then reloads the stored set.
                scanBleDevicesBeanList.get(position).setCheckState(isChecked);

                if (isChecked) {
                    // Each value is trimmed only when non-empty, so a null MAC or name is passed
                    // through as null instead of being trimmed.
                    BleDeviceListBean bleDeviceListBean = new BleDeviceListBean(
                            TextUtils.isEmpty(bleDevice.getMac()) ? bleDevice.getMac() : bleDevice.getMac().trim(),
                            TextUtils.isEmpty(bleDevice.getName()) ? bleDevice.getName() : bleDevice.getName().trim()
                    );
                    BleDeviceController.getInstance(getActivity().getApplicationContext()).insertOrReplace(bleDeviceListBean);
                } else {
                    BleDeviceController.getInstance(getActivity().getApplicationContext()).delete(TextUtils.isEmpty(bleDevice.getMac()) ? bleDevice.getMac() : bleDevice.getMac().trim());
                }
                scanBleDevicesAdapter.notifyLocalDevice();
            }
        });

        listviewScanBle.setAdapter(scanBleDevicesAdapter);
        swRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs the permission chain again, which rescans when allowed, then redraws. The
                // spinner is stopped at once rather than when the scan ends.
                isGoScanCode=false;
                checkPermissions();
                scanBleDevicesAdapter.notifyLocalDevice();
                scanBleDevicesAdapter.notifyDataSetChanged();
                swRefresh.setRefreshing(false);
            }
        });
        ivTopTitleQrc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goScanCode();
            }
        });

        // Set from the launch intent in onCreateBefore.
        if (isGoScanCode) {
            goScanCode();
        }
    }

    /**
     * 调用二维码扫描界面
     */
    private void goScanCode() {
        // Opens the scanner screen and registers a static listener on the scanner class to receive
        // its result.
        Intent intent = new Intent(getActivity(), ActivityScanerCode.class);
        startActivity(intent);
        ActivityScanerCode.setScanerListener(new OnRxScanerListener() {
            @Override
            public void onSuccess(String type, Result result) {
                // The box is emptied so the scan callbacks add every device without text
                // filtering; the rule built from the QR text does the filtering.
                edtSearch.setText("");
                String scanResultStr = "";
                // A null or empty result leaves "", which startSearchScanRule turns into a name
                // search with no names.
                if (!TextUtils.isEmpty(result.getText())) {
                    scanResultStr = result.getText().trim();
                }
                startSearchScanRule(scanResultStr);
                // Must be cleared before startScan, which returns at once while the flag is true.
                isGoScanCode = false;
                startScan();
            }

            @Override
            public void onFail(String type, String message) {
                // Shows the failure type joined directly to the message.
                Toast.makeText(getActivity(), type + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilt on every startSearchScanRule call; it stays null unless the text is classed as a
     * UUID search.
     */
    private UUID[] serviceUuids = null;

    /**
     * 设置蓝牙搜索规则
     *
     * @param searchStr
     */
    private void startSearchScanRule(String searchStr) {
        // Resets all filter state so nothing from the previous search carries over.
        serviceUuids = null;
        isSearchUUID = false;
        isSearchMac = false;
        isSearchName = false;

        // Classification by separator count: "0000ff00-0000-1000-8000-00805f9b34fb" gives 5 parts
        // on "-", so it is a UUID search. "11:22:33:44:55:66" gives 6 parts on ":", so it is a MAC
        // search. "Sensor" matches neither and falls to the name search. Text with more than two
        // of each separator sets both flags, and the UUID branch below takes precedence.
        isSearchUUID = !TextUtils.isEmpty(searchStr) ? searchStr.split("-").length > 2 : false;
        isSearchMac = !TextUtils.isEmpty(searchStr) ? searchStr.split(":").length > 2 : false;
        BleScanRuleConfig scanRuleConfig;
        if (isSearchUUID) {
            String[] uuids;
            if (TextUtils.isEmpty(searchStr)) {
                uuids = null;
            } else {
                // A comma-separated list gives several service UUIDs; for example
                // "a-b-c-d-e,1-2-3-4-5" yields two entries, each checked on its own.
                uuids = searchStr.split(",");
            }
            if (uuids != null && uuids.length > 0) {
                serviceUuids = new UUID[uuids.length];
                for (int i = 0; i < uuids.length; i++) {
                    String uuid = uuids[i];
                    String[] components = uuid.split("-");
                    // An entry that does not have exactly 5 dash-separated groups, or whose groups
                    // are not hexadecimal (UUID.fromString throws on it), leaves a null slot in
                    // the array.
                    if (components.length != 5) {
                        serviceUuids[i] = null;
                    } else {
                        try {
                            serviceUuids[i] = UUID.fromString(uuids[i]);
                        } catch (IllegalArgumentException e) {
                            serviceUuids[i] = null;
                        }
                    }
                }
            }

            // Scan limited to devices advertising the listed services.
            scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备
                    .setAutoConnect(true)             // 连接时的autoConnect参数
                    .setScanTimeOut(1000)              // 扫描超时时间
                    .build();
        } else if (isSearchMac) {

            // The whole search string is used as the single MAC filter.
            String mac = searchStr;
            scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setDeviceMac(mac)                  // 只扫描指定mac的设备
                    .setAutoConnect(true)             // 连接时的autoConnect参数
                    .setScanTimeOut(1000)              // 扫描超时时间
                    .build();
        } else {
            // Name search is the fallback for any text that is not classed as UUID or MAC,
            // including empty text, which leaves names null.
            isSearchName = true;
            String[] names;
            if (TextUtils.isEmpty(searchStr)) {
                names = null;
            } else {
                // Comma-separated names, so "A,B" filters on two advertised names.
                names = searchStr.split(",");
            }
            scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setDeviceName(true, names)   // 只扫描指定广播名的设备
                    .setAutoConnect(true)             // 连接时的autoConnect参数
                    .setScanTimeOut(1000)              // 扫描超时时间
                    .build();
        }
        LogUtils.i("----search:","搜索状态---isSearchUUID："+isSearchUUID+"_isSearchMac："+isSearchMac+"_isSearchName："+isSearchName);
        // Installs the rule on the BleManager singleton; it applies to the next scan, so callers
        // run startScan after this.
        BleManager.getInstance().initScanRule(scanRuleConfig);


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the connected-device rows each time the screen returns to the foreground.
        showConnectedDevice();
    }

    /**
     * 显示已连接设备
     */
    private void showConnectedDevice() {
        // Skipped while a QR scan is pending. Otherwise the adapter's connected rows are replaced
        // by each connected device that passes the text filter. MAC mode matches by substring of
        // the address, so "55:66" keeps a device at 11:22:33:44:55:66. Name mode matches by
        // substring of the name, UUID mode keeps every device, and empty text keeps every device.
        if (!isGoScanCode) {
            List<BleDevice> deviceList = BleManager.getInstance().getAllConnectedDevice();
            String edtSearchString = edtSearch.getText().toString().trim();
            if (scanBleDevicesAdapter != null && deviceList != null) {
                scanBleDevicesAdapter.clearConnectedDevice();

                for (int i = 0; i < deviceList.size(); i++) {
                    if (!TextUtils.isEmpty(edtSearchString)) {
                        if (isSearchMac && !TextUtils.isEmpty(deviceList.get(i).getDevice().getAddress()) && deviceList.get(i).getDevice().getAddress().contains(edtSearchString)) {
                            scanBleDevicesAdapter.addDevice(deviceList.get(i));
                        } else if (isSearchName && !TextUtils.isEmpty(deviceList.get(i).getDevice().getName()) && deviceList.get(i).getDevice().getName().contains(edtSearchString)) {
                            scanBleDevicesAdapter.addDevice(deviceList.get(i));
                        } else if (isSearchUUID) {
                            scanBleDevicesAdapter.addDevice(deviceList.get(i));
                        }
                    } else {
                        scanBleDevicesAdapter.addDevice(deviceList.get(i));
                    }
                }
                scanBleDevicesAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * 开始搜索 Bluetooth
     */
    private void startScan() {
        if (!isGoScanCode) {
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {


                    if (scanBleDevicesAdapter != null) {
                        // Each scan start clears the list, reloads the locally stored devices, and
                        // adds back the connected devices when BluetoothUtil reports a connection,
                        // before the loading view is shown.
                        scanBleDevicesAdapter.clear();
                        scanBleDevicesAdapter.notifyLocalDevice();
                        scanBleDevicesAdapter.notifyDataSetChanged();

                        if (BluetoothUtil.getInstance().isBleConnected()) {
                            List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
                            for (BleDevice device : devices) {
                                scanBleDevicesAdapter.addDevice(device);
                            }
                        }
                    }

                    showLoading();


                }

                @Override
                public void onLeScan(BleDevice bleDevice) {
                    super.onLeScan(bleDevice);
                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    // Each device found passes the same text filter as showConnectedDevice:
                    // substring on address or name, everything in UUID mode, everything when the
                    // box is empty.
                    if (scanBleDevicesAdapter != null) {
                        String edtSearchString = edtSearch.getText().toString().trim();
                        if (!TextUtils.isEmpty(edtSearchString)) {
                            if (isSearchMac && !TextUtils.isEmpty(bleDevice.getDevice().getAddress()) && bleDevice.getDevice().getAddress().contains(edtSearchString)) {
                                scanBleDevicesAdapter.addDevice(bleDevice);
                            } else if (isSearchName && !TextUtils.isEmpty(bleDevice.getDevice().getName()) && bleDevice.getName().contains(edtSearchString)) {
                                scanBleDevicesAdapter.addDevice(bleDevice);
                            } else if (isSearchUUID) {
                                scanBleDevicesAdapter.addDevice(bleDevice);
                            }
                        } else {
                            scanBleDevicesAdapter.addDevice(bleDevice);
                        }
                        scanBleDevicesAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    // While a connect is in progress the loading view stays up; bleGattCallback
                    // hides it when the connect ends.
                    if (!isConnecting) {
                        hideLoading();
                    }

                    if (scanBleDevicesAdapter != null) {
                        // At scan end a held connection is re-added to the list. With no
                        // connection, a MAC saved by an earlier onConnectSuccess triggers a
                        // reconnect by MAC, but only while BluetoothUtil.isCanAutoConnect is true.
                        // onConnectSuccess sets it false.
                        if (BluetoothUtil.getInstance().isBleConnected()) {
                            scanBleDevicesAdapter.addDevice(BluetoothUtil.getInstance().getBleDevice());
                        } else if (!TextUtils.isEmpty(SPUtils.getInstance().getString("BluetoothMac")) && BluetoothUtil.isCanAutoConnect) {
                            connectBle(null, SPUtils.getInstance().getString("BluetoothMac"));
                        }
                        scanBleDevicesAdapter.notifyDataSetChanged();
                    }

                }
            });
        }

    }


    /**
     * Set by connectBle and cleared in onConnectFail, onConnectSuccess and onDisConnected; it
     * blocks overlapping connects and keeps the loading view up at scan end.
     */
    private boolean isConnecting = false;

    /**
     * Chooses the connect path by the MAC argument. onConnect passes "" with a device, so it
     * connects by object; the scan-end reconnect passes a null device with a saved MAC, so it
     * connects by MAC string. Both paths report to bleGattCallback.
     */
    private void connectBle(BleDevice bleDevice, String bleMac) {
        if (isConnecting) {
            return;
        }
        isConnecting = true;
        showLoading();
        try {
            if (TextUtils.isEmpty(bleMac)) {
                BleManager.getInstance().connect(bleDevice, bleGattCallback);
            } else if (!TextUtils.isEmpty(bleMac)) {
                BleManager.getInstance().connect(bleMac, bleGattCallback);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 蓝牙连接改调
     */
    BleGattCallback bleGattCallback = new BleGattCallback() {

        // Callback shared by both connect paths. Nothing is done at connect start because
        // connectBle has already shown the loading view.
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // Clears the connecting state and reports failure. If BluetoothUtil holds a device
            // whose MAC is contained in the failed device's MAC, that device is dropped.
            isConnecting = false;
            hideLoading();
            showDefaultMsg(getString(R.string.connect_fail));

            if (BluetoothUtil.getInstance().isBleConnected() && bleDevice.getMac().contains(BluetoothUtil.getInstance().getBleDevice().getMac())) {
                BluetoothUtil.getInstance().setBleDevice(null);
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // The device is recorded in BluetoothUtil, and the queue length is appended to
            // BluetoothUtil.TestLine. isCanAutoConnect is set false so later scan ends do not
            // reconnect on their own. The device is then saved to SPUtils as JSON, name and MAC;
            // the "BluetoothMac" key is what onScanFinished reads back.
            BluetoothUtil.getInstance().setBleDevice(bleDevice);
            BluetoothUtil.TestLine.append("当前队列长度--" + BluetoothUtil.mDataQueue.size() + "\n");
            BluetoothUtil.isCanAutoConnect = false;
            Gson gson = new Gson();
            String device = gson.toJson(bleDevice);
            //本地存下蓝牙设备
            SPUtils.getInstance().put("Bluetoothdevice", device);
            SPUtils.getInstance().put("BluetoothName", bleDevice.getName());
            SPUtils.getInstance().put("BluetoothMac", bleDevice.getMac());

            if (scanBleDevicesAdapter != null) {
                String edtSearchString = edtSearch.getText().toString().trim();
                if (!TextUtils.isEmpty(edtSearchString)) {
                    // This check uses exact equality, unlike the substring match in onScanning. In
                    // MAC mode with text "55:66", a device at 11:22:33:44:55:66 is listed while
                    // scanning but not re-added here.
                    if (isSearchMac && !TextUtils.isEmpty(bleDevice.getDevice().getAddress()) && bleDevice.getDevice().getAddress().contentEquals(edtSearchString)) {
                        scanBleDevicesAdapter.addDevice(bleDevice);
                    } else if (isSearchName && !TextUtils.isEmpty(bleDevice.getDevice().getName()) && bleDevice.getName().contentEquals(edtSearchString)) {
                        scanBleDevicesAdapter.addDevice(bleDevice);
                    } else if (isSearchUUID) {
                        scanBleDevicesAdapter.addDevice(bleDevice);
                    }
                } else {
                    scanBleDevicesAdapter.addDevice(bleDevice);
                }

                scanBleDevicesAdapter.notifyDataSetChanged();
            }
            // Notifications are opened only after BluetoothUtil holds the device.
            BluetoothUtil.getInstance().openNotify(bleDevice);//开启通知

            isConnecting = false;
            Log.d(TAG, "ble connected!");
            hideLoading();
            // Goes to MainV2Activity without finishing this screen.
            startActivity(new Intent(getActivity(), MainV2Activity.class));
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Clears the connecting state and BluetoothUtil's device on every disconnect,
            // whichever side ended it.
            isConnecting = false;
            hideLoading();
            BluetoothUtil.getInstance().setBleDevice(null);
            if (scanBleDevicesAdapter != null) {
                scanBleDevicesAdapter.notifyDataSetChanged();
            }

            if (isActiveDisConnected) {
                showDefaultMsg(getString(R.string.active_disconnected));
                Log.i(TAG, "ble disconnect");
            } else {
                // On a disconnect this side did not start, the permission chain is run again,
                // which rescans when allowed, and MSG_APP_BLE_DISCONNECTED is posted with "{}".
                showDefaultMsg(getString(R.string.txt_no_connect_ble));

                checkPermissions();
                EventBusMsg eventBusMsg = new EventBusMsg(Constant_xx.MSG_APP_BLE_DISCONNECTED, "{}", null);
                EventBus.getDefault().post(eventBusMsg);
                Log.i(TAG, "ble disconnect-2 send msg");
            }
        }
    };

    /**********************************检测蓝牙是否打开，相关权限是否获取****************************************************/

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        // Only the location request is handled. Each granted permission is passed on; denied ones
        // are ignored, so no scan starts until the chain is triggered again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i]);
                    }
                }
            }
        }
    }


    private void checkPermissions() {
        // With Bluetooth off, enabling is requested and nothing scans on this call; a later
        // refresh, search or disconnect runs the chain again. With Bluetooth on, a granted
        // permission proceeds directly, and a missing one is requested and continues in
        // onRequestPermissionsResult.
        if (!BleManager.getInstance().isBlueEnable()) {
            showDefaultMsg(getString(R.string.please_open_blue));
            BleManager.getInstance().enableBluetooth();
        } else {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            List<String> permissionDeniedList = new ArrayList<>();
            for (String permission : permissions) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permission);
                } else {
                    permissionDeniedList.add(permission);
                }
            }
            if (!permissionDeniedList.isEmpty()) {
                String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
                ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
            }
        }
    }


    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // On API 23 and up with the GPS provider off, a dialog that cannot be dismissed
                // either finishes the screen (cancel) or opens location settings, whose return
                // onActivityResult handles. Otherwise the rule is built and the scan starts.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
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
                    // The typed text becomes the filter only while the search bar is visible and
                    // the text is not empty; otherwise the default searchValue is used.
                    if (edtSearch != null && llyTopTitleBg2 != null && llyTopTitleBg2.getVisibility() == View.VISIBLE) {
                        startSearchScanRule(TextUtils.isEmpty(edtSearch.getText().toString()) ? searchValue : edtSearch.getText().toString());
                    } else {
                        startSearchScanRule(searchValue);
                    }
                    startScan();
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is treated as GPS off.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After location settings, a scan with the default searchValue starts only if GPS is now
        // on, whatever is in the search box. If GPS is still off, nothing happens and the dialog
        // is not shown again here.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                startSearchScanRule(searchValue);
                startScan();
            }
        }
    }
}
