/*
 * Shows and changes a battery management system's balancing settings over Bluetooth. On start it
 * reads the balance-condition words (address 26, two words), the function-config word (29) and the
 * full-charge voltage (2), and shows each value as its reply arrives. Read replies are routed by
 * address through a main-thread Handler, and a countdown of three replies hides the loading view
 * and uploads the shown values as JSON. Each write stages an address and value on one shared write
 * command, then runs a fixed chain: open factory mode, write, close factory mode, with the outcome
 * shown only after the close reply. The mode and switch writes change single bits of the last read
 * config word, so that word must be read first.
 */
package com.teldavo.ble.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.adapter.BottomSheetListAdapter;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.entity.BMSCloseFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSParamsCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.BottomSelectBean;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.HexConvert;
import com.teldavo.ble.view.MyBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 均衡设置页面
 * */
public class BalanceSettingsActivity extends BaseActivity {
    private static final String TAG = BalanceSettingsActivity.class.getName();
    // top
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    //
    private Switch switchOpenBalance;// 开启均衡
    private LinearLayout llyBalanceType;// 均衡类型
    private TextView tvBalanceType;// 均衡类型
    private TextView mTvEqualizingvoltage,mTvSetEqualizingvoltage;// 均衡电压
    private TextView mTvEqualizationaccuracy, mTvSetEqualizationaccuracy ;// 均衡精度
    private EditText mEdEqualizingvoltage, mEdEqualizationaccuracy ;// 均衡

    private String Equalizingset = "";
    private byte[] WriteLine = new byte[0];

    private BMSParamsCMDEntity paramSetEntity;
    private BMSParamsCMDEntity fullChargeEntity;// 0x02
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    private BMSParamsCMDEntity balanceConditionEntity;// 0x1A
    private BMSParamsCMDEntity balanceSetEntity;// 0x1D
    private boolean inputInRange;// 输入参数判断

