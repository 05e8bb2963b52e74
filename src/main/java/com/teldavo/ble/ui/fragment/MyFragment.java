/*
 * Runs the account tab: it shows the stored user name or a sign-in prompt, and opens the profile,
 * device-unbinding, line-selection, about and web notice screens. Whenever the fragment resumes,
 * becomes visible or receives event code 2, RefreshStatus reads the saved name from SPUtils and
 * passes it with isLogin() to initLoginState, which redraws the header. Logging out takes two
 * steps. The confirm dialog sends a SOCKET_LOGOUT packet through NettyClient, then removes the
 * token and resets the header. The SOCKET_LOGOUT reply event then clears the rest of the stored
 * credentials, stops Bluetooth activity and opens LoginActivity.
 */
package com.teldavo.ble.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.socket.PkgDataBean;
import com.teldavo.ble.ui.activity.AboutActivity;
import com.teldavo.ble.ui.activity.AddInfoActivity;
import com.teldavo.ble.ui.activity.CommonWebActivity;
import com.teldavo.ble.ui.activity.LoginActivity;
import com.teldavo.ble.ui.activity.SelectLineActivity;
import com.teldavo.ble.ui.activity.UnBindDeviceActivity;
import com.teldavo.ble.ui.base.BaseLazyFragment;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends BaseLazyFragment {

    private static final String TAG = MyFragment.class.getName();
    private LinearLayout llyMyInfo, llyUnbindDevice, llyMyBattery, llyMyBms, llyMyAbout, llyMyOutLogin;
    private ImageView ivMyLogin;
    private TextView tvMyLogin, tvMyBattery, tvMyBms;
    /**
     * Row that opens SelectLineActivity; like the info and unbind rows, it sends users who are not
     * logged in to LoginActivity instead.
     */
    private LinearLayout lly_my_line;
    @Override
    protected boolean useEventBus() {
        // Tells the base fragment to subscribe this instance, so onEventBusMsg receives
        // EventBusMsg posts.
        return true;
    }

    /**
     * 事件回调：处理退出登录结果以及刷新登录状态
     *
     * @param eventBusMsg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) throws JSONException {
        if (eventBusMsg == null) {
            return;
        }
        // Events with any other code are ignored.
        switch (eventBusMsg.getMsgCode()) {
            case Constant_xx.SOCKET_LOGOUT:
                Log.d(TAG, "receive event  104");
                hideLoading();
                // The payload's text must be a JSON object with an int "status"; if parsing fails,
                // the JSONException leaves this method before any cleanup runs.
                JSONObject jsonObject = new JSONObject(eventBusMsg.getMsg().toString());
                // Any status other than 1 only shows the server's "message" text. The cleanup
                // below still runs for every status, so with {"status":0,"message":"x"} the user
                // sees "x" and is still logged out.
                if (jsonObject.getInt("status") != 1) {
                    showDefaultMsg(jsonObject.getString("message"));
                }
                // Clears token, name and phone and resets the Bluetooth permission flag, so
                // isLogin() and ParamsFragment's cached authorisation no longer report the old
                // session.
                SPUtils.getInstance().put("sp_key_user_token", "");
                SPUtils.getInstance().put("sp_key_user_name", "");
                SPUtils.getInstance().put("sp_key_user_phone", "");
                SPUtils.getInstance().put("sp_key_ble_auth", false);
                //停止扫描，并且断开连接
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().disconnectAllDevice();
                //刷新界面
                initLoginState(false, "");
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);

                break;

            // Other screens can post code 2 to make this header re-read the stored login state.
            case 2:
                RefreshStatus();
                break;
        }
    }

    @Override
    protected void lazyLoad() {
        // QueueTag is a static field on BluetoothUtil, so whichever fragment set it last is
        // treated as the current page; it is set again on each visibility change because tabs
        // overwrite it.
        BluetoothUtil.QueueTag = TAG;//显示当前页面tag
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        //fragment对用户可见

        if (isVisible) {
            BluetoothUtil.QueueTag = TAG;//显示当前页面tag
            // Re-reads the login state each time the tab is shown, because login or logout may
            // have happened on another screen.
            RefreshStatus();
        }

    }


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_my;
    }

    @Override
    protected void initView(View view) {

        llyMyInfo = view.findViewById(R.id.lly_my_info);
        llyUnbindDevice = view.findViewById(R.id.lly_unbind_device);
        llyMyBattery = view.findViewById(R.id.lly_my_battery);
        llyMyBms = view.findViewById(R.id.lly_my_bms);
        llyMyAbout = view.findViewById(R.id.lly_my_about);
        llyMyOutLogin = view.findViewById(R.id.lly_my_out_login);

        ivMyLogin = view.findViewById(R.id.iv_my_login);

        tvMyLogin = view.findViewById(R.id.tv_my_login);
        tvMyBattery = view.findViewById(R.id.tv_my_battery);
        tvMyBms = view.findViewById(R.id.tv_my_bms);
        lly_my_line= view.findViewById(R.id.lly_my_line);
    }

    @Override
    protected void initViewPager(View view) {

    }
    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on return from LoginActivity or AddInfoActivity, where the stored name may
        // have changed.
        RefreshStatus();
    }
    /**
     * Picks the header text: the stored user name if it is non-empty, otherwise an empty string.
     * The phone key is read only when reading the name throws. The result is passed with
     * isLogin(), so a logged-in user with no stored name gets a blank header.
     */
    private void  RefreshStatus(){
        String userName = "";
        try {
            String spUserName = SPUtils.getInstance().getString("sp_key_user_name");
            if (!TextUtils.isEmpty(spUserName)) {
                userName = SPUtils.getInstance().getString("sp_key_user_name");
            }
        } catch (Exception e) {
            try {
                String spUserPhone = SPUtils.getInstance().getString("sp_key_user_phone");
                if (!TextUtils.isEmpty(spUserPhone) ) {
                    userName = SPUtils.getInstance().getString("sp_key_user_phone");
                }
            } catch (Exception e1) {

            }
        }

        initLoginState(isLogin(), userName);
    }

    @Override
    protected void initData() {

        llyMyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Not logged in: opens LoginActivity and returns before the profile screen can be
                // reached.
                if (!isLogin()) {

                    // 未登录，跳转到登录界面
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);

                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), AddInfoActivity.class);
                startActivity(intent);
            }
        });
        llyMyAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
        llyMyBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setClass(getActivity(), CommonWebActivity.class);
                // Passes the row's label as the web page title only when the label has text;
                // otherwise CommonWebActivity receives no title extra.
                if (!TextUtils.isEmpty(tvMyBattery.getText().toString()))
                    intent.putExtra(CommonWebActivity.WEB_TITLE, tvMyBattery.getText().toString());
                // The URL is fixed; only the title comes from the layout.
                intent.putExtra(CommonWebActivity.WEB_URL, "http://www.vendor.example/home-lifponotify-index-catId-54.html");
                startActivity(intent);
            }
        });
        llyMyBms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setClass(getActivity(), CommonWebActivity.class);
                // Same pattern as the battery row: the label becomes the title only when it is
                // non-empty.
                if (!TextUtils.isEmpty(tvMyBms.getText().toString()))
                    intent.putExtra(CommonWebActivity.WEB_TITLE, tvMyBms.getText().toString());
                intent.putExtra(CommonWebActivity.WEB_URL, "http://www.vendor.example/home-bmsnotify-index-catId-55.html");
                startActivity(intent);
            }
        });


        tvMyLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the name does nothing once the user is logged in; it only serves as a
                // sign-in link.
                if (!isLogin()) {

                    // 未登录，跳转到登录界面
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        llyMyOutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isLogin()) {

                    // 未登录，跳转到登录界面
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);

                } else {
                    // Logged in: asks for confirmation. Only the right button acts; the left
                    // button and dismissal leave the session unchanged.
                    DialogHelper.showDialog(getActivity(), getString(R.string.txt_IsSignout), new DialogHelper.DialogMyListener() {
                        @Override
                        public void leftBottomViewClick(Dialog dialog, View v) {

                        }

                        @Override
                        public void rightBottomViewClick(Dialog dialog, View v) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // 1.1 拼接json
                                final JSONObject dataJsonObject = new JSONObject();
                                // The request body has the form
                                // {"command":SOCKET_LOGOUT,"data":{"token":...},"txnNo":...},
                                // using the token still stored at this point.
                                jsonObject.put("command", Constant_xx.SOCKET_LOGOUT);
                                dataJsonObject.put("token", SPUtils.getInstance().getString("sp_key_user_token"));
                                jsonObject.put("data", dataJsonObject);
                                // The current time in milliseconds is the transaction number, and
                                // the same string is set on both the JSON body and the packet
                                // bean.
                                String txnNo = System.currentTimeMillis() + "";
                                jsonObject.put("txnNo", "" + txnNo);

                                final String requestValues = jsonObject.toString();

                                PkgDataBean pkgDataBean = new PkgDataBean();
                                pkgDataBean.setData(requestValues);
                                pkgDataBean.setTxnNo(txnNo);
                                pkgDataBean.setCmd(Constant_xx.SOCKET_LOGOUT);
                                pkgDataBean.setMsgType(Constant_xx.SOCKET_LOGOUT);

                                NettyClient.getInstance().sendDatas(pkgDataBean);
                                // Only the token is removed here, which is enough to make the UI
                                // show the logged-out state at once. Name, phone and permission
                                // flag are cleared when the SOCKET_LOGOUT reply event arrives.
                                SPUtils.getInstance().remove("sp_key_user_token");

                                initLoginState(false, "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A JSON build failure skips sending, so the user stays logged in.
                                hideLoading();
                            }


                        }

                        @Override
                        public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

                        }
                    });
                }

            }
        });

        llyUnbindDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isLogin()) {
                    // 未登录，跳转到登录界面
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), UnBindDeviceActivity.class);
                startActivity(intent);
            }
        });
        lly_my_line.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!isLogin()) {
                    // 未登录，跳转到登录界面
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), SelectLineActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * 登录状态和未登录下的显示变化
     */
    private void initLoginState(boolean isLogin, String userName) {
        // Uses getActivity() for resources, so it must only be called while the fragment is
        // attached. When logged out, the header shows the sign-up prompt string.
        tvMyLogin.setText(isLogin ? userName : getActivity().getResources().getString(R.string.txt_my_to_regist));

        if (isLogin) {
            // The info and logout rows are shown only when logged in; the unbind and line rows
            // stay visible and check login when tapped.
            llyMyInfo.setVisibility(View.VISIBLE);
            llyMyOutLogin.setVisibility(View.VISIBLE);
            tvMyLogin.setTextColor(getActivity().getResources().getColor(R.color.black));
            ivMyLogin.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_head_portrait_login));
        } else {
            llyMyInfo.setVisibility(View.GONE);
            llyMyOutLogin.setVisibility(View.GONE);
            tvMyLogin.setTextColor(getActivity().getResources().getColor(R.color.text_blue_1));
            ivMyLogin.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_head_portrait_out));
        }

    }
}
