/*
 * Reads a device's voltage protection thresholds and delays over Bluetooth, shows them, and lets
 * the user change one value at a time. initData sends three read commands. Each reply posts a
 * message to timeHandler, which parses the bytes into labels and cached fields, and once all three
 * reads are counted checkProcess passes the label values to BleInfoUpdateHelper. A change is
 * checked in onClick against bounds built from the cached values and FullVoltage. It then runs a
 * fixed chain: factory mode on, parameter write, factory mode off, each step started by the
 * previous step's success callback.
 */
package com.teldavo.ble.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.entity.BMSCloseFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSParamsCMDEntity;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.ui.fragment.NowFragment;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保护参数设置页面
 */
public class ProtectParamsActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Also used as BluetoothUtil's queue tag in initData, besides being the log tag.
     */
    private static final String TAG = ProtectParamsActivity.class.getName();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;


    /**
     * Labels that show the current values. toProtectJson parses their text, so each must hold a
     * number by the time the sync runs.
     */
    private TextView tv_MonomerOvervoltage, tv_MonomerOvervoltagerelease, tv_TotalDelayedrelease, tv_MonomerLowpressure, tv_MonomerLowpressurerelease, tv_TotalDelayedpressure, tv_TotalOvervoltage;
    private TextView tv_TotalOvervoltagerelease, tv_TotalDelayedvoltagerelease, tv_TotalLowpressure, tv_TotalLowpressurerelease, tv_TotalDelayedvoltage;

    /**
     * Set buttons. Each routes to onClick through the shared listener and decides which field and
     * register the write uses.
     */
    private TextView tvSetMonomerOvervoltage, tvSetMonomerOvervoltagerelease, tvSetTotalDelayedrelease, tvSetMonomerLowpressure, tvSetMonomerLowpressurerelease, tvSetTotalDelayedpressure, tvSetTotalOvervoltage;
    private TextView tvSetTotalOvervoltagerelease, tvSetTotalDelayedvoltagerelease, tvSetTotalLowpressure, tvSetTotalLowpressurerelease, tvSetTotalDelayedvoltage;

    /**
     * Input fields. A field is cleared after every attempt that had text, whether it was accepted
     * or rejected.
     */
    private EditText edMonomerOvervoltage, edMonomerOvervoltagerelease, edTotalDelayedrelease, edMonomerLowpressure, edMonomerLowpressurerelease, edTotalDelayedpressure, edTotalOvervoltage;
    private EditText edTotalOvervoltagerelease, edTotalDelayedvoltagerelease, edTotalLowpressure, edTotalLowpressurerelease, edTotalDelayedvoltage;

    /**
     * Cached values in the units the labels show, used as bounds when a related value is edited.
     * They start at 0 until the reads are handled, so early checks see 0 bounds.
     */
    private int MonomerOvervoltage, MonomerOvervoltagerelease, MonomerLowpressure, MonomerLowpressurerelease;
    /**
     * Totals are held at ten times the raw register value, as parsed in the handler, and are
     * written back divided by ten.
     */
    private int TotalOvervoltage, TotalOvervoltagerelease, TotalLowpressure, TotalLowpressurerelease;
    /**
     * Delays are the raw register values. onClick accepts 2 to 255 for each.
     */
    private int MonomerOverDelayed, MonomerLowpresDelayed, TotalOverDelayed, TotalLowpresDelayed;
    /**
     * Raw value of the single read at register 2. onClick uses FullVoltage > 4000 to choose the
     * higher or lower set of voltage bounds. It stays 0, which gives the lower set, until that
     * reply is handled.
     */
    private float FullVoltage;
    /**
     * Command entities built once in initView and reused for every write. Their attached responses
     * drive the chain.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    private byte[] WriteLine = new byte[]{};
    private boolean inputInRange = true; // Verify Input
    /**
     * Counts down the outstanding reads. 3 matches the three commands sent in initData.
     */
    private int paramProcess = 3;
    /**
     * Single write entity shared by all buttons. setParams on a new click replaces the register
     * and value of any write still in progress.
     */
    private BMSParamsCMDEntity paramSetEntity;
    /**
     * Read entities are kept as fields so the handler can read their returnContent after the
     * callback has posted its message.
     */
    private BMSParamsCMDEntity protectionVoltageEntity;
    private BMSParamsCMDEntity protectionDelayEntity;
    private BMSParamsCMDEntity fullChargeEntity;

    @Override
    protected int attachLayoutRes()
    {
        return R.layout.v2_activity_protect_params;
    }

    /**
     * Built while the activity is constructed, so it runs on the main thread's Looper and may
     * update labels directly. Message ids of 30000 plus a read's start register carry parsed
     * reads. 31000 and 32000 advance the write chain.
     */
    Handler timeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 30002:
                    // Big-endian 16-bit value in bytes 3 and 4: the high byte is shifted and the
                    // low byte masked to stay unsigned. Bytes 0x10 and 0x68 give 4096 + 104 =
                    // 4200, which is above 4000 and selects the higher bounds.
                    FullVoltage = ((fullChargeEntity.returnContent[3] << 8) + (fullChargeEntity.returnContent[4] & 0xff));//mv
                    // Each handled read counts toward the three, so the sync waits until all have
                    // been handled.
                    checkProcess();
                    break;
                case 30016:
                    byte[] content = protectionVoltageEntity.returnContent;
                    // Eight big-endian values start at byte 3, two bytes each, in register order
                    // 0x10 to 0x17. The four totals are scaled by ten: bytes 0x16 0xD0 give 5840,
                    // which is stored and shown as 58400.
                    int totalOverVoltage = ((content[3] << 8) + (content[4] & 0xff))*10;//mv
                    int totalOverPressureRecovery = ((content[5] << 8) + (content[6] & 0xff))*10;
                    int totalLowPressure = ((content[7] << 8) + (content[8] & 0xff))*10;
                    int totalLowPressureRecovery = ((content[9] << 8) + (content[10] & 0xff))*10;
                    // The single values are kept unscaled, as read.
                    int singleOverPressureProtect = ((content[11] << 8) + (content[12] & 0xff));
                    int singleOverPressureRecovery = ((content[13] << 8) + (content[14] & 0xff));
                    int singleLowPressureProtect = ((content[15] << 8) + (content[16] & 0xff));
                    int singleLowPressureRecovery = ((content[17] << 8) + (content[18] & 0xff));
                    // Caching these lets onClick check a new value against its related limits
                    // without another read.
                    MonomerOvervoltage = singleOverPressureProtect;
                    MonomerOvervoltagerelease = singleOverPressureRecovery;
                    MonomerLowpressure = singleLowPressureProtect;
                    MonomerLowpressurerelease = singleLowPressureRecovery;
                    TotalOvervoltage = totalOverVoltage;
                    TotalOvervoltagerelease = totalOverPressureRecovery;
                    TotalLowpressure = totalLowPressure;
                    TotalLowpressurerelease = totalLowPressureRecovery;
                    tv_MonomerOvervoltage.setText(singleOverPressureProtect + "");
                    tv_MonomerOvervoltagerelease.setText(singleOverPressureRecovery + "");
                    tv_MonomerLowpressure.setText(singleLowPressureProtect + "");
                    tv_MonomerLowpressurerelease.setText(singleLowPressureRecovery + "");
                    tv_TotalOvervoltage.setText(totalOverVoltage + "");
                    tv_TotalOvervoltagerelease.setText(totalOverPressureRecovery + "");
                    tv_TotalLowpressure.setText(totalLowPressure + "");
                    tv_TotalLowpressurerelease.setText(totalLowPressureRecovery + "");
                    checkProcess();
                    break;
                case 30048:
                    byte[] delayContent = protectionDelayEntity.returnContent;
                    // Four delays in register order 0x30 to 0x33: total low, total over, single
                    // low, single over.
                    int totalLowPressureDelay = ((delayContent[3] << 8) + (delayContent[4] & 0xff));//s
                    int totalOverPressureDelay = ((delayContent[5] << 8) + (delayContent[6] & 0xff));
                    int singleLowPressureDelay = ((delayContent[7] << 8) + (delayContent[8] & 0xff));
                    int singleOverPressureDelay = ((delayContent[9] << 8) + (delayContent[10] & 0xff));
                    MonomerOverDelayed = singleOverPressureDelay;
                    MonomerLowpresDelayed = singleLowPressureDelay;
                    TotalOverDelayed = totalOverPressureDelay;
                    TotalLowpresDelayed = totalLowPressureDelay;
                    // Label pairing follows onClick: tv_TotalDelayedrelease holds the single over
                    // delay and tv_TotalDelayedpressure the single low delay.
                    tv_TotalDelayedrelease.setText(singleOverPressureDelay + "");

                    tv_TotalDelayedpressure.setText(singleLowPressureDelay + "");

                    tv_TotalDelayedvoltagerelease.setText(totalOverPressureDelay + "");

                    tv_TotalDelayedvoltage.setText(totalLowPressureDelay + "");
                    checkProcess();
                    break;
                case 31000:
                    // Last step of a write. Factory mode is closed after the write succeeded, and
                    // closeFactoryResponse reports the outcome.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 32000:
                    // Second step, posted only after factoryResponse has seen factory mode open.
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared response for all three reads. Success and failure both feed checkProcess, success by
     * way of timeHandler.
     */
    private ICMDResponse paramsResponse = new ICMDResponse()
    {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status)
        {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmdEntity;
            // Start register of the reply, taken from its first two bytes and used to route it. A
            // reply for the block read at 16 posts 30016, which matches that block's handler case.
            int returnCmdStart = (((cmdEntity.returnContent[0]) << 8) & 0xFF) + ((cmdEntity.returnContent[1]) & 0xFF);
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart + "   " + returnCmdStart + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            // Parsing happens on the handler's thread, not inside this callback. The reply bytes
            // are read from the entity fields later, and each is counted once its labels hold it,
            // so the sync after the last one sends them.
            timeHandler.sendEmptyMessage(30000 + returnCmdStart);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status)
        {
            // A failed read counts too, so one failed read still lets the loading state end.
            checkProcess();
        }
    };

    /**
     * Reply to the parameter write. Success moves on to closing factory mode. Failure hides the
     * loading state and closes factory mode.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse()
    {
        // Posts 31000 to the handler instead of sending the close directly from this callback.
        @Override
        public void success(BMSCommandEntity cmdEntity, int status)
        {
            //提交修改
            timeHandler.sendEmptyMessage(31000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status)
        {
            // Loading is hidden and a failure shown here already. closeFactoryResponse will hide
            // loading again and show a second message, the failure one, because writeFailed is
            // set.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // Factory mode is open, so it is closed again.
            writeFailed = true;
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    };

    /**
     * Response to the first write step, turning factory mode on.
     */
    private ICMDResponse factoryResponse = new ICMDResponse()
    {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status)
        {
            // Cleared at the start of each write, so a failure from an earlier attempt does not
            // mark this one as failed.
            writeFailed = false;
            timeHandler.sendEmptyMessage(32000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status)
        {
            // Factory mode did not open, so neither the write nor the close is sent, and
            // writeFailed is left as it was.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * Response to closing factory mode, the final step. It ends loading and shows the outcome.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse()
    {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status)
        {
            hideLoading();
            // Reached after a successful write and after a failed one, since both send the close.
            // writeFailed picks the message.
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status)
        {
            // A close that fails reports failure even if the write itself went through.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        flTopBack =findViewById(R.id.fl_top_back);
        ivTopBack =findViewById(R.id.iv_top_back);
        tvTopTitle =findViewById(R.id.tv_top_title);
        tvTopTitleR =findViewById(R.id.tv_top_title_r);

        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        // The title text comes from the intent extra under Constant_xx.KEY_Activity_Title.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);

        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // Labels for current values. onClick and the handler both write them.
        tv_MonomerOvervoltage = this.findViewById(R.id.tv_MonomerOvervoltage);
        tv_MonomerOvervoltagerelease = this.findViewById(R.id.tv_MonomerOvervoltagerelease);
        tv_TotalDelayedrelease = this.findViewById(R.id.tv_TotalDelayedrelease);
        tv_MonomerLowpressure = this.findViewById(R.id.tv_MonomerLowpressure);
        tv_MonomerLowpressurerelease = this.findViewById(R.id.tv_MonomerLowpressurerelease);
        tv_TotalDelayedpressure = this.findViewById(R.id.tv_TotalDelayedpressure);
        tv_TotalOvervoltage = this.findViewById(R.id.tv_TotalOvervoltage);
        tv_TotalOvervoltagerelease = this.findViewById(R.id.tv_TotalOvervoltagerelease);
        tv_TotalDelayedvoltagerelease = this.findViewById(R.id.tv_TotalDelayedvoltagerelease);
        tv_TotalLowpressure = this.findViewById(R.id.tv_TotalLowpressure);
        tv_TotalLowpressurerelease = this.findViewById(R.id.tv_TotalLowpressurerelease);
        tv_TotalDelayedvoltage = this.findViewById(R.id.tv_TotalDelayedvoltage);

        tvSetMonomerOvervoltage = this.findViewById(R.id.tv_set_MonomerOvervoltage);
        edMonomerOvervoltage = this.findViewById(R.id.ed_MonomerOvervoltage);
        edMonomerOvervoltage = this.findViewById(R.id.ed_MonomerOvervoltage);
        edMonomerOvervoltagerelease = this.findViewById(R.id.ed_MonomerOvervoltagerelease);
        edTotalDelayedrelease = this.findViewById(R.id.ed_TotalDelayedrelease);
        edMonomerLowpressure = this.findViewById(R.id.ed_MonomerLowpressure);
        edMonomerLowpressurerelease = this.findViewById(R.id.ed_MonomerLowpressurerelease);
        edTotalDelayedpressure = this.findViewById(R.id.ed_TotalDelayedpressure);
        edTotalOvervoltage = this.findViewById(R.id.ed_TotalOvervoltage);
        edTotalOvervoltagerelease = this.findViewById(R.id.ed_TotalOvervoltagerelease);
        edTotalDelayedvoltagerelease = this.findViewById(R.id.ed_TotalDelayedvoltagerelease);
        edTotalLowpressure = this.findViewById(R.id.ed_TotalLowpressure);
        edTotalLowpressurerelease = this.findViewById(R.id.ed_TotalLowpressurerelease);
        edTotalDelayedvoltage = this.findViewById(R.id.ed_TotalDelayedvoltage);

        tvSetMonomerOvervoltage = this.findViewById(R.id.tv_set_MonomerOvervoltage);
        tvSetMonomerOvervoltagerelease = this.findViewById(R.id.tv_set_MonomerOvervoltagerelease);
        tvSetTotalDelayedrelease = this.findViewById(R.id.tv_set_TotalDelayedrelease);
        tvSetMonomerLowpressure = this.findViewById(R.id.tv_set_MonomerLowpressure);
        tvSetMonomerLowpressurerelease = this.findViewById(R.id.tv_set_MonomerLowpressurerelease);
        tvSetTotalDelayedpressure = this.findViewById(R.id.tv_set_TotalDelayedpressure);
        tvSetTotalOvervoltage = this.findViewById(R.id.tv_set_TotalOvervoltage);
        tvSetTotalOvervoltagerelease = this.findViewById(R.id.tv_set_TotalOvervoltagerelease);

        tvSetTotalDelayedvoltagerelease = this.findViewById(R.id.tv_set_TotalDelayedvoltagerelease);
        tvSetTotalLowpressure = this.findViewById(R.id.tv_set_TotalLowpressure);
        tvSetTotalLowpressurerelease = this.findViewById(R.id.tv_set_TotalLowpressurerelease);
        tvSetTotalDelayedvoltage = this.findViewById(R.id.tv_set_TotalDelayedvoltage);

        // All twelve set buttons share this activity as their listener. onClick tells them apart
        // by view id.
        tvSetMonomerOvervoltage.setOnClickListener(this);
        tvSetMonomerOvervoltagerelease.setOnClickListener(this);
        tvSetTotalDelayedrelease.setOnClickListener(this);
        tvSetMonomerLowpressure.setOnClickListener(this);
        tvSetMonomerLowpressurerelease.setOnClickListener(this);
        tvSetTotalDelayedpressure.setOnClickListener(this);
        tvSetTotalOvervoltage.setOnClickListener(this);
        tvSetTotalOvervoltagerelease.setOnClickListener(this);
        tvSetTotalDelayedvoltagerelease.setOnClickListener(this);
        tvSetTotalLowpressure.setOnClickListener(this);
        tvSetTotalLowpressurerelease.setOnClickListener(this);
        tvSetTotalDelayedvoltage.setOnClickListener(this);

        //initial cmd
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        // Every accepted click sends this entity first. Its response starts the write once factory
        // mode is on.
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        // Its response reports the final outcome of each write.
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        // Write mode sets this entity apart from the read entities built in initData. onClick
        // fills in its register and value on each click.
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);
    }

    /**
     * 设置对应的保护参数
     * @param v
     */
    @Override
    public void onClick(View v)
    {
        // Each case follows one pattern. Empty text shows a prompt. Otherwise the text is parsed
        // and checked with IsInputProtect, and then either a write chain starts or a range message
        // is shown and the field cleared. Register addresses follow the read blocks: 0x10 to 0x17
        // for voltages and 0x30 to 0x33 for delays.
        switch (v.getId())
        {
            case R.id.tv_set_MonomerLowpressure: // 单体欠压保护值
                // Empty text after trimming means there is nothing to write, and no command is
                // sent.
                if (!edMonomerLowpressure.getText().toString().trim().equals(""))
                {
                    int  text = Integer.parseInt(edMonomerLowpressure.getText().toString().trim());
                    // Single low protection must lie between a fixed floor and the current low
                    // recovery value. With FullVoltage 4200 and recovery 2800, values from 2500 to
                    // 2800 pass. With FullVoltage still 0, the floor is 2000.
                    if (FullVoltage>4000)
                        inputInRange = IsInputProtect(text, MonomerLowpressurerelease, 2500);
                    else
                        inputInRange = IsInputProtect(text, MonomerLowpressurerelease, 2000);
                    if (inputInRange)
                    {
                        showLoading();
                        // 0x16 is the seventh value of the voltage block. Only the register and
                        // value are staged here; the write itself is sent from the handler after
                        // factoryResponse succeeds.
                        paramSetEntity.setParams(0x16, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // The label and cache change as soon as the chain starts, not when the
                        // device confirms, so later checks use the new value at once.
                        tv_MonomerLowpressure.setText(edMonomerLowpressure.getText().toString().trim());
                        edMonomerLowpressure.setText("");
                        MonomerLowpressure = text;
                    }
                    else
                    {
                        // The message receives the floor first and then the recovery value.
                        if (FullVoltage>4000)
                        { showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),"2500", String.valueOf(MonomerLowpressurerelease)));}
                        else
                        {showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),"2000", String.valueOf(MonomerLowpressurerelease)));}
                        edMonomerLowpressure.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_MonomerLowpressurerelease:// 单体欠压恢复值
                if (!edMonomerLowpressurerelease.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edMonomerLowpressurerelease.getText().toString().trim());// 单体欠压恢复值
                    // Recovery must be 100 to 500 above the current low protection value. With
                    // protection 2700, values from 2800 to 3200 pass.
                    inputInRange = IsInputProtect(text, MonomerLowpressure + 500, MonomerLowpressure + 100);
                    if (inputInRange)
                    {
                        showLoading();
                        paramSetEntity.setParams(0x17, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                        tv_MonomerLowpressurerelease.setText(edMonomerLowpressurerelease.getText().toString().trim());
                        edMonomerLowpressurerelease.setText("");
                        MonomerLowpressurerelease = text;
                    }
                    else
                    {
                        // Inputs at or above protection but out of range get the range text.
                        // Inputs below protection get a separate message.
                        if (text >= MonomerLowpressure)
                        { showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween),MonomerLowpressure + 100 + "~" + (MonomerLowpressure + 500)));}
                        else
                        {showDefaultMsg(getString(R.string.txt_Undervoltagerecoveryvalue));}
                        edMonomerLowpressurerelease.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_MonomerOvervoltage:// 单体过压保护值
                if (!edMonomerOvervoltage.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edMonomerOvervoltage.getText().toString().trim());
                    // Single over protection runs from the current over recovery value up to a cap
                    // of 4350, or 3900 when FullVoltage is 4000 or lower. With recovery 4150 and
                    // FullVoltage 4200, values from 4150 to 4350 pass.
                    if (FullVoltage>4000)
                        inputInRange = IsInputProtect(text, 4350, MonomerOvervoltagerelease);
                    else
                        inputInRange = IsInputProtect(text, 3900, MonomerOvervoltagerelease);

                    if (inputInRange)
                    {
                        showLoading();
                        paramSetEntity.setParams(0x14, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                        tv_MonomerOvervoltage.setText(edMonomerOvervoltage.getText().toString().trim());
                        edMonomerOvervoltage.setText("");
                        MonomerOvervoltage = text;
                    }
                    else
                    {
                        // Out of range means above the cap or below recovery. The checks below
                        // pick the message for each case, and exactly one of them fires.
                        if (FullVoltage>4000)
                        {
                            if (text > 4350)
                            {
                                showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),String.valueOf(MonomerOvervoltagerelease), "4350"));
                            }
                            else if (text < MonomerOvervoltagerelease)
                            {
                                showDefaultMsg(getString(R.string.txt_Overvoltageprotection_value));
                            }

                        }
                        else
                        {
                            if (text > 3900)
                            {
                                showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),String.valueOf(MonomerOvervoltagerelease), "3900"));
                            }
                            else if (text < MonomerOvervoltagerelease)
                            {
                                showDefaultMsg(getString(R.string.txt_Overvoltageprotection_value));
                            }
                        }
                        edMonomerOvervoltage.setText("");
                    }
                }
                else
                {
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_MonomerOvervoltagerelease: // 单体过压恢复值
                if (!edMonomerOvervoltagerelease.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edMonomerOvervoltagerelease.getText().toString().trim());
                    // Over recovery must be 50 to 200 below the current over protection value,
                    // with Max passed first. With protection 4250, values from 4050 to 4200 pass.
                    inputInRange = IsInputProtect(text, MonomerOvervoltage - 50, MonomerOvervoltage - 200);
                    if (inputInRange)
                    {
                        showLoading();
                        paramSetEntity.setParams(0x15, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

                        tv_MonomerOvervoltagerelease.setText(edMonomerOvervoltagerelease.getText().toString().trim());
                        edMonomerOvervoltagerelease.setText("");
                        MonomerOvervoltagerelease = text;
                    }
                    else
                    {
                        // A value above protection gets its own message. Anything else out of
                        // range shows the allowed span, printed as protection minus 50, then minus
                        // 200.
                        if (text > MonomerOvervoltage)
                        {
                            showDefaultMsg(getString(R.string.txt_Overvoltagerecovery_value));
                        }
                        else
                        {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween),(MonomerOvervoltage - 50) + "~" + (MonomerOvervoltage - 200)));
                        }
                        edMonomerOvervoltagerelease.setText("");
                    }
                }
                else
                {
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_TotalDelayedpressure:// 单体欠压延时
                if (!edTotalDelayedpressure.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalDelayedpressure.getText().toString().trim());
                    // Delays accept 2 to 255 inclusive. Max is passed before Min.
                    inputInRange = IsInputProtect(text, 255, 2);
                    if (inputInRange)
                    {
                        showLoading();
                        // 0x32 is the single low delay, the third value of the delay block read
                        // from 48.
                        paramSetEntity.setParams(0x32, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalDelayedpressure.setText(edTotalDelayedpressure.getText().toString().trim());
                        edTotalDelayedpressure.setText("");
                        MonomerLowpresDelayed = text;
                    }
                    else
                    {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        edTotalDelayedpressure.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_TotalDelayedrelease: // 单体过压延时
                if (!edTotalDelayedrelease.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalDelayedrelease.getText().toString().trim());
                    inputInRange = IsInputProtect(text, 255, 2);
                    if (inputInRange)
                    {
                        showLoading();
                        // 0x33 is the single over delay, the last value of the delay block.
                        paramSetEntity.setParams(0x33, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalDelayedrelease.setText(edTotalDelayedrelease.getText().toString().trim());
                        edTotalDelayedrelease.setText("");
                        MonomerOverDelayed = text;
                    }
                    else
                    {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        edTotalDelayedrelease.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_TotalOvervoltage: // 总体过压保护值
                if (!edTotalOvervoltage.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalOvervoltage.getText().toString().trim());
                    // Total over protection runs from the current total over recovery up to 4400
                    // times NowFragment.serial, or 3900 times it when FullVoltage is 4000 or
                    // lower. With serial at 16, the higher cap is 70400.
                    if (FullVoltage>4000)
                        inputInRange = IsInputProtect(text, 4400 * NowFragment.serial, TotalOvervoltagerelease);
                    else
                        inputInRange = IsInputProtect(text, 3900 * NowFragment.serial, TotalOvervoltagerelease);
                    if (inputInRange)
                    {
                        showLoading();
                        // The entered total is in the tenfold units the label shows, so it is
                        // divided by ten for the register. Integer division drops the last digit:
                        // 58405 is sent as 5840, while the label and cache keep 58405.
                        paramSetEntity.setParams(0x10, 1, HexConvert.intToBytes(text / 10));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalOvervoltage.setText(edTotalOvervoltage.getText().toString().trim());
                        edTotalOvervoltage.setText("");
                        TotalOvervoltage = text;
                    }
                    else
                    {
                        if (FullVoltage>4000)
                        { showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),String.valueOf(TotalOvervoltagerelease), String.valueOf(4400 * NowFragment.serial)));
                        }
                        else
                        {showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),String.valueOf(TotalOvervoltagerelease), String.valueOf(3900 * NowFragment.serial)));}

                        edTotalOvervoltage.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_TotalOvervoltagerelease: // 总体过压恢复值
                if (!edTotalOvervoltagerelease.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalOvervoltagerelease.getText().toString().trim());
                    // Total over recovery runs from (single over protection minus 400) times
                    // serial up to the current total over protection. With single over at 4250 and
                    // serial at 16, the floor is 3850 * 16 = 61600.
                    inputInRange = IsInputProtect(text, TotalOvervoltage, (MonomerOvervoltage - 400) * NowFragment.serial);
                    if (inputInRange)
                    {
                        showLoading();
                        paramSetEntity.setParams(0x11, 1, HexConvert.intToBytes(text / 10));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalOvervoltagerelease.setText(edTotalOvervoltagerelease.getText().toString().trim());
                        edTotalOvervoltagerelease.setText("");
                        TotalOvervoltagerelease = text;
                    }
                    else
                    {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),String.valueOf((MonomerOvervoltage - 400) * NowFragment.serial), String.valueOf(TotalOvervoltage)));
                        edTotalOvervoltagerelease.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_TotalDelayedvoltagerelease:// 总体过压延时
                if (!edTotalDelayedvoltagerelease.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalDelayedvoltagerelease.getText().toString().trim());
                    inputInRange = IsInputProtect(text,255,2);
                    if (inputInRange)
                    {
                        showLoading();
                        // 0x31 is the total over delay, the second value of the delay block.
                        paramSetEntity.setParams(0x31, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalDelayedvoltagerelease.setText(edTotalDelayedvoltagerelease.getText().toString().trim());
                        edTotalDelayedvoltagerelease.setText("");
                        TotalOverDelayed = text;
                    }
                    else
                    {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        edTotalDelayedvoltagerelease.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_TotalLowpressure: // 总体欠压保护值
                if (!edTotalLowpressure.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalLowpressure.getText().toString().trim());
                    // Total low protection runs from 2500 times serial, or 2000 times it for the
                    // lower set, up to the current total low recovery.
                    if (FullVoltage>4000)
                        inputInRange = IsInputProtect(text, TotalLowpressurerelease, 2500 * NowFragment.serial);
                    else
                        inputInRange = IsInputProtect(text, TotalLowpressurerelease, 2000 * NowFragment.serial);
                    if (inputInRange)
                    {
                        showLoading();
                        paramSetEntity.setParams(0x12, 1, HexConvert.intToBytes(text / 10));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalLowpressure.setText(edTotalLowpressure.getText().toString().trim());
                        edTotalLowpressure.setText("");
                        TotalLowpressure = text;
                    }
                    else
                    {
                        if (FullVoltage>4000)
                        { showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),String.valueOf(2500 * NowFragment.serial), String.valueOf(TotalLowpressurerelease) ));}
                        else
                        {showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust),String.valueOf(2000 * NowFragment.serial), String.valueOf(TotalLowpressurerelease) ));}

                        edTotalLowpressure.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_TotalLowpressurerelease:// 总体欠压恢复值
                if (!edTotalLowpressurerelease.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalLowpressurerelease.getText().toString().trim());
                    // Total low recovery runs from the current total low protection up to (single
                    // low protection plus 500) times serial. With single low at 2700 and serial at
                    // 16, the cap is 3200 * 16 = 51200.
                    inputInRange = IsInputProtect(text, (MonomerLowpressure + 500) * NowFragment.serial, TotalLowpressure);
                    if (inputInRange)
                    {
                        showLoading();
                        // 0x13, the fourth value of the voltage block, is also written as the
                        // entered value divided by ten.
                        paramSetEntity.setParams(0x13, 1, HexConvert.intToBytes(text / 10));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalLowpressurerelease.setText(edTotalLowpressurerelease.getText().toString().trim());
                        edTotalLowpressurerelease.setText("");
                        TotalLowpressurerelease = text;
                    }
                    else
                    {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf(TotalLowpressure) , String.valueOf((MonomerLowpressure + 500) * NowFragment.serial)));
                        edTotalLowpressurerelease.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_TotalDelayedvoltage: // 总体欠压延时
                if (!edTotalDelayedvoltage.getText().toString().trim().equals(""))
                {
                    int text = Integer.parseInt(edTotalDelayedvoltage.getText().toString().trim());
                    inputInRange =IsInputProtect(text,255,2);
                    if (inputInRange)
                    {
                        showLoading();
                        // 0x30, the first value of the delay block, is the total low delay.
                        paramSetEntity.setParams(0x30, 1, HexConvert.intToBytes(text));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        tv_TotalDelayedvoltage.setText(edTotalDelayedvoltage.getText().toString().trim());
                        edTotalDelayedvoltage.setText("");
                        TotalLowpresDelayed = text;
                    }
                    else
                    {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        edTotalDelayedvoltage.setText("");
                    }
                }
                else
                {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
        }
    }


    @Override
    protected void initData()
    {
        // BluetoothUtil's static QueueTag is set to this screen's tag before any command is
        // queued.
        BluetoothUtil.QueueTag = TAG;
        // Loading stays up until checkProcess has counted all three reads.
        showLoading();
        // Reads eight values from start 16, four from start 48 and one at 2. Each reply posts
        // 30000 plus its start register to timeHandler. All three share paramsResponse, so the
        // counter, not the send order, decides when the sync runs.
        protectionVoltageEntity = new BMSParamsCMDEntity(16, 8);
        protectionVoltageEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(protectionVoltageEntity);

        protectionDelayEntity = new BMSParamsCMDEntity(48, 4);
        protectionDelayEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(protectionDelayEntity);

        fullChargeEntity = new BMSParamsCMDEntity(2, 1);
        fullChargeEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(fullChargeEntity);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dropping pending messages stops queued parses or chain steps from touching views or
        // sending commands after the screen is gone.
        if (timeHandler != null)
        {
            timeHandler.removeCallbacksAndMessages(null);
        }

    }


    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event)
    {
        // Events are received but not acted on beyond the null check.
        if (event == null) return;
    }
    /**
     * Input Parameter judgment
     *
     * @return true if Min ≤ Input ≤ Max
     */
    private boolean IsInputProtect(int Input, int Max, int Min)
    {
        // Both bounds are inclusive. Callers pass Max before Min, so a pair with Min above Max
        // accepts nothing.
        return Input >= Min && Input <= Max;
    }

    /**
     * 记录读取请求的完成数
     **/
    private void checkProcess()
    {
        // Each of the three reads calls this once, from its handler case on success or from fail,
        // so zero is reached once. Any later call leaves the count negative and does nothing.
        paramProcess -= 1;
        if (paramProcess == 0 ) // 当所有的请求都做出响应了，再执行
        {
            //接口上报
            UpdateProtect();
            hideLoading();
        }
    }


    /**
     * 更新保护参数信息
     */
    private void UpdateProtect()
    {
        // Wraps the twelve values under the key deivceVoltageParam before handing them to
        // BleInfoUpdateHelper.
        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("deivceVoltageParam", toProtectJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 单体过压保护值 singleOvervoltageProtect double
     * 单体过压恢复值 singleOverpressureRecovery double
     * 单体过压延时 singleOverpressureDelay double
     * 单体欠压保护值 singleLowvoltageProtect double
     * 单体欠压恢复值 singleLowvoltageRecover double
     * 单体欠压延时 singleLowvoltageDelayed double
     * 总体过压保护值 allOvervoltageProtect double
     * 总体过压延时 allOverpressureDelay double
     * 总体过压恢复值 allOverpressureRecovery double
     * 总体欠压保护值 allLowvoltageProtect double
     * 总体欠压延时 allLowvoltageDelay double
     * 总体欠压恢复值 allLowvoltageRecover double
     * @return
     * @throws JSONException
     */
    public JSONObject toProtectJson() throws JSONException
    {
        JSONObject js = new JSONObject();
        // Values come from label text, so they keep the display units: totals at ten times the
        // register value, delays as raw register values. Key-to-label pairing matches onClick; for
        // example, singleOverpressureDelay reads tv_TotalDelayedrelease.
        js.put("singleOvervoltageProtect", Double.parseDouble(tv_MonomerOvervoltage.getText().toString().trim()));
        js.put("singleOverpressureRecovery", Double.parseDouble(tv_MonomerOvervoltagerelease.getText().toString().trim()));
        js.put("singleOverpressureDelay", Double.parseDouble(tv_TotalDelayedrelease.getText().toString().trim()));
        js.put("singleLowvoltageProtect", Double.parseDouble(tv_MonomerLowpressure.getText().toString().trim()));
        js.put("singleLowvoltageRecover", Double.parseDouble(tv_MonomerLowpressurerelease.getText().toString().trim()));
        js.put("singleLowvoltageDelayed", Double.parseDouble(tv_TotalDelayedpressure.getText().toString().trim()));
        js.put("allOvervoltageProtect", Double.parseDouble(tv_TotalOvervoltage.getText().toString().trim()));
        js.put("allOverpressureRecovery", Double.parseDouble(tv_TotalOvervoltagerelease.getText().toString().trim()));
        js.put("allOverpressureDelay", Double.parseDouble(tv_TotalDelayedvoltagerelease.getText().toString().trim()));
        js.put("allLowvoltageProtect", Double.parseDouble(tv_TotalLowpressure.getText().toString().trim()));
        js.put("allLowvoltageRecover", Double.parseDouble(tv_TotalLowpressurerelease.getText().toString().trim()));
        js.put("allLowvoltageDelay", Double.parseDouble(tv_TotalDelayedvoltage.getText().toString().trim()));
        return js;
    }
}