    List<BottomSelectBean> listBalanceType = new ArrayList<>();
    private float FullVoltage;
    private boolean IsBalanceCharge;// 均衡充电
    private boolean IsBalanceSet;// 均衡开启
    private int functionConfig;// 配置参数
    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_balance_settings;
    }

    // 参数返回的消息为 30000 + 参数地址
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 30002:// 0x02
                    // Big-endian word from bytes 3 and 4 of the reply. For example, bytes 0x10
                    // 0x68 give 4096 + 104 = 4200, which is above 4000, so the voltage input later
                    // accepts 3500~4250.
                    FullVoltage = (fullChargeEntity.returnContent[3] << 8) + (fullChargeEntity.returnContent[4] & 0xff);
                    checkProcess();
                    break;
                case 30026:// 0x1A
                    byte[] balanceConditionContent = balanceConditionEntity.returnContent;
                    // One read of two words from address 26 returns both values: bytes 3-4 hold
                    // the balancing voltage (26) and bytes 5-6 hold the accuracy (27).
                    int Equalizingvoltage = ((balanceConditionContent[3] << 8) + (balanceConditionContent[4] & 0xff));
                    int Equalizationaccuracy = ((balanceConditionContent[5] << 8) + (balanceConditionContent[6] & 0xff));
                    mTvEqualizingvoltage.setText(Equalizingvoltage + "");
                    mTvEqualizationaccuracy.setText(Equalizationaccuracy + "");
                    checkProcess();
                    break;
                case 30029:// 0x1D
                    byte[] balanceSetContent = balanceSetEntity.returnContent;
                    // Bit 0x04 of this word is the balancing switch and bit 0x08 is the
                    // charge/static mode. The write paths below flip only one bit of this cached
                    // value and keep the result, so it must be read before any write.
                    functionConfig = ((balanceSetContent[3] << 8) + (balanceSetContent[4] & 0xff));
                    IsBalanceSet = ((functionConfig & 0x04) == 0x04);//是否开启均衡
                    switchOpenBalance.setChecked(IsBalanceSet);// 更新均衡开关显示
                    // 更新均衡类型显示
                    listBalanceType.clear();
                    IsBalanceCharge = ((functionConfig & 0x08) == 0x08);// 均衡模式
                    if (IsBalanceCharge) {// 充电中均衡
                        tvBalanceType.setText(getString(R.string.txt_Chargebalance));
                        // The list is rebuilt so that the checked item matches the mode just read.
                        // Index 0 is charge balancing and index 1 is static balancing.
                        listBalanceType.add(new BottomSelectBean( true, getString(R.string.txt_Chargebalance),0,""));
                        listBalanceType.add(new BottomSelectBean( false, getString(R.string.txt_Staticequilibrium),1,""));
                    } else {// 静置均衡
                        tvBalanceType.setText(getString(R.string.txt_Staticequilibrium));
                        listBalanceType.add(new BottomSelectBean( false, getString(R.string.txt_Chargebalance),0,""));
                        listBalanceType.add(new BottomSelectBean( true, getString(R.string.txt_Staticequilibrium),1,""));
                    }
                    checkProcess();
                    break;
                case 32000:// 工厂模式已打开，写入参数
                    // Sends whatever address and value the most recent user action staged on the
                    // shared paramSetEntity.
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                case 31000:// 参数已写入，关闭工厂模式
                    // The close reply, not the write reply, is what ends the chain and shows its
                    // result.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
            }
        }
    };

    private int paramProcess = 3;// 参数返回个数。默认设置返回的参数是三个

    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmdEntity;
            // The first term is masked to zero, so the address comes from the second byte alone.
            // For example, a reply starting 0x00 0x1A gives 26, which becomes message 30026.
            int cmdStart = ((cmdEntity.returnContent[0]<<8)&0xff)+(cmdEntity.returnContent[1]&0xff);
            Log.i(TAG, "params return :"+paramsCMDEntity.cmdStart+"   "+cmdStart+"  "+HexConvert.byte2HexStr(cmdEntity.returnContent,cmdEntity.returnContent.length));
            // The message code is 30000 plus the returned parameter address, which routes each
            // read reply to its case in timeHandler; replies for addresses without a case are
            // ignored. Each case counts its read once it is shown.
            timeHandler.sendEmptyMessage(30000+cmdStart);

        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // Counted too, so the counter still reaches zero when a read fails and the loading
            // view is hidden.
            checkProcess();
        }
    };
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Moves on to closing factory mode through the handler rather than sending the close
            // from here.
            timeHandler.sendEmptyMessage(31000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // Factory mode is open, so it is closed again.
            writeFailed = true;
            // The close is still sent after a failed write, and writeFailed makes its success
            // report a failure.
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    };

    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Reset at the start of each chain, so a failure from an earlier write does not mark
            // this one as failed.
            writeFailed = false;
            timeHandler.sendEmptyMessage(32000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // Factory mode did not open, so no write or close is sent for this attempt.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed close reports failure even if the write itself succeeded.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = (FrameLayout) findViewById(R.id.fl_top_back);
        ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) findViewById(R.id.tv_top_title_r);
        llyTopTitleBg = (RelativeLayout) findViewById(R.id.lly_top_title_bg);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });


        switchOpenBalance = (Switch) findViewById(R.id.switch_open_balance);
        llyBalanceType = (LinearLayout) findViewById(R.id.lly_balance_type);
        tvBalanceType = (TextView) findViewById(R.id.tv_balance_type);
        mTvEqualizingvoltage = (TextView) findViewById(R.id.tv_Equalizingvoltage);
        mEdEqualizingvoltage = (EditText) findViewById(R.id.ed_Equalizingvoltage);
        mTvSetEqualizingvoltage = (TextView) findViewById(R.id.tv_set_Equalizingvoltage);
        mTvEqualizationaccuracy = (TextView) findViewById(R.id.tv_Equalizationaccuracy);
        mEdEqualizationaccuracy = (EditText) findViewById(R.id.ed_Equalizationaccuracy);
        mTvSetEqualizationaccuracy = (TextView) findViewById(R.id.tv_set_Equalizationaccuracy);
        //
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        // paramSetEntity is switched to write mode once. Each action then only replaces its
        // address, count and value with setParams.
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);

    }

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        listBalanceType.add(new BottomSelectBean( true, getString(R.string.txt_Chargebalance),0,""));
        listBalanceType.add(new BottomSelectBean( false, getString(R.string.txt_Staticequilibrium),1,""));
        //
        switchOpenBalance.setChecked(false);

        // Returning true consumes the touch, so the switch cannot toggle while there is no
        // Bluetooth link. Returning false lets the switch handle the touch normally.
        switchOpenBalance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothUtil.getInstance().isBleConnected()) {
                    return false;
                } else {
                    showDefaultMsg(getResources().getString(R.string.txt_connect_no));
                    return true;
                }
            }
        });
        switchOpenBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {// 是否开启均衡 监听
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {//isPressed == true 是human操作，否则是setChecked等操作
                    return;
                }
                if (isChecked) {
                    // Sets bit 0x04 and leaves the other bits as last read or written. The address
                    // set here is only sent after factory mode opens.
                    paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig |= 0x04));
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                } else {
                    // Clears bit 0x04 and keeps the rest. For example, 0x0C becomes 0x08.
                    paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig &= 0xFFFFFFFB));
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });

        // A single loading view covers all three reads. checkProcess hides it once the third reply
        // or failure has been counted.
        showLoading();
        // Reads 0x1A, 0x1D and 0x02 are queued in this order. The handler does not depend on the
        // order, because each reply is routed by its own address.
        balanceConditionEntity = new BMSParamsCMDEntity(26, 2);// 0x1A
        balanceConditionEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(balanceConditionEntity);
        balanceSetEntity = new BMSParamsCMDEntity(29, 1);// 0x1D
        balanceSetEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(balanceSetEntity);
        fullChargeEntity = new BMSParamsCMDEntity(2, 1);// 0x02
        fullChargeEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(fullChargeEntity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending reply and chain messages, so none updates views or sends a command after
        // the screen is gone.
        if(timeHandler!=null){
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onClickBalance(View view) {
        switch (view.getId()) {
            case R.id.lly_balance_type:// 均衡类型
                // The dialog opens with the current label and the list built from the last read of
                // 0x1D.
                MyBottomSheetDialog dialog = new MyBottomSheetDialog(getActivity(), tvBalanceType.getText().toString(), listBalanceType);
                dialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                    @Override
                    public void onClickCheck(View v, int position, boolean isChecked) {
                        tvBalanceType.setText(listBalanceType.get(position).getItemName());
                        // The choice is decided by comparing the item's label with the
                        // charge-balance string. Charge balancing sets bit 0x08, and static
                        // balancing clears it with 0xFFFFFFF7, so for example 0x0C becomes 0x04.
                        if( listBalanceType.get(position).getItemName().equals(getString(R.string.txt_Chargebalance))){// 充电均衡
                            IsBalanceCharge = true;
                            paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig |= 0x08));
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        }else{// 静止均衡
                            IsBalanceCharge = false;
                            paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig &= 0xFFFFFFF7));
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.tv_set_Equalizationaccuracy:// 均衡精度 5~30
                // Empty input shows a prompt and sends nothing.
                if (mEdEqualizationaccuracy.getText().toString().trim().equals("")) {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                } else {
                    int lineNum = Integer.parseInt(mEdEqualizationaccuracy.getText().toString().trim());
                    // The accepted range here is 5 to 30, as the error message states.
                    inputInRange = BleCommand.IsInputProtect(lineNum, 30, 5);
                    if (inputInRange) {
                        showLoading();
                        paramSetEntity.setParams(27, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // The shown accuracy changes as soon as the write chain starts, before its
                        // result is known.
                        mTvEqualizationaccuracy.setText(mEdEqualizationaccuracy.getText().toString().trim());
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "5~30"));
                    }
                }
                break;
            case R.id.tv_set_Equalizingvoltage:// 均衡电压，范围取决于满充电压
                if (mEdEqualizingvoltage.getText().toString().trim().equals("")) {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                } else {
                    int lineNum = Integer.parseInt(mEdEqualizingvoltage.getText().toString().trim());
                    // The range depends on the full-charge voltage read from address 2. If that
                    // reply has not arrived, FullVoltage is still 0, so the lower range 3000~3700
                    // applies.
                    if(FullVoltage>4000) {
                        inputInRange = BleCommand.IsInputProtect(lineNum, 4250, 3500);
                    }else{
                        inputInRange = BleCommand.IsInputProtect(lineNum, 3700, 3000);
                    }
                    if (inputInRange) {
                        showLoading();
                        // Writes one word at address 26, the voltage half of the 0x1A pair;
                        // accuracy is written separately at 27.
                        paramSetEntity.setParams(26, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // As with accuracy, the label shows the new voltage before the chain
                        // reports success or failure.
                        mTvEqualizingvoltage.setText(mEdEqualizingvoltage.getText().toString().trim());
                    } else {
                        if(FullVoltage>4000) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3500~4250"));
                        }else{
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3000~3700"));
                        }
                    }
                }
                break;
        }
    }
    /**
     * Counts read replies and failures down from three. Only the call that reaches exactly zero
     * uploads and hides the loading view; later calls take the count below zero, so the upload
     * runs once per screen.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            UpdateEqualization();
            hideLoading();
        }
    }

    private void UpdateEqualization() {
        // Produces a payload of the form {"equalizerSet": {...}} and passes it to
        // BleInfoUpdateHelper to sync the battery information.
        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("equalizerSet", toEqualizationJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed and nothing is synced.
            e.printStackTrace();
        }
    }
    /**
     * Values are taken from the shown text, so voltage and accuracy are strings and the mode is
     * the localized label, while the switch state is 1 or 0.
     */
    public JSONObject toEqualizationJson() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("equalizingVoltage", mTvEqualizingvoltage.getText().toString().trim());
        js.put("accuracyEqualization", mTvEqualizationaccuracy.getText().toString().trim());
        js.put("equalizationStatus", IsBalanceSet?1:0);
        js.put("equalization", tvBalanceType.getText().toString().trim());
        return js;
    }
    //---------------------------------------eventBus---------------------------------------
    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Receives EventBusMsg events on the main thread; a null event returns at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        if (event == null) return;
    }
}
