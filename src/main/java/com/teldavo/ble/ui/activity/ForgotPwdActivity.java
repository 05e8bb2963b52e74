/*
 * Resets a password in two server round trips over the socket client. The send-code link posts a
 * SOCKET_MAIL_CHECK request with the account, and the confirm button validates the form and then
 * posts SOCKET_RESET_PASSWD with the account, code and new password. Neither result returns to the
 * click handler: both arrive as EventBus messages in onEventBusMsg. That handler hides the loading
 * view and either starts a two-minute resend countdown after a code was sent or opens the login
 * screen after a reset. The account field takes a phone number or an email, depending on
 * isChinaSimCard.
 */
package com.teldavo.ble.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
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

public class ForgotPwdActivity extends BaseActivity {

    private static final String TAG = ForgotPwdActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    private XXEditText edtInputEmailForgot;
    private XXEditText edtInputCodeForgot;
    private TextView tvForgotSendcode;
    private XXEditText edtInputNewPwd;
    private XXEditText edtInputNewAgainPwd;
    private Button btnForgotOk;
    /**
     * The one live countdown; startCountdown cancels it before replacing it, so two timers never
     * write to the send-code text at once.
     */
    public MyCount mCount;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_forgot;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_forgot_pwd), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

        edtInputEmailForgot = findViewById(R.id.edt_input_email_forgot);
        edtInputCodeForgot = findViewById(R.id.edt_input_code_forgot);
        tvForgotSendcode = findViewById(R.id.tv_forgot_sendcode);
        edtInputNewPwd = findViewById(R.id.edt_input_new_pwd);
        edtInputNewAgainPwd = findViewById(R.id.edt_input_new_again_pwd);
        btnForgotOk = findViewById(R.id.btn_forgot_ok);

        // The text class plus the password variation masks what is typed in both password fields.
        edtInputNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        edtInputNewAgainPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // Decides whether the account field expects a phone number or an email; either way its
        // text is later sent under the "email" key.
        if(isChinaSimCard()){
            edtInputEmailForgot.setEditTextHint(getString(R.string.txt_info_phone));
            edtInputEmailForgot.setInputType(InputType.TYPE_CLASS_PHONE);
        }else{
            edtInputEmailForgot.setEditTextHint(getString(R.string.txt_info_email));
            edtInputEmailForgot.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    protected void initData() {
        // Prefills the account saved by the last reset attempt; TextUtils.isEmpty also treats a
        // missing (null) value as empty, so the field gets "" then.
        edtInputEmailForgot.setEditTextInput(TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_email")) ? "" : SPUtils.getInstance().getString("sp_key_user_email"));
        tvForgotSendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a China SIM an empty field returns without a message; only the email case
                // shows an error.
                if (TextUtils.isEmpty(edtInputEmailForgot.getEditTextText())) {
                    if(!isChinaSimCard()){
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    }
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject dataJsonObject = new JSONObject();
                    jsonObject.put("command", Constant_xx.SOCKET_MAIL_CHECK);
                    dataJsonObject.put("email", edtInputEmailForgot.getEditTextText());
                    dataJsonObject.put("type", 3);
                    jsonObject.put("data", dataJsonObject);
                    // The current time in milliseconds, as text, is used as the transaction number
                    // in both the JSON body and the packet fields.
                    final String txnNo = "" + System.currentTimeMillis();
                    jsonObject.put("txnNo", txnNo);
                    String requestValues = jsonObject.toString();
                    // Loading is hidden again when the SOCKET_MAIL_CHECK reply reaches
                    // onEventBusMsg, or in the catch below.
                    showLoading();
                    PkgDataBean bean = new PkgDataBean();
                    bean.setCmd(Constant_xx.SOCKET_MAIL_CHECK);
                    bean.setMsgType(Constant_xx.SOCKET_MAIL_CHECK);
                    bean.setData(requestValues);
                    bean.setTxnNo(txnNo);
                    NettyClient.getInstance().sendDatas(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });

        btnForgotOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: account, code, password,
                // repeated password, then equality; the empty-account message is the email one
                // even when the field holds a phone number.
                if (TextUtils.isEmpty(edtInputEmailForgot.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    return;
                }

                if (TextUtils.isEmpty(edtInputCodeForgot.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_code));
                    return;
                }

                if (TextUtils.isEmpty(edtInputNewPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                    return;
                }

                if (TextUtils.isEmpty(edtInputNewAgainPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                    return;
                }

                // Exact, case-sensitive comparison; past it both fields hold the same text, so
                // sending the repeat field as newPwd sends the chosen password.
                if (!edtInputNewPwd.getEditTextText().equals(edtInputNewAgainPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd2));
                    return;
                }

                // The account is saved before the request goes out, so it is kept for prefilling
                // even if the reset fails.
                SPUtils.getInstance().put("sp_key_user_email", edtInputEmailForgot.getEditTextText());

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject dataJsonObject = new JSONObject();
                    jsonObject.put("command", Constant_xx.SOCKET_RESET_PASSWD);
                    dataJsonObject.put("email", edtInputEmailForgot.getEditTextText());
                    dataJsonObject.put("code", edtInputCodeForgot.getEditTextText());
                    dataJsonObject.put("newPwd", edtInputNewAgainPwd.getEditTextText());
                    jsonObject.put("data", dataJsonObject);
                    final String txnNo = "" + System.currentTimeMillis();
                    jsonObject.put("txnNo", txnNo);
                    String requestValues = jsonObject.toString();
                    showLoading();
                    PkgDataBean bean = new PkgDataBean();
                    bean.setCmd(Constant_xx.SOCKET_RESET_PASSWD);
                    bean.setMsgType(Constant_xx.SOCKET_RESET_PASSWD);
                    bean.setData(requestValues);
                    bean.setTxnNo(txnNo);
                    NettyClient.getInstance().sendDatas(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });
    }

    public void startCountdown(){
        if (mCount != null) {
            mCount.cancel();
        }
        // 120000 ms with a 1000 ms tick gives about two minutes of once-a-second updates.
        mCount = new MyCount(120000, 1000);
        mCount.start();
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Runs on the main thread, so it may update views; replies are told apart by message code, a
     * data.status of 1 counts as success, and any other status shows the server's message field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) throws JSONException {
        if (event == null) {
            return;
        }

        switch (event.getMsgCode()) {
            // 发送验证码的结果
            case Constant_xx.SOCKET_MAIL_CHECK:
                hideLoading();
                // Declared in the first case but in scope for the whole switch; the second case
                // assigns it before use, so wrapping this case in its own block would break the
                // second one.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(event.getMsg());
                    if (1 == jsonObject.getJSONObject("data").getInt("status")) {
                        // The resend lock starts only after the server accepts the request; on any
                        // other status the link stays clickable so the user can retry at once.
                        startCountdown();
                    } else {
                        showDefaultMsg(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // 重置密码的结果
            case Constant_xx.SOCKET_RESET_PASSWD:
                hideLoading();
                try {
                    jsonObject = new JSONObject(event.getMsg());
                    if (1 == jsonObject.getJSONObject("data").getInt("status")) {
                        // A successful reset opens the login screen and closes this one, so the
                        // back button does not return to the form.
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        finishActivity();
                    } else {
                        showDefaultMsg(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows the seconds left on the send-code text and keeps it unclickable until the time runs
     * out.
     */
    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Once the time is up the text changes to a resend label and taps work again.
            tvForgotSendcode.setText("重新发送");
            tvForgotSendcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, e.g. 45500 ms left shows 45s;
            // setClickable(false) runs on every tick, so the link stays disabled for the whole
            // countdown.
            tvForgotSendcode.setText((millisUntilFinished / 1000) + "s" + "\t" + "后重新获取");
            tvForgotSendcode.setClickable(false);
        }
    }
}
