/*
 * Control tab for a battery management board over BLE: shows the charge and discharge switch
 * states from the stored base info and sends switch, control and current calibration commands.
 * Each command carries an ICMDResponse callback. Current calibration is a chain: the factory mode
 * command is sent first, factoryResponse posts MSG_FACTORY_RESPONSE to mHandler, and the handler
 * sends adjustEntity. cmdResponse success then sends the close-factory-mode command, and
 * closeFactoryResponse shows the final result. Each time the page becomes visible it sets
 * BluetoothUtil.QueueTag and redraws the switches from the base info.
 */
package com.teldavo.ble.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.entity.BMSAdjustCMDEntity;
import com.teldavo.ble.entity.BMSCloseFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSControlCMDEntity;
import com.teldavo.ble.entity.BMSFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSLockOldCMDEntity;
import com.teldavo.ble.entity.BMSSwitchCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.ui.activity.VoltageCalibrationActivity;
import com.teldavo.ble.ui.base.BaseLazyFragment;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.DisplayUtils;
import com.teldavo.ble.util.HexConvert;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.InputDialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControlFragment extends BaseLazyFragment implements View.OnClickListener {


    private FrameLayout flTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private TextView btn_charge;
    private TextView btn_discharge;
    private Button btn_equalization;
    private Button btn_clearalarm;
    private Button btn_resetcapacity;
    private TextView switch_charge;
    private TextView switch_discharge;
    private Button btnCurrentCalibration;
    private Button btnVoltageCalibration;
    private static final String TAG = ControlFragment.class.getName();

    /**
     * Set together with the switch tags in switchChargeState and switchDisChargeState; onClick
     * reads the tags, not these fields.
     */
    private boolean chargeSwitchOn = false;
    private boolean dischargeSwitchOn = false;
    private byte[] WriteLine = {};
    private int resProcess = 0;


    /**
     * Shared by the adjust and control commands. Success always sends the close-factory-mode
     * command, so it also follows plain control commands. A failed adjust still closes factory
     * mode, quietly, so the failure stays the message shown.
     */
    private ICMDResponse cmdResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int state) {
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int state) {
            // A failed command whose cmd is 0xFB posts message 20000 one second later, so
            // refreshChargeState redraws the switches from the stored base info after onClick has
            // already flipped them.
            if((cmdEntity.cmd == 0xFB)){
                mHandler.sendEmptyMessageDelayed(20000,1000);
            }
            if (cmdEntity instanceof BMSAdjustCMDEntity) {
                BMSCloseFactoryModeCMDEntity closeEntity = new BMSCloseFactoryModeCMDEntity();
                closeEntity.setCmdResponse(quietResponse);
                BluetoothUtil.getInstance().send(closeEntity);
            }

            showDefaultMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Ignores both outcomes, so the follow-up close after a failed adjust adds no second message.
     */
    private ICMDResponse quietResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int state) {
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int state) {
        }
    };

    /**
     * Success posts to mHandler instead of sending from the callback, so the adjust command goes
     * out from a handler message. On failure adjustEntity is never sent.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int state) {
            mHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int state) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Last step of the calibration chain, and the only place where the success message is shown.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int state) {
            hideLoading();
            showMsg(getString(R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int state) {
            hideLoading();

            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Assigned in the dialog before the factory mode command is sent, because the handler reads it
     * when MSG_FACTORY_RESPONSE arrives.
     */
    private BMSAdjustCMDEntity adjustEntity;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;

    /**
     * A Handler built with no Looper argument is bound to the thread that creates the fragment, so
     * both cases run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20000:
                    refreshChargeState();
                    break;
                case Constant_xx.MSG_FACTORY_RESPONSE:
                    BluetoothUtil.getInstance().send(adjustEntity);
                    break;
            }
        }
    };

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_control;
    }

    @Override
    protected void initView(View view) {
        llyTopTitleBg = view.findViewById(R.id.lly_top_title_bg);
        flTopBack = view.findViewById(R.id.fl_top_back);
        tvTopTitle = view.findViewById(R.id.tv_top_title);
        tvTopTitleR = view.findViewById(R.id.tv_top_title_r);
        setTitle(getResources().getString(R.string.tab_control), "", flTopBack, tvTopTitle, tvTopTitleR);


        btn_charge = view.findViewById(R.id.btn_charge);
        btn_discharge = view.findViewById(R.id.btn_discharge);

        btn_equalization = view.findViewById(R.id.btn_equalization);
        btn_clearalarm = view.findViewById(R.id.btn_clearalarm);
        btn_resetcapacity = view.findViewById(R.id.btn_resetcapacity);

        switch_charge = view.findViewById(R.id.switch_charge);
        switch_discharge = view.findViewById(R.id.switch_discharge);

        btnCurrentCalibration = view.findViewById(R.id.btn_current_calibration);
        btnVoltageCalibration = view.findViewById(R.id.btn_voltage_calibration);

        // Also sets the switch tags to false; onClick unboxes those tags, and a null tag there
        // would throw.
        switchChargeState(false);
        switchDisChargeState(false);

        // Created once per view and reused for every calibration, with their callbacks attached
        // here.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * 处理当前页面UI可见的操作
     *
     * @param isVisible 当前页面是否可见
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Runs on every show, not just the first, so the switches track base info that arrived
        // while the page was hidden.
        if (isVisible) {
            BluetoothUtil.QueueTag = TAG;
            refreshChargeState();
        }
    }

    /**
     * Draws one switch state: bottom icon, slide background, on/off text, tag and padding. The
     * 16dp padding sits on the right when on and on the left when off.
     */
    private void switchChargeState(boolean isOn) {
        chargeSwitchOn = isOn;
        Drawable drawBottomImg = mContext.getResources().getDrawable(isOn ? R.drawable.ic_charge_b : R.drawable.ic_charge_a);
        // setCompoundDrawables draws the drawable within its own bounds, so the bounds are set to
        // the minimum size first.
        drawBottomImg.setBounds(0, 0, drawBottomImg.getMinimumWidth(), drawBottomImg.getMinimumHeight());
        btn_charge.setCompoundDrawables(null, null, null, drawBottomImg);
        switch_charge.setBackground(getActivity().getDrawable(isOn ? R.drawable.ic_slide_on : R.drawable.ic_slide_off));
        switch_charge.setText(getResources().getString(isOn ? R.string.txt_SwitchTurnedOn : R.string.txt_SwitchTurnedOff));
        switch_charge.setTag(isOn);
        if (isOn) {
            switch_charge.setPadding(0, 0, DisplayUtils.dip2px(getActivity(), 16), 0);
        } else {
            switch_charge.setPadding(DisplayUtils.dip2px(getActivity(), 16), 0, 0, 0);
        }
    }

    /**
     * Same steps as switchChargeState, for the discharge button and switch.
     */
    private void switchDisChargeState(boolean isOn) {
        dischargeSwitchOn = isOn;
        Drawable drawBottomImg = mContext.getResources().getDrawable(isOn ? R.drawable.ic_discharge_b : R.drawable.ic_discharge_a);
        drawBottomImg.setBounds(0, 0, drawBottomImg.getMinimumWidth(), drawBottomImg.getMinimumHeight());
        btn_discharge.setCompoundDrawables(null, null, null, drawBottomImg);
        switch_discharge.setBackground(getActivity().getDrawable(isOn ? R.drawable.ic_slide_on : R.drawable.ic_slide_off));
        switch_discharge.setText(getResources().getString(isOn ? R.string.txt_SwitchTurnedOn : R.string.txt_SwitchTurnedOff));
        switch_discharge.setTag(isOn);

        if (isOn) {
            switch_discharge.setPadding(0, 0, DisplayUtils.dip2px(getActivity(), 16), 0);
        } else {
            switch_discharge.setPadding(DisplayUtils.dip2px(getActivity(), 16), 0, 0, 0);
        }
    }

    /**
     * Receives bus events on the main thread but does nothing past the null check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        if (event == null) {
            return;
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initViewPager(View view) {
    }

    @Override
    protected void initData() {
        // These clicks go through onClick, which checks only the connection. The voltage
        // calibration button has its own listener, which also needs a login through canOperate.
        btn_equalization.setOnClickListener(this);
        btn_clearalarm.setOnClickListener(this);
        btn_resetcapacity.setOnClickListener(this);

        btn_charge.setOnClickListener(this);
        switch_charge.setOnClickListener(this);
        btn_discharge.setOnClickListener(this);
        switch_discharge.setOnClickListener(this);
        btnCurrentCalibration.setOnClickListener(this);
        btnVoltageCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canOperate()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), VoltageCalibrationActivity.class);
                intent.putExtra(Constant_xx.KEY_Activity_Title, getString(R.string.txt_Voltagecalibration));
                startActivity(intent);
            }
        });
    }

    private void showAdjustCurrent() {
        // The dialog is filled with the measured current from the stored base info.
        InputDialogHelper.showDialog(getActivity(), BluetoothUtil.getInstance().getBaseInfoCMDEntity().current, getString(R.string.txt_Currentcalibration), new InputDialogHelper.DialogMyListener() {
            @Override
            public void leftBottomViewClick(Dialog dialog, View v) {

            }

            @Override
            public void rightBottomViewClick(Dialog dialog, String inputString, View v) {
                // The range check uses the absolute value, so a negative entry such as -5 passes
                // like 5.
                int line = BleCommand.StrTransInt(inputString);
                boolean inputInRange = BleCommand.IsInputProtect(Math.abs(line), 320, 0);
                if (inputInRange) {
                    // Zero uses command 0xAD with content 0. A non-zero value is scaled by 100,
                    // for example 5 A (or -5 A) becomes 500, and the command follows the sign of
                    // the measured current: 0xAE when charging (positive), 0xAF when negative.
                    if (line == 0) {
                        adjustEntity = new BMSAdjustCMDEntity((char) 0xAD);
                        adjustEntity.setContent(HexConvert.intToBytes(line));
                        adjustEntity.setCmdResponse(cmdResponse);

                        // Only the factory mode command is sent here; factoryResponse success
                        // triggers the adjust command.
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                    } else {
                        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().current > 0) {
                            adjustEntity = new BMSAdjustCMDEntity((char) 0xAE);
                            adjustEntity.setContent(HexConvert.intToBytes(Math.abs(line * 100)));
                            adjustEntity.setCmdResponse(cmdResponse);

                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        } else if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().current < 0) {
                            adjustEntity = new BMSAdjustCMDEntity((char) 0xAF);
                            adjustEntity.setContent(HexConvert.intToBytes(Math.abs(line * 100)));
                            adjustEntity.setCmdResponse(cmdResponse);

                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        } else {
                            hideLoading();
                            showDefaultMsg(getResources().getString(R.string.txt_tip_currentadjust_err));
                        }
                    }
                    // Dismissed for any in-range entry, including the zero-current error case; an
                    // out-of-range entry keeps the dialog open for another try.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "0~320A"));
                }
            }

            @Override
            public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

            }
        });
    }

    /**
     * 根据电池基本信息刷新充放电开关状态和按钮显示
     */
    private void refreshChargeState() {
        // With no base info yet, the switches and buttons keep whatever they show.
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null) {
            switchChargeState(BluetoothUtil.getInstance().getBaseInfoCMDEntity().chargeSwithOnOff);
            switchDisChargeState(BluetoothUtil.getInstance().getBaseInfoCMDEntity().outputSwitchOnOff);
            // Old boards hide all five buttons; new boards show three and leave the calibration
            // buttons as they were.
            if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
                btn_equalization.setVisibility(View.GONE);
                btn_clearalarm.setVisibility(View.GONE);
                btn_resetcapacity.setVisibility(View.GONE);
                btnCurrentCalibration.setVisibility(View.GONE);
                btnVoltageCalibration.setVisibility(View.GONE);
            } else {
                btn_equalization.setVisibility(View.VISIBLE);
                btn_clearalarm.setVisibility(View.VISIBLE);
                btn_resetcapacity.setVisibility(View.VISIBLE);
            }
            // Runs after the version check, so a true auth flag shows both calibration buttons
            // even on an old board.
            if (SPUtils.getInstance().getBoolean("sp_key_ble_auth", false))
            {
                btnCurrentCalibration.setVisibility(View.VISIBLE);
                btnVoltageCalibration.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Checks only the BLE connection; login is not checked for these commands.
        if (!BluetoothUtil.getInstance().isBleConnected()) {
            showDefaultMsg(getResources().getString(R.string.txt_connect_no));
            return;
        }
        switch (v.getId()) {
            case R.id.btn_clearalarm: {
                BMSControlCMDEntity clearAlarmEntity = new BMSControlCMDEntity();
                clearAlarmEntity.setContent(BMSControlCMDEntity.clearProtection);
                clearAlarmEntity.setCmdResponse(cmdResponse);
                BluetoothUtil.getInstance().send(clearAlarmEntity);
                break;
            }
            case R.id.btn_current_calibration:
                showAdjustCurrent();
                break;
            case R.id.btn_equalization: {
                BMSControlCMDEntity balanceEntity = new BMSControlCMDEntity();
                balanceEntity.setContent(BMSControlCMDEntity.openBalance);
                balanceEntity.setCmdResponse(cmdResponse);
                BluetoothUtil.getInstance().send(balanceEntity);
                break;
            }
            case R.id.btn_resetcapacity: {
                BMSControlCMDEntity resetCapacityEntity = new BMSControlCMDEntity();
                resetCapacityEntity.setContent(BMSControlCMDEntity.resetCapacity);
                resetCapacityEntity.setCmdResponse(cmdResponse);

                BluetoothUtil.getInstance().send(resetCapacityEntity);
                break;
            }
            case R.id.switch_charge: {
                // The tag is the current shown state; the command asks for the opposite (CLOSE
                // when on). Until the first base info arrives the board counts as a new version.
                boolean isOnC = (boolean) switch_charge.getTag();
                // Old boards take one lock command covering both switches: the second argument
                // comes from discharge and the third from charge. The clicked switch passes its
                // current tag and the other passes its tag inverted. Example: charge on and
                // discharge off gives ("", true, true).
                if (BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null && BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
                    BMSLockOldCMDEntity lockOldCMDEntity = new BMSLockOldCMDEntity();
                    lockOldCMDEntity.setLockState("", !(boolean) switch_discharge.getTag(), isOnC);
                    lockOldCMDEntity.setCmdResponse(cmdResponse);
                    BluetoothUtil.getInstance().send(lockOldCMDEntity);
                } else {
                    BMSSwitchCMDEntity chargeEntity = new BMSSwitchCMDEntity();
                    chargeEntity.setContent(BMSSwitchCMDEntity.CHARGE, isOnC ? BMSSwitchCMDEntity.CLOSE : BMSSwitchCMDEntity.OPEN);
                    chargeEntity.setCmdResponse(cmdResponse);
                    BluetoothUtil.getInstance().send(chargeEntity);
                }

                // The shown state flips right after sending, without waiting for the reply.
                switchChargeState(!isOnC);
                break;
            }
            case R.id.switch_discharge: {
                // Mirror of the charge case: the discharge tag goes in as is and the charge tag
                // inverted. Example: discharge on and charge on gives ("", true, false).
                boolean isOnD = (boolean) switch_discharge.getTag();
                if (BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null && BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
                    BMSLockOldCMDEntity lockOldCMDEntity = new BMSLockOldCMDEntity();
                    lockOldCMDEntity.setLockState("", isOnD, !(boolean) switch_charge.getTag());
                    lockOldCMDEntity.setCmdResponse(cmdResponse);
                    BluetoothUtil.getInstance().send(lockOldCMDEntity);
                } else {
                    BMSSwitchCMDEntity dischargeEntity = new BMSSwitchCMDEntity();
                    dischargeEntity.setContent(BMSSwitchCMDEntity.DISCHARGE, isOnD ? BMSSwitchCMDEntity.CLOSE : BMSSwitchCMDEntity.OPEN);
                    dischargeEntity.setCmdResponse(cmdResponse);
                    BluetoothUtil.getInstance().send(dischargeEntity);
                }

                // Flipped right away, as for the charge switch.
                switchDisChargeState(!isOnD);
                break;
            }
        }
    }


}
