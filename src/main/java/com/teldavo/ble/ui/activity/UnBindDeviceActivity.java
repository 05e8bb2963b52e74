/*
 * Shows the devices bound to the logged-in user in a pull-to-refresh list and lets the user unbind
 * one after confirming a dialog. Both the list query and the unbind are sent as JSON packets
 * through NettyClient, and their replies arrive later as EventBus messages whose code equals the
 * command constant that was sent. onEventBusMsg handles those replies on the main thread. A
 * successful unbind does not edit the list locally; it sends a new list request, and the adapter
 * is rebuilt from that reply. The loading indicator and refresh spinner are turned on when a
 * request goes out and turned off by its reply, or straight away if building the JSON fails.
 */
package com.teldavo.ble.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.adapter.BindDevicesAdapter;
import com.teldavo.ble.entity.BindDeviceListBean;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.socket.PkgDataBean;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class UnBindDeviceActivity extends BaseActivity {

    private final static String TAG = UnBindDeviceActivity.class.getName();

    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private FrameLayout flTopBack;
    private SwipeRefreshLayout bindSwipeRefreshLayout;
    private RecyclerView bindBleRecycleView;
    /**
     * Created in initData rather than initView, so it is null until initData has run.
     */
    private BindDevicesAdapter bindDevicesAdapter;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_unbind;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);

        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_unbind_device),
                "",
                flTopBack,
                tvTopTitle,
                tvTopTitleR
        );

        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        bindSwipeRefreshLayout = findViewById(R.id.sw_refresh);
        bindSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.text_blue_1));

        bindBleRecycleView = findViewById(R.id.rv_bind_ble);
        bindBleRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

    }

    @Override
    protected void initData() {
        bindDevicesAdapter = new BindDevicesAdapter(getActivity());
        bindBleRecycleView.setAdapter(bindDevicesAdapter);
        // The first load is sent here, before the refresh listener is attached, so opening the
        // screen fills the list without a pull.
        requestBindList();

        bindSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the spinner on until the list reply, or a JSON error in requestBindList,
                // turns it off.
                bindSwipeRefreshLayout.setRefreshing(true);
                requestBindList();
            }
        });

        bindDevicesAdapter.setOnDeviceClickListener(new BindDevicesAdapter.OnDeviceClickListener() {
            @Override
            public void onUnBind(final String bleDeviceMac,final  int position) {
                // The row position is ignored because a successful unbind reloads the whole list.
                startUnBind(bleDeviceMac);
            }

        });

    }


    /**
     * 解绑设备
     */
    private void startUnBind(final String macAddress) {
        // A null or empty MAC returns before any dialog is shown, so nothing is sent.
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }

        // Only the right button sends the unbind request; the left button and dismissing the
        // dialog do nothing.
        DialogHelper.showDialog(getActivity(), getString(R.string.txt_unbindble), new DialogHelper.DialogMyListener() {
            @Override
            public void leftBottomViewClick(Dialog dialog, View view) {

            }

            @Override
            public void rightBottomViewClick(Dialog dialog, View view) {

                try {
                    // The stored "sp_key_ble_auth" flag is set to false before sending, whatever
                    // the server later replies.
                    SPUtils.getInstance().put("sp_key_ble_auth", false);
                    JSONObject jsonObject = new JSONObject();
                    JSONObject dataJsonObject = new JSONObject();
                    jsonObject.put("command", Constant_xx.SOCKET_UNBIND_DEVICE);
                    dataJsonObject.put("token", SPUtils.getInstance().getString("sp_key_user_token"));
                    dataJsonObject.put("macAddr", macAddress);
                    jsonObject.put("data", dataJsonObject);
                    // The current time in milliseconds, as a decimal string, is used as txnNo in
                    // both the JSON body and the packet.
                    String txnNo = System.currentTimeMillis() + "";
                    jsonObject.put("txnNo", txnNo);
                    String requestValues = jsonObject.toString();
                    // Loading is shown before sending and hidden only when the
                    // SOCKET_UNBIND_DEVICE event arrives in onEventBusMsg.
                    showLoading();
                    PkgDataBean pkgDataBean = new PkgDataBean();
                    pkgDataBean.setData(requestValues);
                    pkgDataBean.setTxnNo(txnNo);
                    // The command constant is set as both cmd and msgType, and onEventBusMsg
                    // switches on that same value to recognise the reply.
                    pkgDataBean.setCmd(Constant_xx.SOCKET_UNBIND_DEVICE);
                    pkgDataBean.setMsgType(Constant_xx.SOCKET_UNBIND_DEVICE);
                    NettyClient.getInstance().sendDatas(pkgDataBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // No request went out, so no reply will arrive to hide the loading indicator.
                    hideLoading();
                }


            }

            @Override
            public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

            }
        });


    }


    /**
     * 请求绑定列表
     */
    private void requestBindList() {

        //未登录状态
        if (!isLogin()) {
            // When not logged in, a message is shown, the login screen is opened and no request is
            // sent.
            showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }

        try {
            SPUtils.getInstance().put("sp_key_ble_auth", false);
            JSONObject jsonObject = new JSONObject();
            JSONObject dataJsonObject = new JSONObject();
            jsonObject.put("command", Constant_xx.SOCKET_BIND_LIST);

            // The list query carries only the user token; the server works out the devices from
            // it.
            dataJsonObject.put("token", SPUtils.getInstance().getString("sp_key_user_token"));
            jsonObject.put("data", dataJsonObject);
            String txnNo = System.currentTimeMillis() + "";
            jsonObject.put("txnNo", txnNo);
            String requestValues = jsonObject.toString();
            showLoading();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setData(requestValues);
            pkgDataBean.setTxnNo(txnNo);
            pkgDataBean.setCmd(Constant_xx.SOCKET_BIND_LIST);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_BIND_LIST);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
            // This method may have been started by a pull, so the spinner is stopped here as well,
            // since no reply will come to stop it.
            bindSwipeRefreshLayout.setRefreshing(false);
            hideLoading();
        }

    }

    @Override
    protected boolean useEventBus() {
        // Opting in to EventBus is required because the replies to both requests reach this screen
        // only through onEventBusMsg.
        return true;
    }

    /**
     * Runs on the main thread, so the handler can update views and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) throws JSONException {
        if (event == null) return;

        // Codes other than the two request commands fall through the switch and are ignored.
        switch (event.getMsgCode()) {

            case Constant_xx.SOCKET_UNBIND_DEVICE://解绑设备
                Log.d(TAG, "receive event  128");
                hideLoading();

                // The reply body is parsed as JSON; a body that is not a JSON object, or one with
                // no "status", makes this method throw JSONException.
                JSONObject unbindReply = new JSONObject(event.getMsg());
                // A status of 1 reloads the list so the unbound device disappears; any other
                // status shows the server's "message" text.
                if (unbindReply.getInt("status") == 1) {
                    requestBindList();
                } else {
                    showDefaultMsg(unbindReply.getString("message"));
                }
                break;


            case Constant_xx.SOCKET_BIND_LIST://绑定信息查询
                Log.d(TAG, "receive event  128");
                hideLoading();
                // The spinner is stopped for every list reply, whether the request came from a
                // pull, the first load or a finished unbind.
                bindSwipeRefreshLayout.setRefreshing(false);

                JSONObject bindListReply = new JSONObject(event.getMsg());
                if (bindListReply.getInt("status") == 1) {

                    Gson gson = new Gson();
                    // Gson parses the same body a second time into the list bean; the JSONObject
                    // above is used only to read status and message.
                    BindDeviceListBean bindDeviceListBean = gson.fromJson(event.getMsg(), BindDeviceListBean.class);

                    // Clearing first makes the reply replace the whole list instead of adding to
                    // the old rows.
                    bindDevicesAdapter.clear();
                    bindDevicesAdapter.addDeviceList(bindDeviceListBean.getData());
                    bindDevicesAdapter.notifyDataSetChanged();

                } else {
                    showDefaultMsg(bindListReply.getString("message"));
                }
                break;
        }

    }

}
