/*
 * Shows a list of resistance values read from the device over Bluetooth and lets the user change
 * one of them. initData sends the resistance command in read mode. paramsResponse then redraws the
 * list through timeHandler and, through checkProcess, uploads the values once as a comma-separated
 * string. Changing a value runs a fixed chain: factoryModeCMDEntity is sent, factoryResponse posts
 * 32000 to switch the same resistance entity to write mode and resend it, and the write result
 * leads to the close-factory-mode command. closeFactoryResponse shows the final message, using
 * writeFailed to report failure when the write failed even though closing succeeded.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teldavo.ble.R;
import com.teldavo.ble.adapter.ResistanceAdapter;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.entity.BMSCloseFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BMSFactoryModeCMDEntity;
import com.teldavo.ble.entity.BMSResistanceCMDEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.entity.ResistanceItemBean;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.ui.base.BaseActivity;
import com.teldavo.ble.util.BluetoothUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectResistanceActivity extends BaseActivity {

    private static final String TAG = ConnectResistanceActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private RecyclerView rvResistance;

    private ResistanceAdapter resistanceAdapter;
    /**
     * Starts empty and is replaced by the entity's list on a successful read; the upload reads it,
     * and an empty list means nothing is uploaded.
     */
    private List<ResistanceItemBean> resistanceItemBeanList = new ArrayList<>();

    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    private BMSResistanceCMDEntity resistanceEntity;
    private boolean inputInRange;
    private int ResistanceNumber;

    Gson gson = new Gson();
    private byte[] WriteLine = new byte[0];
    private byte[] Writecontent = new byte[0];
    /**
     * Counts the read responses still awaited before the cloud upload; it starts at 1 because
     * initData sends one read, and checkProcess acts only when it reaches exactly 0, so later
     * decrements into negative values do nothing.
     */
    private int paramProcess = 1; // 进程


    /**
     * Built with the no-argument constructor while the activity is created, so it runs on the main
     * looper and the adapter and the write step are driven from the main thread. 30010 redraws the
     * list from the entity, 32000 switches the entity to write mode and sends it, and 31000 closes
     * factory mode and hides the loading view.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 30010: {
                    resistanceAdapter.setData(resistanceEntity.getMResistanceList());
                    break;
                }
                case 32000: {
                    // 工厂模式已打开，写入内阻
                    resistanceEntity.setWriteMode();
                    BluetoothUtil.getInstance().send(resistanceEntity);


                    break;
                }
                case 31000:{
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    hideLoading();
                    break;
                }

            }
        }
    };

    /**
     * Handles both the first read and every later write of the same entity, telling them apart by
     * the entity's current mode; once setWriteMode has run, every later response takes the write
     * branch.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // 165 为读取模式
            if (resistanceEntity.getMode() == BMSCommandEntity.READ_MODE) {
                // The redraw reads the list from the entity itself, so its order relative to the
                // assignment below does not matter.
                timeHandler.sendEmptyMessage(30010);
                resistanceItemBeanList = resistanceEntity.getMResistanceList();
                checkProcess();
            } else {
                // Message 31000 sends the close command and hides loading, and the close command
                // is also sent directly on the next line; closeFactoryResponse then decides which
                // message the user sees.
                timeHandler.sendEmptyMessage(31000);
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);

            }
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {

            if (resistanceEntity.getMode() == BMSCommandEntity.READ_MODE) {
                // A failed read still counts down so the loading view goes away; the list is still
                // the empty initial one, so UpdateResis uploads nothing.
                checkProcess();
            } else {

                showMsg(getString(R.string.txt_Settingfailed));
                hideLoading();
                // Factory mode is open, so it is closed again.
                writeFailed = true;
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
            }
        }
    };
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            //写入电池参数成功
            timeHandler.sendEmptyMessage(31000);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();

            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * The write step starts only once the device has confirmed factory mode. On failure the
     * sequence stops; factory mode did not open.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            writeFailed = false;

            timeHandler.sendEmptyMessage(32000);

        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Last step of the write sequence; its result is the only success message the user
     * sees after a write.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };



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
        String Connect_Name = getIntent().getStringExtra(Constant_xx.KEY_Activity_Title);
        setTitle(Connect_Name, "", flTopBack, tvTopTitle, tvTopTitleR);

        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();

            }
        });
        rvResistance = findViewById(R.id.rv_resistance);
        rvResistance.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The factory-mode entities are built once and reused for every write, each bound to the
        // callback that moves the sequence on.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);


        resistanceAdapter = new ResistanceAdapter(getActivity());
        rvResistance.setAdapter(resistanceAdapter);


    }

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        showLoading();
        resistanceEntity = new BMSResistanceCMDEntity();
        resistanceEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(resistanceEntity);

        resistanceAdapter.setOnItemClickListener(new ResistanceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ResistanceItemBean itemBean) {

            }

            @Override
            public void onButtonClick(int position, String edtInput, ResistanceItemBean itemBean) {
                // The field lets a lone "-" or "." through, which is no number: it is refused
                // with the range.
                float num;
                try {
                    num = Float.parseFloat(edtInput);
                } catch (NumberFormatException e) {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-1000~1000"));
                    return;
                }
                // The range check uses the value cut to an int, so 1000.9 becomes 1000 and
                // passes.
                inputInRange = BleCommand.IsInputProtect((int) num, 1000, -1000);

                if (inputInRange) {
                    showLoading();
                    // The value is staged in the entity and shown in the list at once, before the
                    // device has confirmed it; the actual write starts only after factoryResponse
                    // succeeds.
                    resistanceEntity.setResistance(position, num);
                    resistanceAdapter.setItemParamsData(position, num);
                    // First step of the write chain; the loading view stays up until a failure
                    // callback or the close result hides it.
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-1000~1000"));

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) {
            // Drops pending 30010, 32000 and 31000 messages so none of them touches the adapter or
            // sends a command after the activity is gone.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Subscribed because useEventBus returns true, but it acts on no message codes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        if (event == null) {
            return;
        }
    }

    /**
     * Hides loading and starts the upload once all awaited read responses have come back; with
     * paramProcess starting at 1 that is the first response, whether it succeeded or failed.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            hideLoading();
            UpdateResis();
        }
    }

    //上传云端内阻
    private void UpdateResis(){
        // Sends {"internalResistance": "<list>"} to the sync helper; the value is one
        // comma-separated string, not a JSON array, and an empty list sends nothing.
        JSONObject baseJsonObject = new JSONObject();
        if (resistanceItemBeanList.size()==0)
            return;
        try {
            baseJsonObject.put("internalResistance",GetResisArray());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Joins each item's params with commas and cuts the trailing one, e.g. params 3.2 and 4.1 give
     * "3.2,4.1," and then "3.2,4.1"; the empty-list guard keeps substring from being called with
     * end index -1, which would throw.
     */
    private String GetResisArray(){
        String mResis = "";
        if (resistanceItemBeanList.size()==0)
            return mResis;
        for (int i = 0;i<resistanceItemBeanList.size();i++) {
            mResis += resistanceItemBeanList.get(i).getParams()+",";
        }
        return  mResis.substring(0,mResis.length()-1);
    }


}
