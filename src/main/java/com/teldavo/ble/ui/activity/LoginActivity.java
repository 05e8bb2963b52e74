/*
 * Login screen that sends the entered account and password to the server over the shared
 * NettyClient socket and waits for the reply on EventBus. initView binds the views. It picks phone
 * or email entry for the account field from isChinaSimCard(). initData pre-fills the account field
 * from SPUtils and wires the buttons. The login button checks the fields, saves the account, shows
 * a loading state and sends a SOCKET_LOGIN packet. onEventBusMsg then handles the matching
 * SOCKET_LOGIN event. It hides the loading state, saves the session fields on status 1 and opens
 * the BLE scan screen.
 */
package com.teldavo.ble.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.socket.PkgDataBean;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.XXEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private final static String TAG = LoginActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private TextView tvLoginRegist, tvLoginForgot;
    /**
     * The account field holds either a phone number or an email, depending on the SIM check in
     * initView; the JSON request still sends its text under the "email" key.
     */
    private XXEditText edtInputLogin, edtInputPwd;
    private Button btnLoginGo;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_login;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(
                getResources().getString(R.string.txt_login_login),
                "",
                flTopBack,
                tvTopTitle, tvTopTitleR);
        // The back area closes this screen through the base class's finishActivity().
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        tvLoginRegist = findViewById(R.id.tv_login_regisg);
        tvLoginForgot = findViewById(R.id.tv_login_forgot);
        edtInputLogin = findViewById(R.id.edt_input_login);
        edtInputPwd = findViewById(R.id.edt_input_pwd);
        btnLoginGo = findViewById(R.id.btn_login_go);
        // This is only a first setting; the SIM branch below sets the final input type and hint in
        // both cases.
        edtInputLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edtInputPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button btnConnectDevice = findViewById(R.id.btn_connect_device);
        // Goes straight to device scanning without logging in, and finishes this activity so Back
        // does not return to the login form.
        btnConnectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class));
                finish();
            }
        });
        // When isChinaSimCard() is true, the field switches to a phone keypad with the phone hint;
        // otherwise it keeps email-style text input with the email hint.
        if (isChinaSimCard()) {
            edtInputLogin.setEditTextHint(getString(R.string.txt_info_phone));
            edtInputLogin.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            edtInputLogin.setEditTextHint(getString(R.string.txt_info_email));
            edtInputLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    protected void initData() {
        // The stored account is written on each login attempt and replaced with the server's email
        // after a successful login, so the field shows the last account used.
        edtInputLogin.setEditTextInput(TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_email")) ? "" : SPUtils.getInstance().getString("sp_key_user_email"));
        tvLoginRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), RegistActivity.class));
            }
        });
        tvLoginForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ForgotPwdActivity.class));
            }
        });
        btnLoginGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: an empty account shows an error message that matches
                // the SIM mode, then an empty password shows its own message, and nothing is sent
                // in either case.
                if (TextUtils.isEmpty(edtInputLogin.getEditTextText())) {
                    if (isChinaSimCard()) {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error));
                    } else {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    }
                    return;
                }
                if (TextUtils.isEmpty(edtInputPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                    return;
                }
                // The account is saved before any reply arrives, so even a failed login pre-fills
                // it next time.
                SPUtils.getInstance().put("sp_key_user_email", edtInputLogin.getEditTextText());
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject dataJsonObject = new JSONObject();
                    jsonObject.put("command", Constant_xx.SOCKET_LOGIN);
                    dataJsonObject.put("email", edtInputLogin.getEditTextText());
                    dataJsonObject.put("password", edtInputPwd.getEditTextText());
                    jsonObject.put("data", dataJsonObject);
                    // The millisecond timestamp is the transaction number, placed both inside the
                    // JSON and on the packet, so both carry the same value, e.g. "1700000000000".
                    String txnNo = System.currentTimeMillis() + "";
                    jsonObject.put("txnNo", txnNo);
                    String requestValues = jsonObject.toString();
                    // The loading state stays up until onEventBusMsg gets a SOCKET_LOGIN event;
                    // only a JSON build failure hides it here.
                    showLoading();
                    PkgDataBean pkgDataBean = new PkgDataBean();
                    pkgDataBean.setData(requestValues);
                    pkgDataBean.setTxnNo(txnNo);
                    pkgDataBean.setMsgType(Constant_xx.SOCKET_LOGIN);
                    NettyClient.getInstance().sendDatas(pkgDataBean);

                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }

            }
        });
    }

    @Override
    protected boolean useEventBus() {
        // Returning true makes the base class register this activity, which is what lets
        // onEventBusMsg receive the login reply.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) throws JSONException {
        if (event == null) {
            return;
        }
        // Events with any other code are ignored, so this screen reacts only to login replies.
        if (event.getMsgCode() == Constant_xx.SOCKET_LOGIN) {
            Log.d(TAG, "receive event");
            hideLoading();
            // A reply that is not valid JSON, or that lacks "status", "message" or the "data"
            // fields read below, throws a JSONException out of this handler.
            JSONObject msg = new JSONObject(event.getMsg());
            if (msg.getInt("status") == 1) {
                // Token and username come from getString, which throws when the key is missing, so
                // the empty-string fallback only covers values that are present but empty.
                SPUtils.getInstance().put("sp_key_user_token", TextUtils.isEmpty(msg.getJSONObject("data").getString("token")) ? "" : msg.getJSONObject("data").getString("token"));
                SPUtils.getInstance().put("sp_key_user_name", TextUtils.isEmpty(msg.getJSONObject("data").getString("username")) ? "" : msg.getJSONObject("data").getString("username"));
                // Phone and email use isNull, so an explicit JSON null is stored as "" instead of
                // throwing.
                SPUtils.getInstance().put("sp_key_user_phone", msg.getJSONObject("data").isNull("phone") ? "" : msg.getJSONObject("data").getString("phone"));
                SPUtils.getInstance().put("sp_key_user_email", msg.getJSONObject("data").isNull("email") ? "" : msg.getJSONObject("data").getString("email"));
                // Any stored password is cleared once a token is held.
                SPUtils.getInstance().remove("sp_key_user_pwd");
                // The scan screen is opened without finishing this activity, and the server's
                // message is shown for both success and failure.
                startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class));
                showDefaultMsg(msg.getString("message"));
            } else {
                showDefaultMsg(msg.getString("message"));
            }
        }
    }
}
