/*
 * Reads a battery management system's current-protection settings over Bluetooth, shows them, and
 * writes edited values back. initData queues an IC-type read and several register reads; each
 * reply comes back through a response callback, which posts a message whose code is 30000 plus the
 * reply's start register. timeHandler decodes the bytes into text views, then calls checkProcess,
 * so the last reply syncs the values as JSON and hides the loading indicator. Every write follows
 * one chain: the click handler stores register and value in the shared paramSetEntity and sends
 * the factory-mode command; its success posts 32000, which sends the write; the write's success
 * posts 31000, which sends the close, and the close's reply shows the result. The second-level and
 * short-circuit settings are stored as table indices packed into nibbles, and their values are
 * looked up in tables held by icTypeCMD.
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
import com.teldavo.ble.entity.BMSICTypeCMDEntity;
import com.teldavo.ble.entity.BMSParamsCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.BottomSelectBean;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.HexConvert;
import com.teldavo.ble.view.MyBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: 电池电流参数设置页
 */
public class ElectricSettingsActivity extends BaseActivity {

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private final static String TAG = ElectricSettingsActivity.class.getName();
    private boolean inputInRange;
    private LinearLayout llyTwoElectric, llyShortProtection, llyShortDelay, mLlySecondProtection, mLlySecondDelay;
    /**
     * Read commands for the register blocks shown here, plus paramSetEntity, the single write
     * command that every edit reuses; because one instance carries all writes, its register and
     * value are set just before each factory-mode send.
     */
    private BMSParamsCMDEntity OCDelayEntity, chgdsgOCEntity, paramSetEntity, currentResistanceCMD, SCEntity;
    private EditText mEdCharCurrentProtection, mEdCharCurrentDelay, mEdCharCurrentRecoveryDelay;
    private EditText mEdShortRecoveryDelay, mEdDischargeProtection, mEdDischargeDelay, mEdDischargeRecoveryDelay;
    private TextView mTvCharCurrentProtection, mTvCharCurrentDelay, mTvCharCurrentRecoveryDelay;
    private TextView mTvDischargeProtection, mTvDischargeDelay, mTvDischargeRecoveryDelay;
    private TextView mTvSetCharCurrentProtection, mTvSetCharCurrentDelay, mTvSetCharCurrentRecoveryDelay;
    private TextView mTvSetDischargeProtection, mTvSetDischargeDelay, mTvSetDischargeRecoveryDelay;
    private TextView mTvSecondaryprotection, mTvSecondaryDelay, mTvShortprotection, mTvShortprotectionDelay, mTvShortRecoveryDelay;
    private Switch mTvSecondaryprotectionvalue;
    private TextView tvTwoElectric;
    /**
     * Index into icTypeCMD.ocDelayArray; it is the low nibble of register 40 and is written back
     * packed with ocIndex.
     */
    private int ocDelayedIndex;
    /**
     * Second-level scheme flag: bit 7 of reply byte 5, which is the top bit of the 16-bit word
     * written as 0x8000 to register 41; it also selects which tables setCurrentInfo builds.
     */
    private boolean isDouble = false;
    private byte[] WriteLine = {};
    /**
     * Count of read responses still expected. checkProcess decrements it once each params reply is
     * shown, or on its failure, and at zero it syncs the values and hides the loading indicator.
     * initData sends four params reads.
     */
    private int paramProcess = 4;
    /**
     * Sampling resistance decoded from the 0x1C reply in tenths; the 0x28 decode passes whatever
     * it holds at that moment to setCurrentInfo, so it is still 0 if that reply has not arrived
     * yet.
     */
    private float Detectionresistance = 0;
    private BMSICTypeCMDEntity icTypeCMD;
    /**
     * Indices into icTypeCMD.ocArray, scArray and scDelayArray, read from nibbles of the 0x28
     * block and written back in the same packing; toElectricJson reports these indices, not the
     * table values.
     */
    private int ocIndex, scIndex, scDelayedIndex;
    //底部弹出菜单窗临时数据init
    List<BottomSelectBean> listElectric = new ArrayList<BottomSelectBean>();
    /**
     * Backing lists for the bottom-sheet pickers. The SetList methods clear and refill them in
     * place, and ShowDialog hands over the instance itself, so a picker opened after the 0x28
     * reply shows the current tables and selection.
     */
    List<BottomSelectBean> listShortValue = new ArrayList<BottomSelectBean>();
    List<BottomSelectBean> listShortDelay = new ArrayList<BottomSelectBean>();
    List<BottomSelectBean> listSecondary = new ArrayList<BottomSelectBean>();
    List<BottomSelectBean> listSecondaryDelay = new ArrayList<BottomSelectBean>();
    /**
     * Created once in initView; together with paramSetEntity they form the open, write, close
     * sequence that every setting change goes through.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity; all decoding, view updates and the follow-on sends of the write
     * chain run there, in message order. Codes of 30000 plus a start register are read replies;
     * 32000 and 31000 are the write and close steps.
     */
    Handler timeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                default:
                    break;
                // Last step of a successful write: close factory mode; closeFactoryResponse then
                // reports the outcome.
                case 31000:
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 30002:
                    break;
                // Reply to the 0x18 read of two registers. Data words start at byte 3, high byte
                // first; the high byte is left signed, so each word reads as a signed 16-bit
                // value, which is then scaled by 10.
                case 30024:
                    byte[] ElectricalParams_1 = chgdsgOCEntity.returnContent;
                    // Example: bytes 0x05, 0xDC give 5*256 + 220 = 1500, shown as 15000; for
                    // discharge, bytes 0xFA, 0x24 give -6*256 + 36 = -1500, shown as -15000, which
                    // is why that field is entered as a negative number.
                    float Chargevalue = 10.0f * ((ElectricalParams_1[3]<<8) + (ElectricalParams_1[4]&0xFF));
                    float Dischargevalue = 10.0f * ((ElectricalParams_1[5]<<8) + (ElectricalParams_1[6]&0xFF));
                    mTvCharCurrentProtection.setText(CommonUtil.formatFloat(Chargevalue,0));//充电过流保护值
                    mTvDischargeProtection.setText(CommonUtil.formatFloat(Dischargevalue,0));//放电过流保护值
                    checkProcess();
                    break;
                case 30052:
                    byte[] ElectricalParams_2 = OCDelayEntity.returnContent;
                    // Reply to the 0x34 read of four registers, 52 to 55 in order: charge delay,
                    // charge recovery delay, discharge delay, discharge recovery delay. Each is
                    // one signed word shown unscaled, and the matching set buttons write the same
                    // register numbers.
                    float ChargeDelayed = ((ElectricalParams_2[3]<<8) + (ElectricalParams_2[4]&0xFF));
                    float ChargeDelayedRelease = ((ElectricalParams_2[5]<<8) + (ElectricalParams_2[6]&0xFF));
                    float DischargeDelayed = ((ElectricalParams_2[7]<<8) + (ElectricalParams_2[8]&0xFF));
                    float DischargeDelayedRelease = ((ElectricalParams_2[9]<<8) + (ElectricalParams_2[10]&0xFF));
                    mTvCharCurrentDelay.setText(CommonUtil.formatFloat(ChargeDelayed,0));//充电过流保护延时
                    mTvCharCurrentRecoveryDelay.setText(CommonUtil.formatFloat(ChargeDelayedRelease,0));//充电过流延时恢复
                    mTvDischargeDelay.setText(CommonUtil.formatFloat(DischargeDelayed,0));//放电过流保护延时
                    mTvDischargeRecoveryDelay.setText(CommonUtil.formatFloat(DischargeDelayedRelease,0));//放电过流延时恢复
                    checkProcess();
                    break;
                case 30040:
                    // Reply to the 0x28 read of four registers, 40 to 43. Word 40 (bytes 3 and 4)
                    // holds the second-level value and delay indices; word 41 (bytes 5 and 6)
                    // holds the scheme flag in its top bit and the short-circuit value and delay
                    // indices; word 43 (bytes 9 and 10) is the short-circuit recovery delay.
                    byte[] ElectricalParams_3 = SCEntity.returnContent;
                    // The second-level row is shown only when the IC type is 0; any other type
                    // hides it.
                    if(icTypeCMD.getIcType() == 0){
                        llyTwoElectric.setVisibility(View.VISIBLE);
                    }
                    else{
                        llyTwoElectric.setVisibility(View.GONE);
                    }
                    isDouble = ((ElectricalParams_3[5] >> 7) & 0x01) == 1;//二级方案
                    // Each index is one nibble. Example: byte 6 = 0x32 gives scIndex 3 from the
                    // high nibble and scDelayedIndex 2 from the low nibble; the 0x0F mask removes
                    // the sign bits that promoting a negative byte to int adds.
                    scDelayedIndex = ElectricalParams_3[6] & 0x0F;//短路保护延时 idx
                    scIndex = (ElectricalParams_3[6]>>>4) & 0x0F;//短路保护值 idx
                    ocDelayedIndex =  ElectricalParams_3[4] & 0x0F;// 二级过流保护延时
                    ocIndex =  (ElectricalParams_3[4]>>>4) & 0x0F;//二级过流保护值
                    // The tables must be rebuilt for the current resistance and scheme before the
                    // lists and labels below read them.
                    icTypeCMD.setCurrentInfo(Detectionresistance, isDouble);//数据更新
                    // The lists are built from the indices as read, before the clamping below, so
                    // an index past a table's end marks no list item, while the labels use the
                    // table's last entry.
                    SetListSecondaryValue(ocIndex);
                    SetListSecondaryDelay(ocDelayedIndex);
                    SetListShortDelay(scDelayedIndex);
                    SetListShortValue(scIndex);
                    // setChecked is not a click, so showing the read flag sends no write; only a
                    // user click on the switch reaches the toggle branch in onClickElectric.
                    mTvSecondaryprotectionvalue.setChecked(isDouble);
                    // Clamps each index to its table's last slot so the array lookups below stay
                    // in bounds; the clamped value is what later writes and the JSON carry.
                    if(ocIndex>(icTypeCMD.ocArray.length - 1)) ocIndex = icTypeCMD.ocArray.length - 1;
                    if(ocDelayedIndex>(icTypeCMD.ocDelayArray.length - 1)) ocDelayedIndex = icTypeCMD.ocDelayArray.length - 1;
                    if(scIndex>(icTypeCMD.scArray.length - 1)) scIndex = icTypeCMD.scArray.length - 1;
                    if(scDelayedIndex>(icTypeCMD.scDelayArray.length - 1)) scDelayedIndex = icTypeCMD.scDelayArray.length - 1;
                    mTvSecondaryprotection.setText(Integer.toString(icTypeCMD.ocArray[ocIndex]));// 二级过流保护值
                    mTvSecondaryDelay.setText(Float.toString(icTypeCMD.ocDelayArray[ocDelayedIndex]));// 二级过流保护延时
                    mTvShortprotection.setText(Integer.toString(icTypeCMD.scArray[scIndex]));// 短路保护值
                    mTvShortprotectionDelay.setText(Float.toString(icTypeCMD.scDelayArray[scDelayedIndex]));// 短路保护延时
                    // Word 43, signed and shown unscaled.
                    float ShortCirDelayed = ((ElectricalParams_3[9]<<8) + (ElectricalParams_3[10]&0xFF));
                    mTvShortRecoveryDelay.setText(CommonUtil.formatFloat(ShortCirDelayed,0));// 短路保护延时恢复
                    checkProcess();
                    break;
                case 30028://采样电阻
                    // Reply to the 0x1C read: one signed word divided by 10, so bytes 0x00, 0x0A
                    // give 1.0.
                    Detectionresistance = ((currentResistanceCMD.returnContent[3]<<8) + (currentResistanceCMD.returnContent[4]&0xFF)) / 10.0f;
                    checkProcess();
                    break;
                // Factory mode is open: send the pending write held in paramSetEntity.
                case 32000:
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
            }
        }
    };

    /**
     * Shared by the four register reads; it forwards success to timeHandler and counts failures,
     * so the loading indicator still clears.
     */
    private ICMDResponse paramsResponse = new ICMDResponse(){
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity)cmdEntity;
            // The shift binds before the mask, so (returnContent[0] << 8) & 0xFF is always 0 and
            // cmdStart is the unsigned value of byte 1 alone.
            int cmdStart = ((cmdEntity.returnContent[0]<<8&0xFF) + (cmdEntity.returnContent[1]&0xFF));
            Log.i(TAG,"params return :" + paramsCMDEntity.cmdStart +
                    "   " + cmdStart + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent,cmdEntity.returnContent.length));
            // Each read lands on its own handler case: 0x18 gives 30024, 0x34 gives 30052, 0x28
            // gives 30040 and 0x1C gives 30028.
            timeHandler.sendEmptyMessage(cmdStart + 30000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed read still counts down, so after the last reply the JSON sync runs with
            // whatever the labels hold.
            checkProcess();
        }
    };

    private ICMDResponse icTypeResponse = new ICMDResponse(){
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Code 30020 matches no case in timeHandler and falls to the default branch; the IC
            // type itself is read from icTypeCMD when the 0x28 reply is decoded.
            timeHandler.sendEmptyMessage(30020);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            timeHandler.sendEmptyMessage(30020);
        }
    };

    /**
     * Outcome of the register write, which is sent only after factory mode has opened.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse(){
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Queues the close as a handler message instead of sending it from this callback.
            timeHandler.sendEmptyMessage(31000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // Factory mode is open, so it is closed again.
            writeFailed = true;
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    };
    /**
     * Opening factory mode is the first step of each write; if it fails, nothing is written and no
     * close is sent on this path.
     */
    private ICMDResponse factoryResponse = new ICMDResponse(){
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // Clears a failure left by an earlier write, so the close reports this one.
            writeFailed = false;
            timeHandler.sendEmptyMessage(32000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    private ICMDResponse closeFactoryResponse = new ICMDResponse(){
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            // A close that succeeds after a failed write still reports failure, through
            // writeFailed.
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed close reports failure even when the write itself succeeded.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_electric_setting;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = (FrameLayout) findViewById(R.id.fl_top_back);
        ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(this.getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = (RelativeLayout) findViewById(R.id.lly_top_title_bg);
        // The page title comes from the intent extra stored under Constant_xx.KEY_Activity_Title.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title),"", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });


        llyTwoElectric = (LinearLayout) findViewById(R.id.lly_two_electric);
        tvTwoElectric = (TextView) findViewById(R.id.tv_two_electric);
        llyShortProtection = (LinearLayout) findViewById(R.id.lly_short_protection);
        llyShortDelay = (LinearLayout) findViewById(R.id.lly_short_delay);
        mLlySecondProtection = (LinearLayout) findViewById(R.id.lly_second_protection);
        mLlySecondDelay = (LinearLayout) findViewById(R.id.lly_second_delay);

        mTvCharCurrentProtection = (TextView) findViewById(R.id.tv_CharCurrentProtection);//充电过流保护值
        mTvCharCurrentDelay = (TextView) findViewById(R.id.tv_CharCurrentDelay);//充电过流保护延时
        mTvCharCurrentRecoveryDelay = (TextView) findViewById(R.id.tv_CharCurrentRecoveryDelay);//充电过流延时恢复
        mTvDischargeProtection = (TextView) findViewById(R.id.tv_DischargeProtection);//放电过流保护值
        mTvDischargeDelay = (TextView) findViewById(R.id.tv_DischargeDelay);//放电过流保护延时
        mTvDischargeRecoveryDelay = (TextView) findViewById(R.id.tv_DischargeRecoveryDelay);//放电过流延时恢复

        mTvSecondaryprotectionvalue = (Switch) findViewById(R.id.tv_Secondaryprotectionvalue);//二级过流保护方案
        mTvSecondaryprotection = (TextView) findViewById(R.id.tv_Secondaryprotection);//二级过流保护值
        mTvSecondaryDelay = (TextView) findViewById(R.id.tv_SecondaryDelay);//二级过流保护延时
        mTvShortprotection = (TextView) findViewById(R.id.tv_Shortprotection);//短路保护值
        mTvShortprotectionDelay = (TextView) findViewById(R.id.tv_ShortprotectionDelay);//短路保护延时
        mTvShortRecoveryDelay = (TextView) findViewById(R.id.tv_ShortRecoveryDelay);//短路保护延时恢复


        mEdCharCurrentProtection = (EditText) findViewById(R.id.ed_CharCurrentProtection);//充电过流保护值
        mEdCharCurrentDelay = (EditText) findViewById(R.id.ed_CharCurrentDelay);//充电过流保护延时
        mEdCharCurrentRecoveryDelay = (EditText) findViewById(R.id.ed_CharCurrentRecoveryDelay);//充电过流延时恢复

        mEdDischargeProtection = (EditText) findViewById(R.id.ed_DischargeProtection);//放电过流保护值
        mEdDischargeDelay = (EditText) findViewById(R.id.ed_DischargeDelay);//放电过流保护延时
        mEdDischargeRecoveryDelay = (EditText) findViewById(R.id.ed_DischargeRecoveryDelay);//放电过流延时恢复
        mEdShortRecoveryDelay = (EditText) findViewById(R.id.ed_ShortRecoveryDelay);// 短路保护延时恢复

        mTvSetCharCurrentProtection = (TextView) findViewById(R.id.tv_set_CharCurrentProtection);//充电过流保护值-设置
        mTvSetCharCurrentDelay = (TextView) findViewById(R.id.tv_set_CharCurrentDelay);//充电过流保护延时-设置
        mTvSetCharCurrentRecoveryDelay = (TextView) findViewById(R.id.tv_set_CharCurrentRecoveryDelay);//充电过流延时恢复-设置

        mTvSetDischargeProtection = (TextView) findViewById(R.id.tv_set_DischargeProtection);//放电过流保护值-设置
        mTvSetDischargeDelay = (TextView) findViewById(R.id.tv_set_DischargeDelay);//放电过流保护延时-设置
        mTvSetDischargeRecoveryDelay = (TextView) findViewById(R.id.tv_set_DischargeRecoveryDelay);//放电过流延时恢复-设置

        // The write-chain entities are built here, before initData and before any click, because
        // the handler and the response callbacks use them.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        paramSetEntity = new BMSParamsCMDEntity();
        // setWriteMode turns this params entity into a write; the read entities in initData do not
        // call it.
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);

    }

    @Override
    protected void initData() {
        // Stores this page's class name in BluetoothUtil.QueueTag before any command is sent.
        BluetoothUtil.QueueTag=TAG;
        // The indicator stays up until checkProcess reaches zero or the IC-type read fails.
        showLoading();

        icTypeCMD = new BMSICTypeCMDEntity();
        icTypeCMD.setCmdResponse(icTypeResponse);
        // The IC-type entity is sent first, since decoding the 0x28 reply reads its type and its
        // tables.
        BluetoothUtil.getInstance().send(icTypeCMD);

        // The sampling resistance is requested before the 0x28 block, because the tables built
        // when that block is decoded depend on it.
        currentResistanceCMD = new BMSParamsCMDEntity(0x1C, 1);//采样电阻
        currentResistanceCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(currentResistanceCMD);


        // Arguments are start register and register count; each count matches the words its decode
        // case reads: 2 for 0x18, 4 for 0x34 and 4 for 0x28.
        chgdsgOCEntity = new BMSParamsCMDEntity(0x18,2);//充放电过流保护值
        chgdsgOCEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(chgdsgOCEntity);

        OCDelayEntity = new BMSParamsCMDEntity(0x34,4);//充放电过流保护延时/充放电过流保护恢复延时
        OCDelayEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(OCDelayEntity);

        SCEntity = new BMSParamsCMDEntity(0x28,4);//短路保护
        SCEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(SCEntity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages, so no decode or write-chain step touches views or sends after
        // the page is destroyed.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 用于短路保护延时初始化列表
     * @param id
     * @return
     */
    private List<BottomSelectBean> SetListShortDelay(int id){
        // RefreshList marks the item whose itemid equals id.
        listShortDelay.clear();
        // One entry per table slot: the name is the value as text and the item id is the slot
        // index, so the row a user taps equals the index written to the device.
        for (int i = 0; i < icTypeCMD.scDelayArray.length; i++) {
            if (id == i) {
                listShortDelay.add(new BottomSelectBean(true,
                        Float.toString(icTypeCMD.scDelayArray[i]), i,Integer.toString(i)));
            } else {
                listShortDelay.add(new BottomSelectBean(false,
                        Float.toString(icTypeCMD.scDelayArray[i]), i,Integer.toString(i)));
            }
        }
        return RefreshList(listShortDelay,id);
    }

    /**
     * 用于短路保护值初始化列表
     * @param id
     * @return
     */
    private List<BottomSelectBean> SetListShortValue(int id){
        listShortValue.clear();
        for (int i = 0; i < icTypeCMD.scArray.length; i++) {
            if (id == i) {
                listShortValue.add(new BottomSelectBean(true,
                        Float.toString(icTypeCMD.scArray[i]), i,Integer.toString(i)));
            } else {
                listShortValue.add(new BottomSelectBean(false,
                        Float.toString(icTypeCMD.scArray[i]), i,Integer.toString(i)));
            }
        }
        return RefreshList(listShortValue,id);
    }

    /**
     * 用于电流单位切换后的列表转换
     * @param sList
     * @return
     */
    private List<BottomSelectBean> SetListElectric(List<BottomSelectBean> sList){
        // Copies sList with each item name parsed as an integer and doubled, keeping select state,
        // id and line; "50" becomes "100". Names must be plain integer text, or parseInt throws.
        listElectric.clear();
        for (int i = 0; i < sList.size(); i++) {
            listElectric.add(new BottomSelectBean(sList.get(i).isItemSelect(),
                    String.valueOf(Integer.parseInt(sList.get(i).getItemName()) * 2),
                    sList.get(i).getItemid(),sList.get(i).getItemline()));
        }
        return listElectric;
    }

    /**
     * 用于二级过流保护延时列表初始化列表
     * @param id
     * @return
     */
    private List<BottomSelectBean> SetListSecondaryDelay(int id){
        listSecondaryDelay.clear();
        for (int i = 0; i < icTypeCMD.ocDelayArray.length; i++) {
            if (id == i) {
                listSecondaryDelay.add(new BottomSelectBean(true,
                        Float.toString(icTypeCMD.ocDelayArray[i]), i,Integer.toString(i)));
            } else {
                listSecondaryDelay.add(new BottomSelectBean(false,
                        Float.toString(icTypeCMD.ocDelayArray[i]), i,Integer.toString(i)));
            }
        }
        return RefreshList(listSecondaryDelay,id);
    }

    /**
     * 用于二级过流保护值初始化列表
     * @param id
     * @return
     */
    private List<BottomSelectBean> SetListSecondaryValue(int id){
        listSecondary.clear();
        for (int i = 0; i < icTypeCMD.ocArray.length; i++) {
            if (id == i) {
                listSecondary.add(new BottomSelectBean(true,
                        Float.toString(icTypeCMD.ocArray[i]), i,Integer.toString(i)));
            } else {
                listSecondary.add(new BottomSelectBean(false,
                        Float.toString(icTypeCMD.ocArray[i]), i,Integer.toString(i)));
            }
        }
        return RefreshList(listSecondary,id);
    }

    /**
     * 重置不在可选列表内的可选区
     * @param mList 本身列表
     * @param id  选中的id
     * @return 新列表
     */
    private List<BottomSelectBean> RefreshList(List<BottomSelectBean> mList,int id){
        // Marks only the items whose id equals id and clears the rest; an id that matches no item
        // leaves the whole list unselected.
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getItemid() == id) {
                mList.get(i).setItemSelect(true);
            } else {
                mList.get(i).setItemSelect(false);
            }
        }
        return mList;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Delivered on the main thread; it only checks for a null event and does nothing else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        if(event == null){
            return;
        }
    }

    /**
     * 设置充电过流保护值-保护延时-恢复延时
     *
     * @param view
     */
    public void onClickElectric(View view) {
        // Picker rows open a bottom sheet; set buttons validate the paired EditText and start the
        // write chain. Each write branch sets paramSetEntity before sending factoryModeCMDEntity,
        // because the 32000 step sends whatever paramSetEntity holds at that moment.
        switch (view.getId()) {
            case R.id.lly_second_delay:
                ShowDialog(getString(R.string.txt_Secondaryoverdelay), listSecondaryDelay);
                break;
            case R.id.lly_second_protection:
                ShowDialog(getString(R.string.txt_Secondaryprotection), listSecondary);
                break;
            case R.id.lly_short_delay:
                ShowDialog(getString(R.string.txt_Shortcircuitprotectiondelay), listShortDelay);
                break;
            case R.id.lly_short_protection:
                ShowDialog(getString(R.string.txt_Shortcircuitprotection), listShortValue);
                break;
            case R.id.tv_Secondaryprotectionvalue://二级过流保护是否启用
            {
                // Toggling the scheme rebuilds the tables and their lists, so the same stored
                // indices now show values from the new tables.
                isDouble = mTvSecondaryprotectionvalue.isChecked();
                icTypeCMD.setCurrentInfo(Detectionresistance, isDouble);
                SetListSecondaryValue(ocIndex);
                SetListSecondaryDelay(ocDelayedIndex);
                SetListShortDelay(scDelayedIndex);
                SetListShortValue(scIndex);
                mTvSecondaryprotection.setText(Integer.toString(icTypeCMD.ocArray[ocIndex]));
                mTvSecondaryDelay.setText(Float.toString(icTypeCMD.ocDelayArray[ocDelayedIndex]));
                mTvShortprotection.setText(Integer.toString(icTypeCMD.scArray[scIndex]));
                mTvShortprotectionDelay.setText(Float.toString(icTypeCMD.scDelayArray[scDelayedIndex]));
                // Register 41 packs the short-circuit value index into bits 4 to 7, the delay
                // index into bits 0 to 3 and the scheme flag into bit 15; example: indices 3 and 2
                // with the scheme on give 0x8032.
                int registerValue = ((scIndex << 4) | scDelayedIndex) | (isDouble ? 0x8000 : 0);
                paramSetEntity.setParams(41, 1, HexConvert.intToBytes(registerValue));
                BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            }
            break;
            case R.id.tv_set_CharCurrentDelay:
            {
                // Empty input shows a prompt and sends nothing.
                if (!mEdCharCurrentDelay.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdCharCurrentDelay.getText().toString().trim());
                    // All delay fields use the same bounds, 255 and 2, and the same range message.
                    inputInRange = BleCommand.IsInputProtect(lineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        // Register 52 is the charge delay, the first word of the 0x34 block;
                        // delays are written unscaled, as they are shown.
                        paramSetEntity.setParams(52, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        // The label takes the new value at once, before the device answers; a
                        // failed write does not restore the old text.
                        mTvCharCurrentDelay.setText(mEdCharCurrentDelay.getText().toString().trim());//充电过流保护延时
                        mEdCharCurrentDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdCharCurrentDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
            break;
            case R.id.tv_set_CharCurrentProtection:
            {
                if (!mEdCharCurrentProtection.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdCharCurrentProtection.getText().toString().trim());
                    // The check gets 32760 and 10000, the ends named in the range message below.
                    inputInRange = BleCommand.IsInputProtect(lineNum, 32760, 10000);
                    if (inputInRange) {
                        showLoading();
                        // Divided by 10 to undo the ×10 read decode: 15000 is written as 1500 to
                        // register 24, and integer division drops the last digit, so 15005 also
                        // writes 1500.
                        paramSetEntity.setParams(24, 1, HexConvert.intToBytes(lineNum / 10));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvCharCurrentProtection.setText(mEdCharCurrentProtection.getText().toString().trim());//充电过流保护值
                        mEdCharCurrentProtection.setText("");
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween),"10000~32760"));
                        mEdCharCurrentProtection.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
            break;
            case R.id.tv_set_CharCurrentRecoveryDelay:
            {
                if (!mEdCharCurrentRecoveryDelay.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdCharCurrentRecoveryDelay.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(lineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x35,lineNum);
                        // Register 53, the charge recovery delay, written unscaled.
                        paramSetEntity.setParams(53, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvCharCurrentRecoveryDelay.setText(mEdCharCurrentRecoveryDelay.getText().toString().trim());//充电过流延时恢复
                        mEdCharCurrentRecoveryDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdCharCurrentRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
            break;
            case R.id.tv_set_DischargeDelay:
            {
                if (!mEdDischargeDelay.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdDischargeDelay.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(lineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x36, lineNum);
                        // Register 54, the discharge delay, written unscaled.
                        paramSetEntity.setParams(54, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeDelay.setText(mEdDischargeDelay.getText().toString().trim());//放电过流保护延时
                        mEdDischargeDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
            break;
            case R.id.tv_set_DischargeProtection:
            {
                if (!mEdDischargeProtection.getText().toString().trim().equals("")) {
                    // The discharge limit is entered as a negative number, and the check bounds it
                    // between -32760 and -10000, as the message shows. Dividing by 10 matches the
                    // signed ×10 decode on read, so -15000 is sent as -1500.
                    int lineNum;
                    try {
                        lineNum = BleCommand.StrTransInt(mEdDischargeProtection.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        lineNum = 0; // a lone "-" is no number: out of range, so refused below
                    }
                    inputInRange = BleCommand.IsInputProtect(lineNum, -10000, -32760);
                    if (inputInRange) {
                        showLoading();
                        paramSetEntity.setParams(25, 1, HexConvert.intToBytes(lineNum / 10));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeProtection.setText(mEdDischargeProtection.getText().toString().trim());//放电过流保护值
                        mEdDischargeProtection.setText("");
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween),"-10000~-32760"));
                        mEdDischargeProtection.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
            break;
            case R.id.tv_set_DischargeRecoveryDelay:
            {
                if (!mEdDischargeRecoveryDelay.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdDischargeRecoveryDelay.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(lineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x37,lineNum);
                        // Register 55, the discharge recovery delay, written unscaled.
                        paramSetEntity.setParams(55, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvDischargeRecoveryDelay.setText(mEdDischargeRecoveryDelay.getText().toString().trim());//放电过流延时恢复
                        mEdDischargeRecoveryDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
            break;
            case R.id.tv_set_ShortRecoveryDelay:
            {
                if (!mEdShortRecoveryDelay.getText().toString().trim().equals("")) {
                    int lineNum = Integer.parseInt(mEdShortRecoveryDelay.getText().toString().trim());
                    inputInRange = BleCommand.IsInputProtect(lineNum, 255, 2);
                    if (inputInRange) {
                        showLoading();
                        // Register 43, the short-circuit recovery delay, which is the last word of
                        // the 0x28 block.
                        paramSetEntity.setParams(43, 1, HexConvert.intToBytes(lineNum));
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mTvShortRecoveryDelay.setText(mEdShortRecoveryDelay.getText().toString().trim());// 短路保护延时恢复
                        mEdShortRecoveryDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdShortRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
            break;
        }
    }

    /**
     * 弹出公用底部弹窗
     * @param title 标题
     * @param mListData 数据
     */
    private void ShowDialog(String title, List<BottomSelectBean> mListData) {
        // The dialog tells which picker it serves only by its title, so each branch below compares
        // against the same string resource onClickElectric passed in, and the four titles must
        // stay distinct.
        MyBottomSheetDialog dialog = new MyBottomSheetDialog(getActivity(), title, mListData);
        dialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
            @Override
            public void onClickCheck(View v, int position, boolean isChecked) {
                // position is the tapped row, which equals the table index because the lists are
                // built in table order.
                showLoading();
                if (title.equals(getString(R.string.txt_Secondaryprotection))) {//二级过流保护值
                    ocIndex = position;
                    // Register 40 packs the second-level value index into the high nibble and the
                    // delay index into the low nibble, with no flag bit; example: 2 and 5 give
                    // 0x25. Changing either picker rewrites both, using the other's stored index.
                    int registerValue = (ocIndex<<4) + ocDelayedIndex;
                    paramSetEntity.setParams(40, 1, HexConvert.intToBytes(registerValue));
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    mTvSecondaryprotection.setText(Integer.toString(icTypeCMD.ocArray[position]));
                } else if (title.equals(getString(R.string.txt_Secondaryoverdelay))) {//二级过流保护延时
                    ocDelayedIndex = position;
                    int registerValue = (ocIndex<<4) + ocDelayedIndex;
                    paramSetEntity.setParams(40, 1, HexConvert.intToBytes(registerValue));
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    mTvSecondaryDelay.setText(Float.toString(icTypeCMD.ocDelayArray[position]));
                } else if (title.equals(getString(R.string.txt_Shortcircuitprotection))) {//短路保护值
                    scIndex = position;
                    // Register 41 is rewritten with the current scheme flag kept, so picking a
                    // short-circuit value leaves the second-level scheme as it is.
                    int registerValue = ((scIndex << 4) | scDelayedIndex) | (isDouble ? 0x8000 : 0);
                    paramSetEntity.setParams(41, 1, HexConvert.intToBytes(registerValue));
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    mTvShortprotection.setText(Integer.toString(icTypeCMD.scArray[position]));
                } else if (title.equals(getString(R.string.txt_Shortcircuitprotectiondelay))) {//短路保护延时
                    scDelayedIndex = position;
                    int registerValue = ((scIndex<<4) | scDelayedIndex) | (isDouble ? 0x8000 : 0);
                    paramSetEntity.setParams(41, 1, HexConvert.intToBytes(registerValue));
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    mTvShortprotectionDelay.setText(Float.toString(icTypeCMD.scDelayArray[position]));
                }
            }
        });
        dialog.show();
    }

    /**
     * 检查所有读取的动作是否完成
     */
    private void checkProcess(){
        // Called from each read reply and each read failure; only the call that reaches exactly
        // zero syncs, and any later call drives the counter negative and does nothing.
        paramProcess --;
        if(paramProcess == 0){
            UpdateElectric();
            hideLoading();
        }
    }

    /**
     * 同步电池电流配置参数
     * */
    private void UpdateElectric() {
        // Called only from checkProcess, so it runs once per page, after the reads have settled.
        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("electricityParam", toElectricJson());
            // A JSONException while building the object is printed and the sync is skipped.
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 电流参数转为 JSON
     * @return
     * @throws JSONException
     */
    public JSONObject toElectricJson() throws JSONException {
        // Builds the object from the labels rather than from the raw replies, so each label's text
        // must parse as a number.
        JSONObject js = new JSONObject();
        js.put("occhg", Double.parseDouble(mTvCharCurrentProtection.getText().toString().trim()));
        js.put("chargeOvercurrentDelay", Double.parseDouble(mTvCharCurrentDelay.getText().toString().trim()));
        js.put("chargeOvercurrentRecoverDelay", Double.parseDouble(mTvCharCurrentRecoveryDelay.getText().toString().trim()));
        js.put("dischargeOvercurrentProtect", Double.parseDouble(mTvDischargeProtection.getText().toString().trim()));
        js.put("dischargeOvercurrentDelay", Double.parseDouble(mTvDischargeDelay.getText().toString().trim()));
        js.put("dischargeOvercurrentRecoverDelay", Double.parseDouble(mTvDischargeRecoveryDelay.getText().toString().trim()));
        // The scheme flag goes out as 1 or 0, and the second-level and short-circuit settings as
        // table indices, not the values the labels show.
        js.put("level2OvercurrentProtectV", isDouble ? 1 : 0);
        js.put("level2OvercurrentProtect", ocIndex);
        js.put("leve2OvercurrentDelay", ocDelayedIndex);
        js.put("shortcircuiProtect", scIndex);
        js.put("shortcircuiProtectDelay", scDelayedIndex);
        js.put("shortcircuiProtectRecoverDelay", Double.parseDouble(mTvShortRecoveryDelay.getText().toString().trim()));
        return js;
    }

}
