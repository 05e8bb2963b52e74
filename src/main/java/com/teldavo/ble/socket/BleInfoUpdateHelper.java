/*
 * Builds JSON frames for the socket server and hands each to NettyClient.sendDatas as a
 * PkgDataBean. Each request has a command, a data object usually carrying the stored user token
 * and BLE MAC, and a txnNo taken from the current time in milliseconds. The bean repeats that
 * txnNo and uses the command as both cmd and msgType. For pass-through, getPenetrateBack takes a
 * server message, keeps its txnNo in txnNoService and posts the content on EventBus.
 * postPenetrateBackService later sends the device's reply only while that txnNo is set and then
 * clears it, so one exchange runs at a time.
 */
package com.teldavo.ble.socket;

import android.text.TextUtils;

import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BleInfoUpdateHelper {
    /**
     * Empty means no pass-through is pending; getPenetrateBack sets it and
     * postPenetrateBackService clears it.
     */
    private String txnNoService = "";

    private static BleInfoUpdateHelper instance;

    /**
     * Created lazily under a class lock; the constructor is public, so other instances can exist,
     * each with its own txnNoService.
     */
    public static BleInfoUpdateHelper getInstance() {
        if (instance == null) {
            synchronized (BleInfoUpdateHelper.class) {
                if (instance == null) {
                    instance = new BleInfoUpdateHelper();
                }
            }
        }
        return instance;
    }

    public BleInfoUpdateHelper() {

    }

    public void getPenetrateBack(String responseMsg) {
        // Cleared first, so a newer server message replaces any pending one, and a message that
        // fails a check below leaves nothing to reply to.
        txnNoService = "";
        JSONObject objectService = null;
        JSONObject dataService = null;
        try {
            String mac = SPUtils.getInstance().getString("BluetoothMac");
            // Requires a stored MAC and a live BLE connection; otherwise the message is dropped
            // unanswered.
            if (TextUtils.isEmpty(mac) || !BluetoothUtil.getInstance().isBleConnected()) {
                LogUtils.i("---socket-tc:", "透传===蓝牙还未连接");
                return;
            }
            objectService = new JSONObject(responseMsg);
            if (objectService.getJSONObject("data") == null) {
                return;
            }
            dataService = objectService.getJSONObject("data");
            // getJSONObject and getString throw JSONException on a missing key, so an absent data,
            // content or txnNo ends in the catch, while present but empty values return here.
            if (TextUtils.isEmpty(dataService.getString("content"))) {
                return;
            }
            if (TextUtils.isEmpty(objectService.getString("txnNo"))) {
                return;
            }
            String contentService = dataService.getString("content");
            // The txnNo is stored before the event is posted, so a reply produced while the event
            // is handled already finds it set.
            txnNoService = objectService.getString("txnNo");
            // Event code 3 carries only the content string to subscribers.
            EventBus.getDefault().post(new EventBusMsg(3, contentService, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 透传字节，数据来自socket 发送给设备的字节，返回给服务端
     *
     * @param backContent 设备返回的内容
     */
    public void postPenetrateBackService(String backContent) {
        try {
            if (TextUtils.isEmpty(backContent)) {
                LogUtils.i("---socket-tc:", "透传===蓝牙回传信息不能为空");
                return;
            }
            // With no pending server txnNo nothing is sent; these two early returns also leave
            // txnNoService unchanged.
            if (TextUtils.isEmpty(txnNoService)) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            JSONObject dataJsonObject = new JSONObject();
            jsonObject.put("command", Constant_xx.SOCKET_DATA_TRANSFER_BACK);
            dataJsonObject.put("content", backContent);
            // The reply always reports status 1 with a fixed message, whatever backContent holds.
            dataJsonObject.put("message", "修改成功");
            jsonObject.put("data", dataJsonObject);
            jsonObject.put("status", 1);

            // The reply gets a new txnNo from the clock; the server's txnNo held in txnNoService
            // is not copied into the frame.
            String txnNo = "" + System.currentTimeMillis();
            jsonObject.put("txnNo", "" + txnNo);

            String requestValues = jsonObject.toString();
            PkgDataBean bean = new PkgDataBean();
            bean.setData(requestValues);
            bean.setTxnNo(txnNo);
            bean.setMsgType(Constant_xx.SOCKET_DATA_TRANSFER_BACK);
            bean.setCmd(Constant_xx.SOCKET_DATA_TRANSFER_BACK);
            NettyClient.getInstance().sendDatas(bean);
            LogUtils.i("---socket-tc:", "透传===客户端发送到服务端的透传信息：" + requestValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after sending or after a JSONException, so one server message gets at most one
        // reply.
        txnNoService = "";
    }

    /**
     * 118	绑定
     *
     * @param bleMacAddress 蓝牙地址
     */
    public void bindDevice(String bleMacAddress, SocketClientListener listener) {
        try {
            String userToken = SPUtils.getInstance().getString("sp_key_user_token");
            // A missing MAC or token is reported to the listener as code -1 and nothing is sent;
            // no other path here calls the listener.
            if (TextUtils.isEmpty(bleMacAddress) || TextUtils.isEmpty(userToken)) {
                LogUtils.i("---socket-tc:", "蓝牙地址为空，或未登录");
                listener.clientFail(-1, "Info can not null，Please try again！");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            JSONObject dataJsonObject = new JSONObject();
            jsonObject.put("command", Constant_xx.SOCKET_BIND_DEVICE);
            dataJsonObject.put("token", userToken);
            dataJsonObject.put("macAddr", bleMacAddress);
            jsonObject.put("data", dataJsonObject);
            // Two frames built in the same millisecond get the same txnNo.
            String txnNo = "" + System.currentTimeMillis();
            jsonObject.put("txnNo", "" + txnNo);
            String requestValues = jsonObject.toString();
            PkgDataBean bean = new PkgDataBean();
            bean.setData(requestValues);
            bean.setTxnNo(txnNo);
            bean.setMsgType(Constant_xx.SOCKET_BIND_DEVICE);
            bean.setCmd(Constant_xx.SOCKET_BIND_DEVICE);
            NettyClient.getInstance().sendDatas(bean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 130	蓝牙设备重用性检测
     *
     * @param bleMacAddress 蓝牙地址
     */
    public void checkCanBindDevicePermissions(String bleMacAddress, SocketClientListener listener) {
        try {
            String userToken = SPUtils.getInstance().getString("sp_key_user_token");
            if (TextUtils.isEmpty(bleMacAddress) || TextUtils.isEmpty(userToken)) {
                LogUtils.i("---socket-tc:", "蓝牙地址为空，或未登录");
                listener.clientFail(-1, "Info can not null，Please try again！");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            JSONObject dataJsonObject = new JSONObject();
            // Same frame as bindDevice except for the SOCKET_BINDABLE command.
            jsonObject.put("command", Constant_xx.SOCKET_BINDABLE);
            dataJsonObject.put("token", userToken);
            dataJsonObject.put("macAddr", bleMacAddress);
            jsonObject.put("data", dataJsonObject);
            String txnNo = "" + System.currentTimeMillis();
            jsonObject.put("txnNo", "" + txnNo);
            String requestValues = jsonObject.toString();
            PkgDataBean bean = new PkgDataBean();
            bean.setData(requestValues);
            bean.setTxnNo(txnNo);
            bean.setMsgType(Constant_xx.SOCKET_BINDABLE);
            bean.setCmd(Constant_xx.SOCKET_BINDABLE);
            NettyClient.getInstance().sendDatas(bean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 122	查询绑定关系
     *
     * @param bleMacAddress 蓝牙地址
     */
    public void queryDevicePermissions(String bleMacAddress) {
        try {
            String userToken = SPUtils.getInstance().getString("sp_key_user_token");
            // No listener here, so missing input just returns without sending.
            if (TextUtils.isEmpty(bleMacAddress) || TextUtils.isEmpty(userToken)) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            JSONObject dataJsonObject = new JSONObject();
            jsonObject.put("command", Constant_xx.SOCKET_PERMISSION);
            dataJsonObject.put("token", userToken);
            dataJsonObject.put("macAddr", bleMacAddress);
            jsonObject.put("data", dataJsonObject);
            String txnNo = "" + System.currentTimeMillis();
            jsonObject.put("txnNo", "" + txnNo);
            String requestValues = jsonObject.toString();
            PkgDataBean bean = new PkgDataBean();
            bean.setData(requestValues);
            bean.setTxnNo(txnNo);
            bean.setMsgType(Constant_xx.SOCKET_PERMISSION);
            bean.setCmd(Constant_xx.SOCKET_PERMISSION);
            NettyClient.getInstance().sendDatas(bean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SOC信息上传
     *
     * @param dataJsonObject 电池信息
     */
    public void syncBatteryInformation(JSONObject dataJsonObject) {
        try {
            // The MAC comes from storage rather than a parameter, and no BLE connection check is
            // made.
            String bleMacAddress = SPUtils.getInstance().getString("BluetoothMac");
            String userToken = SPUtils.getInstance().getString("sp_key_user_token");
            if (TextUtils.isEmpty(bleMacAddress) || TextUtils.isEmpty(userToken)) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("command", Constant_xx.SOCKET_SYNC_DATA);
            // token and macAddr are written into the caller's object, replacing any values it
            // already had under those keys.
            dataJsonObject.put("token", userToken);
            dataJsonObject.put("macAddr", bleMacAddress);
            jsonObject.put("data", dataJsonObject);
            String txnNo = "" + System.currentTimeMillis();
            jsonObject.put("txnNo", txnNo);
            String requestValues = jsonObject.toString();
            PkgDataBean bean = new PkgDataBean();
            bean.setCmd(Constant_xx.SOCKET_SYNC_DATA);
            bean.setMsgType(Constant_xx.SOCKET_SYNC_DATA);
            bean.setData(requestValues);
            bean.setTxnNo(txnNo);
            NettyClient.getInstance().sendDatas(bean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
