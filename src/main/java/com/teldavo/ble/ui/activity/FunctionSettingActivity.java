/*
 * Shows and edits a battery management board's function switches and temperature-sensor switches
 * over Bluetooth. At start the params command is sent once as a read. timeHandler decodes the
 * reply into two bit masks, functionConfig and ntcConfig, which set every switch, and checkProcess
 * then uploads the switch state as JSON and hides the loading view. When the user flips a switch
 * or picks a balance type, the matching bit changes and sendWrite starts a three-step chain: open
 * factory mode, write the mask, close factory mode. Each step is started from the previous step's
 * success callback, and the close reply shows the final message.
 */
package com.teldavo.ble.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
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
 功能设置
 */
public class FunctionSettingActivity extends BaseActivity {

    /**
     * Used in log lines and also handed to BluetoothUtil.QueueTag in initData.
     */
    private static final String TAG = FunctionSettingActivity.class.getName();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private byte[] WriteLine = new byte[0];
    /**
     * Entries for the balance-type sheet. initData adds both unchecked, and a read reply rebuilds
     * them so the current type is the checked one.
     */
    List<BottomSelectBean> listBalanceType = new ArrayList<>();

    private Switch mSwitchOff;
    private Switch mSwitchLoad;
    private Switch mSwitchEqualizing;
    private LinearLayout mLlyBalanceType;
    private TextView mTvBalanceTypeTitle;
    private TextView mTvBalanceType;
    private Switch mSwitchTemp1;
    private Switch mSwitchTemp2;
    private Switch mSwitchTemp3;
    private Switch mSwitchTemp4;
    private Switch mSwitchTemp5;
    private Switch mSwitchTemp6;
    private Switch mSwitchTemp7;
    private Switch mSwitchTemp8;
    private Switch mSwitchLed;
    private Switch mSwitchLedNum;
    private Switch mSwitchFCC;
    private Switch mSwitchRTC;
    private Switch mSwitchShake;
    private Switch mSwitchGps;
    private Switch mSwitchBeep;

    /**
     * Bit values from the last read reply, each 0 or 1. They only feed the setChecked calls in
     * timeHandler and are never read when writing.
     */
    private int Temp1 = 0;
    private int Temp2 = 0;
    private int Temp3 = 0;
    private int Temp4 = 0;
    private int Temp5 = 0;
    private int Temp6 = 0;
    private int Temp7 = 0;
    private int Temp8 = 0;
    private int Off = 0;
    private int Load = 0;
    private int Equalizing = 0;
    private int BalanceType = 0;
    private int Led = 0;
    private int LedNum = 0;
    private int FCC = 0;
    private int RTC = 0;
    private int Shake = 0;
    private int Gps = 0;
    private int Beep = 0;
    /**
     * Countdown of reads still awaited before the one-time sync. It starts at 1 for the single
     * read sent by initData. checkProcess acts only when it reaches exactly 0, so later calls
     * drive it negative and do nothing.
     */
    private int paramProcess = 1;


    /**
     * Sent first by sendWrite; its success callback starts the actual write.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    /**
     * Sent last, from the handler after a successful write or directly after a failed one.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    // Set when a write fails once factory mode is open, so the close sent then reports no success.
    private boolean writeFailed;
    /**
     * Shared by the read and by every write. sendWrite overwrites its params and response before
     * each use, so after the first write its replies go to paramSetResponse rather than
     * paramsResponse.
     */
    private BMSParamsCMDEntity paramSetEntity;
    private RelativeLayout llyTopTitleBg;


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_function_settings;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = (FrameLayout) findViewById(R.id.fl_top_back);
        ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = (RelativeLayout) findViewById(R.id.lly_top_title_bg);

        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        /* 左侧返回按钮 */
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mSwitchOff = (Switch) findViewById(R.id.switch_off);
        mSwitchLoad = (Switch) findViewById(R.id.switch_load);
        mSwitchEqualizing = (Switch) findViewById(R.id.switch_equalizing);
        mLlyBalanceType = (LinearLayout) findViewById(R.id.lly_balance_type);
        mTvBalanceTypeTitle = (TextView) findViewById(R.id.tv_balance_type_title);
        mTvBalanceType = (TextView) findViewById(R.id.tv_balance_type);
        mSwitchTemp1 = (Switch) findViewById(R.id.switch_temp1);
        mSwitchTemp2 = (Switch) findViewById(R.id.switch_temp2);
        mSwitchTemp3 = (Switch) findViewById(R.id.switch_temp3);
        mSwitchTemp4 = (Switch) findViewById(R.id.switch_temp4);
        mSwitchTemp5 = (Switch) findViewById(R.id.switch_temp5);
        mSwitchTemp6 = (Switch) findViewById(R.id.switch_temp6);
        mSwitchTemp7 = (Switch) findViewById(R.id.switch_temp7);
        mSwitchTemp8 = (Switch) findViewById(R.id.switch_temp8);
        mSwitchLed = (Switch) findViewById(R.id.switch_led);
        mSwitchLedNum = (Switch) findViewById(R.id.switch_ledNum);
        mSwitchFCC = (Switch) findViewById(R.id.switch_FCC);
        mSwitchRTC = (Switch) findViewById(R.id.switch_RTC);
        mSwitchShake = (Switch) findViewById(R.id.switch_shake);
        mSwitchGps = (Switch) findViewById(R.id.switch_gps);
        mSwitchBeep = (Switch) findViewById(R.id.switch_beep);

