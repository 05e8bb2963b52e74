/*
 * Collects a phone number and email, sends them to the server over the socket, and waits for the
 * reply on the event bus. initData fills both fields from stored preferences and hooks the button.
 * A tap checks that neither field is empty, stores the email at once, builds a JSON request with
 * the command, the two values, the stored token and a millisecond transaction number, and sends it
 * through NettyClient with a loading indicator showing. onEventBusMsg handles the reply on the
 * main thread. Status 1 stores both values and moves on to MainV2Activity; any other status shows
 * the server's message.
 */
package com.teldavo.ble.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.XXEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AddInfoActivity extends BaseActivity {

    private static final String TAG = AddInfoActivity.class.getName();
    private TextView tvTopTitle, tvTopTitleR;
    private ImageView ivTopBack;
    private FrameLayout flTopBack;
    private RelativeLayout llyTopTitleBg;
    private Button btnAddInfo;
    private XXEditText edtAddPhone, edtAddEmail;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_add_info;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_add_info), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(v -> {
            finishActivity();
        });
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

        edtAddPhone = findViewById(R.id.edt_add_phone);
        edtAddEmail = findViewById(R.id.edt_add_email);
        btnAddInfo = findViewById(R.id.btn_add_info);
        // The email field gets an email keyboard; the phone field keeps its layout input type.
        edtAddEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    }

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;

        // TextUtils.isEmpty also covers null, so a missing stored value becomes an empty field.
        edtAddEmail.setEditTextInput(TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_email")) ?
                "" : SPUtils.getInstance().getString("sp_key_user_email"));

        edtAddPhone.setEditTextInput(!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_phone")) ?
                SPUtils.getInstance().getString("sp_key_user_phone") : "");

        btnAddInfo.setOnClickListener(v -> {
            // Phone is checked first, and only the first failing field's message is shown.
            if (TextUtils.isEmpty(edtAddPhone.getEditTextText())) {
                showDefaultMsg(getActivity().getString(R.string.txt_input_error));
                return;
            } else if (TextUtils.isEmpty(edtAddEmail.getEditTextText())) {
                showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                return;
            } else {
                // The email is stored before the request is sent, whatever the reply; the phone is
                // stored only on success.
                SPUtils.getInstance().put("sp_key_user_email", edtAddEmail.getEditTextText());
            }

            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();

                jsonObject.put("command", Constant_xx.SOCKET_UPDATE_BASEINFO);
                dataJsonObject.put("email", edtAddEmail.getEditTextText());
                dataJsonObject.put("phone", edtAddPhone.getEditTextText());
                dataJsonObject.put("token", SPUtils.getInstance().getString("sp_key_user_token"));
                jsonObject.put("data", dataJsonObject);

                // The current time in milliseconds serves as the key, so two sends in the same
                // millisecond share a key and the later one replaces the earlier in the request
                // table.
                String txNo = System.currentTimeMillis() + "";
                jsonObject.put("txnNo", txNo);

                String jsonValues = jsonObject.toString();

                // Shown only after the JSON is built; the catch below hides it again if building
                // fails.
                showLoading();

                PkgDataBean pkgDataBean = new PkgDataBean();
                // Command and message type are set to the same update code.
                pkgDataBean.setCmd(Constant_xx.SOCKET_UPDATE_BASEINFO);
                pkgDataBean.setMsgType(Constant_xx.SOCKET_UPDATE_BASEINFO);
                pkgDataBean.setData(jsonValues);
                pkgDataBean.setTxnNo(txNo);
                // Returns at once; if the link is down the packet is written later, on a reconnect
                // thread.
                NettyClient.getInstance().sendDatas(pkgDataBean);

            } catch (JSONException e) {
                e.printStackTrace();
                hideLoading();
            }
        });
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    // 在主(UI)线程中处理事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) throws JSONException {
        if (event == null) return;

        // Events with other codes are ignored and leave any loading indicator in place.
        if (event.getMsgCode() == Constant_xx.SOCKET_UPDATE_BASEINFO) {
            hideLoading();
            try {
                // The reply must be JSON with a data object holding status, plus a message; a
                // missing field throws, the catch logs it, and the screen stays as it is with
                // loading already hidden.
                JSONObject replyJsonObject = new JSONObject(event.getMsg());
                JSONObject jsonData = replyJsonObject.getJSONObject("data");
                if (jsonData.getInt("status") == 1) {
                    // Stores the field values as they are when the reply arrives, not as they were
                    // when sent.
                    SPUtils.getInstance().put("sp_key_user_email", edtAddEmail.getEditTextText());
                    SPUtils.getInstance().put("sp_key_user_phone", edtAddPhone.getEditTextText());
                    startActivity(new Intent(getActivity(), MainV2Activity.class));
                    // The main screen is started before this one closes.
                    finishActivity();
                } else {
                    showDefaultMsg(replyJsonObject.getString("message"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
