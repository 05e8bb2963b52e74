/*
 * Lists per-cell voltages read over BLE and lets the user send a calibration value for one cell.
 * Each accepted input sends three BLE commands in order: factoryModeCMDEntity, an adjust command
 * for that row, then closeFactoryModeCMDEntity. All three report to one shared ICMDResponse, which
 * counts their success callbacks in resProcess. When the reply with cmd 0x01 arrives, it posts
 * 20001 to mHandler if the count is 3 and 20002 otherwise. On 20001 the voltages are read again,
 * and 1.5 s later the list and adapter are rebuilt. The rows come from
 * Constant_xx.NowsingleVoltageBeanList and are replaced by BluetoothUtil's voltage entity when
 * that entity holds a list.
 */
package com.teldavo.ble.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.adapter.VoltageAdapter;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.entity.BMSAdjustCMDEntity;
import com.teldavo.ble.entity.BMSCloseFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSFactoryModeCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.entity.ResistanceItemBean;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.HexConvert;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoltageCalibrationActivity extends BaseActivity {

    private final static String TAG = VoltageCalibrationActivity.class.getName();

    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private FrameLayout flTopBack;

    private LinearLayout llyRootParamsTitle;

    private VoltageAdapter voltageAdapter;
    private RecyclerView recyclerViewVoltage;

    private List<ResistanceItemBean> voltageItemBeanList = new ArrayList<>();
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;

    private BMSAdjustCMDEntity adjustCMDEntity;
    private byte[] WriteLine = new byte[]{};
    /**
     * Holds the result of the latest range check made in onButtonClick.
     */
    private boolean inputInRange;
    /**
     * Counts success callbacks for the calibration in progress; it is reset to 0 before each
     * three-command send and again on success.
     */
    private int resProcess = 0;


    private RelativeLayout llyTopTitleBg;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_connect_resistance;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));

        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title),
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

        llyRootParamsTitle = findViewById(R.id.lly_root_params_title);
        llyRootParamsTitle.setVisibility(View.GONE);
        recyclerViewVoltage = findViewById(R.id.rv_resistance);
        recyclerViewVoltage.setLayoutManager(new LinearLayoutManager(getActivity()));


        if (Constant_xx.NowsingleVoltageBeanList != null) {
            // The field now refers to the shared list object itself, so the clear and adds below
            // change the shared list too.
            voltageItemBeanList = Constant_xx.NowsingleVoltageBeanList;
            voltageAdapter = new VoltageAdapter(voltageItemBeanList, getActivity());
            recyclerViewVoltage.setAdapter(voltageAdapter);
        }


        // When the BLE voltage list exists it replaces any shared list; before the first cell
        // voltage reply there is none. Volts are multiplied by 1000 for display in mV, e.g. 3.65 V
        // shows as 3650 mV; the label number is the index plus 1.
        if (BluetoothUtil.getInstance().getVoltageCMDEntity() != null && BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList() != null) {
            voltageItemBeanList.clear();
            for (int i = 0; i < BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().size(); i++) {
                voltageItemBeanList.add(new ResistanceItemBean(i, String.format(getResources().getString(R.string.txt_voltage_calibration), (i + 1)), BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().get(i).voltage * 1000, "mV"));
            }
            voltageAdapter = new VoltageAdapter(voltageItemBeanList, getActivity());
            recyclerViewVoltage.setAdapter(voltageAdapter);
        }


        // These two entities are created once and reused for every calibration. cmdResponse is
        // already set here because field initializers run when the activity is constructed, before
        // initView.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(cmdResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(cmdResponse);

    }

    @Override
    protected void initData() {
        // initView created voltageAdapter from one of the lists; the shared one is never null.
        voltageAdapter.setOnItemClickListener(new VoltageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ResistanceItemBean itemBean) {

            }

            @Override
            public void onButtonClick(int position, String edtInput, ResistanceItemBean itemBean) {
                // parseInt throws NumberFormatException when the input is empty or not a whole
                // number.
                int lineNum = Integer.parseInt(edtInput);
                // The value is checked against 3000 and 4400 by BleCommand.IsInputProtect; if the
                // check fails, the message shows the range as "3000~4400".
                inputInRange = BleCommand.IsInputProtect(lineNum, 4400, 3000);
                if (inputInRange) {
                    showLoading();
                    // The count is cleared before the three sends so that earlier callbacks cannot
                    // add to it.
                    resProcess = 0;
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    // The adjust command code is 0xb0 plus the row position; for example, row 2
                    // gives 0xb2, which the response counter handles in its else branch.
                    adjustCMDEntity = new BMSAdjustCMDEntity((char) (0xb0 + position));
                    // The same parsed number is turned into bytes by HexConvert.intToBytes to form
                    // the command content.
                    adjustCMDEntity.setContent(HexConvert.intToBytes(Integer.parseInt(edtInput)));
                    adjustCMDEntity.setCmdResponse(cmdResponse);
                    BluetoothUtil.getInstance().send(adjustCMDEntity);
                    // The three commands are sent one after another in this order, and cmdResponse
                    // expects the 0x01 reply to be the last one it counts.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);

                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), 3000 + "~" + 4400));
                }
            }
        });
    }


    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        // No event codes are handled; the method only drops null events.
        if (event == null) return;

    }


    /**
     * A Handler created without a Looper is bound to the thread that builds the activity, so the
     * cmdResponse callbacks hand their UI work over to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 20001:
                    resProcess = 0;
                    showDefaultMsg(getString(R.string.txt_Setsuccessfully));
                    hideLoading();
                    // The voltages are read again, and after 1.5 s the list is rebuilt from them.
                    BluetoothUtil.getInstance().send(BluetoothUtil.getInstance().getVoltageCMDEntity());
                    // The list is rebuilt from whatever voltage list the entity holds 1.5 s after
                    // the new read is sent.
                    mHandler.sendEmptyMessageDelayed(20003, 1500);

                    break;
                case 20002:
                    showDefaultMsg(getString(R.string.txt_Settingfailed));
                    hideLoading();
                    break;

                case 20003:
                    // The list is rebuilt only when the voltage entity holds a list; otherwise the
                    // old rows stay on screen.
                    if (BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList() != null) {
                        voltageItemBeanList.clear();
                        for (int i = 0; i < BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().size(); i++) {
                            voltageItemBeanList.add(new ResistanceItemBean(i, String.format(getResources().getString(R.string.txt_voltage_calibration), (i + 1)), BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().get(i).voltage * 1000, "mV"));
                        }
                        voltageAdapter = new VoltageAdapter(voltageItemBeanList, getActivity());
                        recyclerViewVoltage.setAdapter(voltageAdapter);
                        // Attaches the click listener to the new adapter; initData does nothing
                        // else here.
                        initData();
                    }

                    break;
            }

        }
    };


    private ICMDResponse cmdResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int status) {
            if (cmd.cmd == 0x00) {
                resProcess++;
            } else if (cmd.cmd == 0x01) {
                resProcess++;

                // Example: 0x00 counts 1, the adjust reply 0xb2 counts 2, and 0x01 counts 3, so
                // 20001 is posted. If one earlier step never calls success, the count is 2 and
                // 20002 is posted.
                if (resProcess == 3) {
                    mHandler.sendEmptyMessage(20001);
                } else {
                    mHandler.sendEmptyMessage(20002);
                }
            } else {
                resProcess++;
            }
        }

        // A failure leaves resProcess unchanged, so a failed earlier step leaves the count below 3
        // when the 0x01 reply arrives.
        @Override
        public void fail(BMSCommandEntity cmd, int status) {

        }
    };

}
