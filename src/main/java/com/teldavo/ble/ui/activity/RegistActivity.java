/*
 * Registration screen that checks an account and a password typed twice, then sends a registration
 * request through NettyClient and waits for the reply, which arrives as an EventBus message.
 * initView binds the views and uses isChinaSimCard to choose a phone or email hint and keyboard.
 * initData fills in the account saved by the last attempt and wires the buttons. The send handler
 * shows a loading indicator, and onEventBusMsg hides it when the SOCKET_REG reply comes back, then
 * opens LoginActivity on success or shows the server's message.
 */
package com.teldavo.ble.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class RegistActivity extends BaseActivity {

    private static final String TAG = RegistActivity.class.getName();

    private FrameLayout flTopBack;

    private ImageView ivTopBack;

    private TextView tvTopTitle, tvTopTitleR;

    private RelativeLayout llyTopTitleBg;

    private XXEditText edtInputEmail, edtInputPwd, edtInputPwdAgain;

    private LinearLayout llyRegistGoLogin;

    private Button btnRegistGo;


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_regist;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Runs on the main thread for every EventBus message, but only a message whose code equals
     * SOCKET_REG is handled as the registration reply. A body that is not JSON or has no "status"
     * key throws a JSONException, which is caught and only logged, after the indicator is already
     * hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) throws JSONException {
        if (msg == null) return;
        if (msg.getMsgCode() == Constant_xx.SOCKET_REG) {
            // Called before parsing so the indicator from showLoading is removed on success, on
            // failure and on an unreadable reply.
            hideLoading();
            try {
                JSONObject responseJson = new JSONObject(msg.getMsg());
                // A status of 1 means success; any other value shows the server's "message" text.
                // If that key is missing, getString throws and the exception goes to the catch
                // below.
                if (responseJson.getInt("status") == 1) {
                    // 注册成功 调转到登录页面
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same path as the go-to-login link in initData: it opens
                            // LoginActivity, then calls finishActivity.
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            finishActivity();
                        }
                    });
                } else {
                    showDefaultMsg(responseJson.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_login_go_regist), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        llyRegistGoLogin = findViewById(R.id.lly_regist_go_login);
        btnRegistGo = findViewById(R.id.btn_regist_go);
        edtInputEmail = findViewById(R.id.edt_input_email);
        edtInputPwd = findViewById(R.id.edt_input_pwd);
        edtInputPwdAgain = findViewById(R.id.edt_input_pwd_again);
        // The same isChinaSimCard check runs again for the error text and for the "language"
        // field. True gives a phone keyboard, the phone error and "zh-CN"; false gives an email
        // keyboard, the email error and "en-US".
        if (isChinaSimCard()) {
            edtInputEmail.setEditTextHint(getString(R.string.txt_info_phone));
            edtInputEmail.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            edtInputEmail.setEditTextHint(getString(R.string.txt_info_email));
            edtInputEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    protected void initData() {
        // TextUtils.isEmpty treats null and "" alike, so an empty stored account fills the field
        // with "".
        edtInputEmail.setEditTextInput(TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_email")) ? "" : SPUtils.getInstance().getString("sp_key_user_email"));
        llyRegistGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                finishActivity();
            }
        });
        btnRegistGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: empty account, empty
                // password, then the two password fields not matching. A request is sent only when
                // all three pass, and the account is checked only for emptiness, not for format.
                if (TextUtils.isEmpty(edtInputEmail.getEditTextText())) {
                    if (isChinaSimCard()) {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error));
                    } else {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    }
                } else if (TextUtils.isEmpty(edtInputPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                } else if (!edtInputPwd.getEditTextText().equals(edtInputPwdAgain.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd2));
                } else {
                    // 发送注册请求;
                    SPUtils.getInstance().put("sp_key_user_email", edtInputEmail.getEditTextText());
                    try {
                        JSONObject registJson = new JSONObject();
                        JSONObject dataJson = new JSONObject();
                        // SOCKET_REG goes into the JSON body as "command" and also into the
                        // package's cmd and msgType fields.
                        registJson.put("command", Constant_xx.SOCKET_REG);
                        dataJson.put("email", edtInputEmail.getEditTextText());
                        if (isChinaSimCard()) {
                            dataJson.put("language", "zh-CN");
                        } else {
                            dataJson.put("language", "en-US");
                        }
                        // Read from the repeat field; after the equality check both fields hold
                        // the same text.
                        dataJson.put("password", edtInputPwdAgain.getEditTextText());
                        registJson.put("data", dataJson);
                        // The transaction number is the current time in milliseconds as a decimal
                        // string, for example 123456 becomes "123456". It is written both into the
                        // JSON as "txnNo" and into the package.
                        long currentTime = System.currentTimeMillis();
                        String msgTxnNo = currentTime + "";
                        registJson.put("txnNo", msgTxnNo);
                        String requestValues = registJson.toString();
                        // 请求注册
                        showLoading();
                        PkgDataBean pkgDataBean = new PkgDataBean();
                        pkgDataBean.setCmd(Constant_xx.SOCKET_REG);
                        pkgDataBean.setMsgType(Constant_xx.SOCKET_REG);
                        pkgDataBean.setData(requestValues);
                        pkgDataBean.setTxnNo(msgTxnNo);
                        NettyClient.getInstance().sendDatas(pkgDataBean);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON build failure means nothing was sent, so no reply will come to
                        // hide the indicator; it is hidden here instead.
                        hideLoading();
                    }
                }

            }
        });

    }


}