        // Each entity gets its response listener once here, and the chain order rests on them:
        // factory-open success leads to the write, and write success leads to the close.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        // Initial read of the 0x1d block. Its reply is posted as handler code 30000 + 0x1d =
        // 30029.
        paramSetEntity.setParams(0x1d, 0x02);
        paramSetEntity.setCmdResponse(paramsResponse);

        mSwitchTemp1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calls to setChecked from the read reply also fire this listener. Checking
                // isPressed keeps those updates from sending writes, so only a user touch changes
                // a mask. Every switch listener below uses the same guard.
                if (!buttonView.isPressed()) {
                    return;
                }
                // Bit 0 of ntcConfig is sensor 1, and sensors 2 to 8 use bits 1 to 7 in the
                // listeners below. Type 0 makes sendWrite send ntcConfig.
                if (isChecked) {
                    ntcConfig |= 0x0001;
                } else {
                    ntcConfig &= ~0x0001;
                }
                sendWrite(0);
            }
        });
        mSwitchTemp2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    ntcConfig |= 0x0002;
                } else {
                    ntcConfig &= ~0x0002;
                }
                sendWrite(0);
            }
        });
        mSwitchTemp3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    ntcConfig |= 0x0004;
                } else {
                    ntcConfig &= ~0x0004;
                }
                sendWrite(0);
            }
        });
        mSwitchTemp4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    ntcConfig |= 0x0008;
                } else {
                    ntcConfig &= ~0x0008;
                }
                sendWrite(0);
            }
        });
        mSwitchTemp5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    ntcConfig |= 0x0010;
                } else {
                    ntcConfig &= ~0x0010;
                }
                sendWrite(0);
            }
        });
        mSwitchTemp6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    ntcConfig |= 0x0020;
                } else {
                    ntcConfig &= ~0x0020;
                }
                sendWrite(0);
            }
        });
        mSwitchTemp7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    ntcConfig |= 0x0040;
                } else {
                    ntcConfig &= ~0x0040;
                }
                sendWrite(0);
            }
        });
        mSwitchTemp8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    ntcConfig |= 0x80;
                } else {
                    ntcConfig &= ~0x80;
                }
                sendWrite(0);
            }
        });


        // From here the switches edit functionConfig and call sendWrite(1). RTC is bit 7 of the
        // low byte, the same bit the read decode takes from content[4].
        mSwitchRTC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0080;
                } else {
                    functionConfig &= ~0x0080;
                }
                sendWrite(1);
            }
        });
        mSwitchFCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0040;
                } else {
                    functionConfig &= ~0x0040;
                }
                sendWrite(1);
            }
        });
        mSwitchLedNum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0020;
                } else {
                    functionConfig &= ~0x0020;
                }
                sendWrite(1);
            }
        });

        mSwitchLed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0010;
                } else {
                    functionConfig &= ~0x0010;
                }
                sendWrite(1);
            }
        });
        mSwitchEqualizing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0004;
                } else {
                    functionConfig &= ~0x0004;
                }
                sendWrite(1);
            }
        });

        mSwitchLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0002;
                } else {
                    functionConfig &= ~0x0002;
                }
                sendWrite(1);
            }
        });
        mSwitchOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0001;
                } else {
                    functionConfig &= ~0x0001;
                }
                sendWrite(1);
            }
        });

        // Shake, GPS and beep sit in the high byte (0x100, 0x200, 0x400), decoded from bits 0 to 2
        // of content[3].
        mSwitchShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0100;
                } else {
                    functionConfig &= ~0x0100;
                }
                sendWrite(1);
            }
        });

        mSwitchGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0200;
                } else {
                    functionConfig &= ~0x0200;
                }
                sendWrite(1);
            }
        });

        mSwitchBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    functionConfig |= 0x0400;
                } else {
                    functionConfig &= ~0x0400;
                }
                sendWrite(1);
            }
        });
    }

    /**
     * Prepares one write of a whole two-byte mask, so every bit of that block is rewritten, not
     * only the one just flipped. Type 1 writes functionConfig under 0x1d, and any other type
     * writes ntcConfig under 0x1e, taking the first two bytes of HexConvert.intToBytes. Only the
     * factory-mode command is sent here; the write itself follows from factoryResponse through
     * handler code 32000.
     */
    private void sendWrite(int type) {
        byte[] fbytes = HexConvert.intToBytes(functionConfig);
        byte[] nbytes = HexConvert.intToBytes(ntcConfig);
        Log.i(TAG, "DD 5A FA :" + functionConfig + "  ntc:" + ntcConfig);
        if (type == 1) {
            paramSetEntity.setParams(0x1d, 0x01, new byte[]{fbytes[0], fbytes[1]});
            paramSetEntity.setWriteMode();
            // Swapping the response here sends the write's outcome into the close chain instead of
            // the read decode.
            paramSetEntity.setCmdResponse(paramSetResponse);
        } else {
            paramSetEntity.setParams(0x1e, 0x01, new byte[]{nbytes[0], nbytes[1]});
            paramSetEntity.setWriteMode();
            paramSetEntity.setCmdResponse(paramSetResponse);
        }
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }

    @Override
    protected void initData() {
        // Sets BluetoothUtil's static QueueTag to this screen's tag before the first send.
        BluetoothUtil.QueueTag = TAG;
        showLoading();
        // Default entries, both unchecked, for a sheet opened before any reply arrives. A read
        // reply clears and replaces them.
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));
        // Sends the initial read; the loading view stays up until checkProcess hides it.
        BluetoothUtil.getInstance().send(paramSetEntity);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending 30029, 31000 and 32000 messages. Otherwise a late step could update this
        // destroyed screen's views or send more commands.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) {
        if (event == null) {
            return;
        }

    }

    public void onClickFunction(View view) {
        // Only the balance-type row is handled. The dialog opens with the current label as its
        // selected value.
        if (view.getId() == R.id.lly_balance_type) {
            MyBottomSheetDialog dialog = new MyBottomSheetDialog(getActivity(), mTvBalanceType.getText().toString(), listBalanceType);
            dialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                @Override
                public void onClickCheck(View v, int position, boolean isChecked) {
                    mTvBalanceType.setText(listBalanceType.get(position).getItemName());
                    // The choice is matched by its localized label. Charge balance sets bit 3
                    // (0x8) of functionConfig, any other entry clears it, and then the whole mask
                    // is written. Example: functionConfig 0x0005 becomes 0x000D after picking
                    // charge balance.
                    if (listBalanceType.get(position).getItemName().equals(getString(R.string.txt_Chargebalance))) {
                        functionConfig |= 0x8;
                    } else {
                        functionConfig &= ~0x8;
                    }
                    sendWrite(1);
                }
            });
            dialog.show();
        }
    }

    /**
     * Runs the protocol steps on the thread that created it, which is the main thread here because
     * it is a field set up with the activity. Bluetooth callbacks only post codes to it: 30029
     * decodes a read reply, 31000 closes factory mode, and 32000 sends the prepared write.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 30029:
                    byte[] content = paramSetEntity.returnContent;
                    // Byte 3 is the high byte and byte 4 the low byte of functionConfig; bytes 5
                    // and 6 form ntcConfig the same way. Example: content[3] = 0x01 and content[4]
                    // = 0x05 give 0x0105 = 261, so off, equalizing and shake are on. Bytes 0 to 2
                    // belong to neither mask.
                    functionConfig = (content[3] << 8) + (content[4] & 0xff);
                    ntcConfig = (content[5] << 8) + (content[6] & 0xff);
                    Log.i(TAG, "DD 5A FA fun:" + functionConfig + "  ntc:" + ntcConfig);
                    // Each switch mirrors the same bit that its listener edits. A later user
                    // change therefore keeps every other bit as read.
                    Off = content[4] & 0x1;
                    mSwitchOff.setChecked(Off == 1);
                    Load = (content[4] >> 1) & 0x1;
                    mSwitchLoad.setChecked(Load == 1);
                    Equalizing = (content[4] >> 2) & 0x1;
                    mSwitchEqualizing.setChecked(Equalizing == 1);
                    BalanceType = (content[4] >> 3) & 0x1;
                    // The list is rebuilt rather than edited so the checked entry matches the
                    // reply. Bit 3 of content[4] set means charge balance.
                    listBalanceType.clear();
                    if (BalanceType == 1) {
                        mTvBalanceType.setText(getString(R.string.txt_Chargebalance));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));
                    } else {
                        mTvBalanceType.setText(getString(R.string.txt_Staticequilibrium));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Staticequilibrium), 1, ""));
                    }
                    Led = (content[4] >> 4) & 0x1;
                    mSwitchLed.setChecked(Led == 1);
                    LedNum = (content[4] >> 5) & 0x1;
                    mSwitchLedNum.setChecked(LedNum == 1);
                    FCC = (content[4] >> 6) & 0x1;
                    mSwitchFCC.setChecked(FCC == 1);
                    RTC = (content[4] >> 7) & 0x1;
                    mSwitchRTC.setChecked(RTC == 1);

                    Shake = (content[3] >> 0) & 0x1;
                    mSwitchShake.setChecked(Shake == 1);
                    Gps = (content[3] >> 1) & 0x1;
                    mSwitchGps.setChecked(Gps == 1);
                    Beep = (content[3] >> 2) & 0x1;
                    mSwitchBeep.setChecked(Beep == 1);

                    // Sensor bits come from content[6], the low ntc byte: bit 0 is sensor 1, up to
                    // bit 7 for sensor 8.
                    Temp8 = (content[6] >> 7) & 0x1;
                    mSwitchTemp8.setChecked(Temp8 == 1);
                    Temp7 = (content[6] >> 6) & 0x1;
                    mSwitchTemp7.setChecked(Temp7 == 1);
                    Temp6 = (content[6] >> 5) & 0x1;
                    mSwitchTemp6.setChecked(Temp6 == 1);
                    Temp5 = (content[6] >> 4) & 0x1;
                    mSwitchTemp5.setChecked(Temp5 == 1);
                    Temp4 = (content[6] >> 3) & 0x1;
                    mSwitchTemp4.setChecked(Temp4 == 1);
                    Temp3 = (content[6] >> 2) & 0x1;
                    mSwitchTemp3.setChecked(Temp3 == 1);
                    Temp2 = (content[6] >> 1) & 0x1;
                    mSwitchTemp2.setChecked(Temp2 == 1);
                    Temp1 = (content[6]) & 0x1;
                    mSwitchTemp1.setChecked(Temp1 == 1);
                    // Counted once the switches show the reply, so the sync sends this state.
                    checkProcess();
                    break;
                case 31000:
                    // Reached only after a write succeeded; the close reply then shows the final
                    // message.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 32000:
                    // Write mode is set again right before the send, on the entity that sendWrite
                    // already prepared. This code is posted only after factory mode opened.
                    paramSetEntity.setWriteMode();
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
            }
        }
    };
    /**
     * Function mask. Low byte: off 0x1, load 0x2, equalizing 0x4, balance type 0x8, LED 0x10, LED
     * count 0x20, FCC 0x40, RTC 0x80. High byte: shake 0x100, GPS 0x200, beep 0x400.
     */
    private int functionConfig;
    /**
     * Bits 0 to 7 switch temperature sensors 1 to 8; written under 0x1e.
     */
    private int ntcConfig;

    /**
     * Gets only the reply to the initial read, because sendWrite replaces the entity's response
     * before any write.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            BMSParamsCMDEntity params = (BMSParamsCMDEntity) commandEntity;
            // cmdStart is built from the first two reply bytes and turned into a handler code. A
            // reply starting 0x00 0x1D gives 29 and code 30029, the only read code timeHandler
            // handles. The sum can reach at most 510, so no reply can produce 31000 or 32000, and
            // any other value posts a message that no case matches.
            int cmdStart = ((commandEntity.returnContent[0] << 8) & 0xff) + (commandEntity.returnContent[1] & 0xff);
            Log.i(TAG, "params return :" + params.cmdStart + "   " + cmdStart + "  " + HexConvert.byte2HexStr(commandEntity.returnContent, commandEntity.returnContent.length));
            // Posted rather than handled here so that the switch updates run on the handler's
            // thread.
            timeHandler.sendEmptyMessage(30000 + cmdStart);
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            // A failed read is counted too, so the loading view is released.
            checkProcess();
        }
    };

    /**
     * Outcome of the write itself, which is sent only after factory mode opened.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            // Success moves on to closing factory mode through code 31000.
            timeHandler.sendEmptyMessage(31000);
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            // The failure is shown at once. The close reply that follows shows the failed message
            // again, both when it succeeds (because writeFailed is set) and when it fails.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // Factory mode is open, so it is closed again.
            writeFailed = true;
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    };
    /**
     * First step of every write. If it fails the chain stops here, and neither the write nor the
     * close is sent.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            // Cleared at the start of each chain so that an earlier failure does not mark this
            // write's close as failed.
            writeFailed = false;
            timeHandler.sendEmptyMessage(32000);
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * Last step of a write chain; its message is the one the user sees.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            hideLoading();
            showMsg(getString(writeFailed ? R.string.txt_Settingfailed : R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Wraps the current switch state under the key funSet and passes it to BleInfoUpdateHelper. It
     * is called only from checkProcess, so it runs once per screen. On a JSONException the trace
     * is printed and no sync is sent.
     */
    private void UpdateFunction() {
        JSONObject baseJsonObject = new JSONObject();
        try {
            baseJsonObject.put("funSet", toFunctionJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(baseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the switches, not the masks, so it reports what the screen shows. tempContro lists
     * sensors 1 to 8 separated by commas; with sensors 1 and 3 on it is "1,0,1,0,0,0,0,0", and
     * temp8 carries no trailing comma. equalization is the displayed localized label, not a bit.
     */
    public JSONObject toFunctionJson() throws JSONException {
        //温度控制
        String temp1 = (mSwitchTemp1.isChecked() ? "1," : "0,");
        String temp2 = (mSwitchTemp2.isChecked() ? "1," : "0,");
        String temp3 = mSwitchTemp3.isChecked() ? "1," : "0,";
        String temp4 = mSwitchTemp4.isChecked() ? "1," : "0,";
        String temp5 = mSwitchTemp5.isChecked() ? "1," : "0,";
        String temp6 = mSwitchTemp6.isChecked() ? "1," : "0,";
        String temp7 = mSwitchTemp7.isChecked() ? "1," : "0,";
        String temp8 = mSwitchTemp8.isChecked() ? "1" : "0";

        String mTempContro = temp1 + temp2 + temp3 + temp4 + temp5 + temp6 + temp7 + temp8;
        JSONObject js = new JSONObject();
        js.put("onOff", mSwitchOff.isChecked() ? 1 : 0);
        js.put("loadCheck", mSwitchLoad.isChecked() ? 1 : 0);
        js.put("equalizerFun", mSwitchEqualizing.isChecked() ? 1 : 0);
        //均衡类型
        js.put("equalization", "" + mTvBalanceType.getText().toString().trim());
        js.put("tempContro", mTempContro);
        js.put("led", mSwitchLed.isChecked() ? 1 : 0);
        js.put("ledCount", mSwitchLedNum.isChecked() ? 1 : 0);
        js.put("fccLimit", mSwitchFCC.isChecked() ? 1 : 0);
        js.put("rtc", mSwitchRTC.isChecked() ? 1 : 0);
        js.put("charingHandle", mSwitchShake.isChecked() ? 1 : 0);
        js.put("gps", mSwitchGps.isChecked() ? 1 : 0);
        js.put("beepDevice", mSwitchBeep.isChecked() ? 1 : 0);
        return js;
    }


    /**
     * After a failed read the switches were never set from a reply, so the sync sends whatever
     * state they start with. Either way the loading view is hidden here only once.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            UpdateFunction();
            hideLoading();
        }
    }
}
