/*
 * Main screen after login or device connection. It holds a five-page ViewPager tied to a bottom
 * RadioGroup, starts the BMS real-time and heartbeat services, and routes EventBus messages
 * between the server socket and the BLE link. A pass-through command moves in two ways. When the
 * server sends SOCKET_DATA_TRANSFER, its content goes to the BLE device through
 * BluetoothUtil.send, and transferResponse sends the device's reply back as
 * SOCKET_DATA_TRANSFER_BACK. When the message has code 3, a hex frame is put in transferFrame, and
 * timeHandler writes it once the shared BluetoothUtil.mDataQueue is empty. The code-1 BLE reply
 * that matches the queue head then goes back through BleInfoUpdateHelper. initView must run before
 * initData, because initData uses the pager and radio group that initView looks up.
 */
package com.teldavo.ble.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.clj.fastble.BleManager;
import com.clj.fastble.utils.HexUtil;
import com.gyf.immersionbar.ImmersionBar;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.db.BMSRealTimeService;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSTransferCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.socket.HeartbeatService;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.socket.PkgDataBean;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.ui.fragment.ControlFragment;
import com.teldavo.ble.ui.fragment.HistoryFragment;
import com.teldavo.ble.ui.fragment.MyFragment;
import com.teldavo.ble.ui.fragment.NowFragment;
import com.teldavo.ble.ui.fragment.ParamsFragment;
import com.teldavo.ble.util.AppUtils;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.MyViewPager;
import com.teldavo.ble.view.PublicFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainV2Activity extends BaseActivity {
    private final String TAG = MainV2Activity.class.getName();
    /**
     * Page order is fixed: index 0 history, 1 control, 2 now, 3 params, 4 my. The bottom buttons
     * bottom1 to bottom5 map to those indices in both listeners in initData.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private PublicFragmentAdapter mFragmentAdapter;
    public MyViewPager mVpUserHome;
    private RadioGroup mRdgUserHomeBottom;
    private RadioButton mRbtUserHomeBottom1, mRbtUserHomeBottom2, mRbtUserHomeBottom3;
    private CountDownTimer penetrateTimeCount;
    private ParamsFragment mParamsFragment;
    private NowFragment mNowFragment;
    /**
     * Holds the frame most recently queued for BLE write by a code-3 message; an empty array means
     * no pass-through frame is awaiting its reply.
     */
    private byte[] transferFrame = {};

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_main;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) throws JSONException {
        android.util.Log.d(TAG, "Main2Activity event bus");
        if (event == null) {
            return;
        }
        // The text is parsed only when it starts with "{", so a code-3 hex string such as "0A0B"
        // leaves object null; only the cases that read object need JSON text.
        JSONObject object = event.getMsg().startsWith("{") ? new JSONObject(event.getMsg()) : null;
        switch (event.getMsgCode()) {
            case 1:
                //蓝牙读取来的实时数据
                for (int i = 0; i < BluetoothUtil.mDataQueue.size(); i++) {
                    if (NowFragment.compareByteArray(BluetoothUtil.mDataQueue.peek(), transferFrame)) {
                        //取出队头
                        BluetoothUtil.mDataQueue.poll();
                        BluetoothUtil.getInstance().readContent = new byte[]{};
                        transferFrame = new byte[]{};
                        // The bytes just received are turned into a hex string with no spaces and
                        // posted back to the server as the pass-through reply.
                        String bleLine = BleCommand.byteHexStrNoSpaces(event.getMsgbyte(), event.getMsgbyte().length);
                        BleInfoUpdateHelper.getInstance().postPenetrateBackService(bleLine);
                    }
                }

                break;
            case Constant_xx.SOCKET_BIND_DEVICE:
                //===绑定设备信息===
                mNowFragment.bindDevice(object);
                break;
            case Constant_xx.SOCKET_BINDABLE:
                //接受服务端状态码为131时候的数据
                if (object.getInt("command") == Constant_xx.SOCKET_BINDABLE_BACK) {
                    if (object.getInt("status") == 1) {
                        LogUtils.i("--up-BindDevice:", object.getString("message"));
                        if (object.getJSONObject("data").getBoolean("canBind")) {
                            //===扫码绑定===
                            mNowFragment.canBindDevice(object);
                        }
                    }
                }
                break;
            case 1001:
                android.util.Log.d(TAG, "token diable goto login");
                // The stored token is removed before the login screen is opened, so
                // isLogin()-based checks elsewhere see the user as logged out.
                SPUtils.getInstance().remove("sp_key_user_token");
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case 3:
                //开始蓝牙写入数据
                transferFrame = HexUtil.hexStringToBytes(event.getMsg());
                // Posted with zero delay, so the write attempt runs on a later pass of the main
                // looper rather than inside this event.
                timeHandler.sendEmptyMessageDelayed(0, 0);
                break;
            case 4:
                // Re-runs initData, which may start the heartbeat service and replaces every page
                // fragment with a new instance.
                initData();
                break;
            case Constant_xx.MSG_APP_BLE_DISCONNECTED:
                Intent intent = new Intent(getActivity(), ScanBleDevicesActivity.class);
                // The scan screen is opened with KEY_isGoScanCode set to false after a BLE
                // disconnect.
                intent.putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, false);
                startActivity(intent);
                break;
            case Constant_xx.SOCKET_DATA_TRANSFER:
                LogUtils.i("---socket-tc:", "透传===" + "接收服务端回传信息：" + event.getMsg());
                // Only data.content is sent to the device; the message's txnNo is kept on the
                // entity so the reply can carry the same transaction number.
                BMSTransferCMDEntity transferCMDEntity = new BMSTransferCMDEntity(
                        object.getJSONObject("data").getString("content"));
                transferCMDEntity.setCmdResponse(transferResponse);
                transferCMDEntity.setTxnNo(object.getString("txnNo"));
                BluetoothUtil.getInstance().send(transferCMDEntity);

                break;
            case Constant_xx.SOCKET_DATA_TRANSFER_BACK:
                LogUtils.i("---socket-tc:", "透传===" + "客户端再次接收服务端回传信息：" + event.getMsg());
                break;
            case Constant_xx.SOCKET_PERMISSION:
                android.util.Log.d(TAG, "permission:" + event.getMsg());
                try {
                    // This case parses the raw text itself and catches its own JSON errors, so a
                    // malformed permission message is only logged. It stores hasPermission and
                    // passes it to the params page.
                    JSONObject msg = new JSONObject(event.getMsg());
                    boolean isBleAuth = msg.getJSONObject("data").getBoolean("hasPermission");
                    SPUtils.getInstance().put("sp_key_ble_auth", isBleAuth);
                    mParamsFragment.initDataList(isBleAuth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void startRealBmsData() {
        //启动蓝牙实时采样数据服务
        Intent serviceBMSIntent = new Intent(getActivity(), BMSRealTimeService.class);
        // From API 26 the service must be started as a foreground service; below that a plain
        // startService is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceBMSIntent);
        } else {
            startService(serviceBMSIntent);
        }
    }

    /**
     * Callback for pass-through commands sent to the BLE device. On success it wraps the device's
     * response string, the stored token and the entity's txnNo into a SOCKET_DATA_TRANSFER_BACK
     * packet for the server.
     */
    private ICMDResponse transferResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();
                jsonObject.put("command", Constant_xx.SOCKET_DATA_TRANSFER_BACK);
                String tokenStr = "";
                String macStr = "";
                try {
                    tokenStr = SPUtils.getInstance().getString("sp_key_user_token");
                    macStr = SPUtils.getInstance().getString("BluetoothMac");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With no stored token the reply is dropped and nothing goes to the server; a
                // failed SPUtils read also ends here, because tokenStr stays "".
                if (TextUtils.isEmpty(tokenStr)) {
                    return;
                }
                dataJsonObject.put("token", tokenStr);
                // The MAC comes from the stored "BluetoothMac" value, but it is added only while
                // BluetoothUtil still reports a connected device.
                if (BluetoothUtil.getInstance().getBleDevice() != null) {
                    dataJsonObject.put("macAddr", macStr);
                }
                dataJsonObject.put("content", ((BMSTransferCMDEntity) cmdEntity).getResponseStr());
                jsonObject.put("data", dataJsonObject);
                // The cast assumes the entity is the BMSTransferCMDEntity built in the
                // SOCKET_DATA_TRANSFER case, whose txnNo ties this reply to the server's request.
                String txnNo = ((BMSTransferCMDEntity) cmdEntity).getTxnNo();
                jsonObject.put("txnNo", txnNo);
                String requestValues = jsonObject.toString();
                PkgDataBean pkgDataBean = new PkgDataBean();
                pkgDataBean.setCmd(Constant_xx.SOCKET_DATA_TRANSFER_BACK);
                pkgDataBean.setMsgType(Constant_xx.SOCKET_DATA_TRANSFER_BACK);
                pkgDataBean.setData(requestValues);
                pkgDataBean.setTxnNo(txnNo);
                NettyClient.getInstance().sendDatas(pkgDataBean);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {

        }
    };

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the main
     * looper. It retries the pass-through write until the shared BLE queue is free.
     */
    Handler timeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing pending messages first keeps just one retry chain alive, even if several
            // code-3 messages arrive close together.
            timeHandler.removeCallbacksAndMessages(null);
            // The frame is queued and written only when the queue is empty, so it never
            // interleaves with other BLE traffic. For example, if one other frame is queued, the
            // handler retries every 300 ms until that frame is polled.
            if (BluetoothUtil.mDataQueue.size() == 0) {
                BluetoothUtil.mDataQueue.offer(transferFrame);
                BluetoothUtil.getInstance()
                        .writeData("透传指令", BluetoothUtil.getInstance().getBleDevice(), BluetoothUtil.mDataQueue.peek());
            } else {
                timeHandler.sendEmptyMessageDelayed(0, 300L);
            }
        }
    };

    @Override
    protected void initData() {
        LogUtils.i("--socket:", "===" + "onCreate=service创建前判断登录状态==" + isLogin());
        // The heartbeat service is started only when isLogin() is true, so a user who connected a
        // device without logging in gets the pages but no heartbeat.
        if (isLogin()){
            LogUtils.i("--socket:", "===" + "onCreate=service创建==");
            Intent serviceIntent = new Intent(getActivity(), HeartbeatService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
        LogUtils.i("---qdy:", "===到达main时间===");

        // Old page fragments are removed at once with commitNowAllowingStateLoss, so a re-run from
        // the code-4 message does not leave earlier instances in the fragment manager.
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                getSupportFragmentManager().beginTransaction().remove(fragments.get(i)).commitNowAllowingStateLoss();
            }
        }

        mParamsFragment = new ParamsFragment();
        mNowFragment = new NowFragment();

        fragments.clear();
        //===底部栏的顺序===历史、控制、当前（默认）、参数、我的
        fragments.add(new HistoryFragment());
        fragments.add(new ControlFragment());
        fragments.add(mNowFragment);
        fragments.add(mParamsFragment);
        fragments.add(new MyFragment());
        // The two fields hold the same instances that were just added at indices 2 and 3, which
        // lets the socket events reach the pages actually shown.
        mFragmentAdapter = new PublicFragmentAdapter(getSupportFragmentManager(), fragments);
        mVpUserHome.setAdapter(mFragmentAdapter);
        // The limit equals the page count (5), so every page stays alive while others are shown.
        mVpUserHome.setOffscreenPageLimit(fragments.size());
        mVpUserHome.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each swipe checks the bottom button for that index and sets the same status bar
                // colour and dark font on every page.
                switch (position) {
                    case 0:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom1);
                        ImmersionBar.with(getActivity()).statusBarColor(R.color.text_blue_1).statusBarDarkFont(true).init();
                        break;
                    case 1:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom2);
                        ImmersionBar.with(getActivity()).statusBarColor(R.color.text_blue_1).statusBarDarkFont(true).init();
                        break;
                    case 2:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom3);
                        ImmersionBar.with(getActivity()).statusBarColor(R.color.text_blue_1).statusBarDarkFont(true).init();
                        break;
                    case 3:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom4);
                        ImmersionBar.with(getActivity()).statusBarColor(R.color.text_blue_1).statusBarDarkFont(true).init();
                        break;
                    case 4:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom5);
                        ImmersionBar.with(getActivity()).statusBarColor(R.color.text_blue_1).statusBarDarkFont(true).init();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mRdgUserHomeBottom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking a bottom button moves the pager to the matching index, the reverse of
                // onPageSelected above.
                if (checkedId == R.id.rbt_m_home_bottom1) {
                    mVpUserHome.setCurrentItem(0);
                } else if (checkedId == R.id.rbt_m_home_bottom2) {
                    mVpUserHome.setCurrentItem(1);
                } else if (checkedId == R.id.rbt_m_home_bottom3) {
                    mVpUserHome.setCurrentItem(2);
                } else if (checkedId == R.id.rbt_m_home_bottom4) {
                    mVpUserHome.setCurrentItem(3);
                } else if (checkedId == R.id.rbt_m_home_bottom5) {
                    mVpUserHome.setCurrentItem(4);
                }
            }
        });
        //===默认当前页面===
        mVpUserHome.setCurrentItem(2);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        mVpUserHome = findViewById(R.id.vp_user_home);
        mRdgUserHomeBottom = findViewById(R.id.rdg_user_home_bottom);
        mRbtUserHomeBottom1 = findViewById(R.id.rbt_m_home_bottom1);
        mRbtUserHomeBottom2 = findViewById(R.id.rbt_m_home_bottom2);
        mRbtUserHomeBottom3 = findViewById(R.id.rbt_m_home_bottom3);
        // The BMS real-time service starts here, once per view setup; the code-4 re-run of
        // initData does not start it again.
        startRealBmsData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When AppUtils.onKeyDownExit returns true, the key is consumed and the default handling
        // is skipped.
        if (AppUtils.onKeyDownExit(keyCode, event, this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the pending timers and retries, both services, the shared BLE queue and
        // the BleManager before the process is ended.
        super.onDestroy();
        if (penetrateTimeCount != null) {
            penetrateTimeCount.cancel();
        }
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
        //停止BMS实时数据服务
        Intent stopBmsIntent = new Intent(this, BMSRealTimeService.class);
        stopService(stopBmsIntent);
        //停止心跳服务
        Intent stopHeartbeatIntent = new Intent(this, HeartbeatService.class);
        stopService(stopHeartbeatIntent);
        // The queue is static on BluetoothUtil, so it is cleared explicitly instead of being
        // dropped with this activity.
        BluetoothUtil.mDataQueue.clear();
        BleManager.getInstance().destroy();
        // Killing the process ends the whole app whenever this activity is destroyed, including a
        // system-initiated destroy.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
