/*
 * Shows the parameter menu for the connected battery management unit and opens one settings screen
 * per entry. Each time the tab becomes visible, the list is cut to the basic-information entry and
 * a permission query is sent for the stored "BluetoothMac". The SOCKET_PERMISSION reply saves the
 * hasPermission flag and calls initDataList again, which shows all ten entries only when
 * permission is granted and the device is not flagged as an old version. Item ids equal their
 * index in the title and icon arrays, and the click handler dispatches on that id.
 */
package com.teldavo.ble.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.adapter.ParamsAdapter;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.entity.ParamsItemBean;
import com.teldavo.ble.eventbus.EventBusBMSMsg;
import com.teldavo.ble.socket.BleInfoUpdateHelper;
import com.teldavo.ble.ui.activity.BalanceSettingsActivity;
import com.teldavo.ble.ui.activity.BluetoothInfoActivity;
import com.teldavo.ble.ui.activity.CapacityVoltmeterActivity;
import com.teldavo.ble.ui.activity.ConnectResistanceActivity;
import com.teldavo.ble.ui.activity.ElectricSettingsActivity;
import com.teldavo.ble.ui.activity.FunctionSettingActivity;
import com.teldavo.ble.ui.activity.InitSettingsActivity;
import com.teldavo.ble.ui.activity.ProtectParamsActivity;
import com.teldavo.ble.ui.activity.SystemSettingsActivity;
import com.teldavo.ble.ui.activity.TemperatureSettingsActivity;
import com.teldavo.ble.ui.base.BaseLazyFragment;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 参数列表界面
 */
public class ParamsFragment extends BaseLazyFragment {

    private static final String TAG = ParamsFragment.class.getName();


    private RecyclerView params_list;
    /**
     * Starts empty and is the adapter's first data set in initData; initDataList later replaces
     * the adapter's contents with new lists.
     */
    private List<ParamsItemBean> listItemData = new ArrayList<>();

    private ParamsAdapter paramsAdapter;
    private RelativeLayout llyTopTitleBg;
    private FrameLayout flTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;

    /**
     * Icons listed in the same order as the titles in initDataList; index i gives the icon for
     * item id i. Both arrays must keep the same length and order.
     */
    private int[] img = new int[]{R.drawable.ic_params_base,
            R.drawable.ic_params_init,
            R.drawable.ic_params_protect,
            R.drawable.ic_params_dl,
            R.drawable.ic_params_wd,
            R.drawable.ic_params_jh,
            R.drawable.ic_params_dr,
            R.drawable.ic_params_ljnz,
            R.drawable.ic_params_function,
            R.drawable.ic_params_system,
    };


    @Override
    protected void lazyLoad() {
        // Marks this fragment as the current page in BluetoothUtil's static QueueTag.
        BluetoothUtil.QueueTag = TAG;//显示当前页面tag

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops event delivery once the fragment is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * 事件回调：处理设备权限查询结果
     *
     * @param eventBusBMSMsg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusBMSMsg eventBusBMSMsg) {
        Log.d(TAG, "permission event bus");
        if (eventBusBMSMsg == null) {
            return;
        }
        // Only SOCKET_PERMISSION is handled; other codes fall through to hideLoading.
        switch (eventBusBMSMsg.getMsgCode()) {
            case Constant_xx.SOCKET_PERMISSION:
                Log.d(TAG, "permission:" + eventBusBMSMsg.getMsg());
                JSONObject jsonObjectPermission;
                try {
                    jsonObjectPermission = new JSONObject(eventBusBMSMsg.getMsg().toString());
                    // Expects a payload such as {"data":{"hasPermission":true}}; a missing key or
                    // a non-boolean value throws JSONException, which is only logged, so the list
                    // stays as it was.
                    boolean isAuth = jsonObjectPermission.getJSONObject("data").getBoolean("hasPermission");


                    // Saved so other code can read the last permission result under
                    // "sp_key_ble_auth".
                    SPUtils.getInstance().put("sp_key_ble_auth", isAuth);

                    initDataList(isAuth);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;


        }
        // Runs for every non-null message, whatever its code and whether parsing failed.
        hideLoading();
    }


    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        //fragment对用户可见

        if (isVisible) {
            BluetoothUtil.QueueTag = TAG;//显示当前页面tag

            LogUtils.i("----frm:", "onFragmentVisibleChange()+" + listItemData.size());
            // The local flag is false here, so the else branch runs on every visibility change:
            // first the single-entry list, then a new permission query.
            boolean isBleAuth = false;
            if (isBleAuth) {
                initDataList(isBleAuth);
            } else {

                String macAddress = SPUtils.getInstance().getString("BluetoothMac");
                initDataList(isBleAuth);

                // The answer arrives asynchronously as an EventBusBMSMsg and is handled in
                // onEventBusMsg, which rebuilds the list.
                BleInfoUpdateHelper.getInstance().queryDevicePermissions(macAddress);
            }
        }

    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_params;
    }

    @Override
    protected void initView(View view) {

        llyTopTitleBg = view.findViewById(R.id.lly_top_title_bg);
        flTopBack = view.findViewById(R.id.fl_top_back);
        tvTopTitle = view.findViewById(R.id.tv_top_title);
        tvTopTitleR = view.findViewById(R.id.tv_top_title_r);
        // Sets the header title to the params tab name, with an empty right-hand text.
        setTitle(getResources().getString(R.string.tab_params), "", flTopBack, tvTopTitle, tvTopTitleR);

        params_list = view.findViewById(R.id.params_list);
        params_list.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void initViewPager(View view) {

    }


    /**
     * Builds the menu and hands it to the adapter on the UI thread. With isBleAuth true, the
     * fragment added and isOldVersion false, it creates ten items with ids 0 to 9. Otherwise it
     * creates only item 0, the basic-information entry. Titles are read through getResources(),
     * which depends on the fragment being attached.
     */
    public void initDataList(boolean isBleAuth) {
// 初始化数据
        String[] Title = new String[]{
                getResources().getString(R.string.txt_BasicInformation),
                getResources().getString(R.string.txt_OriginSetting),
                getResources().getString(R.string.txt_Protect_param),
                getResources().getString(R.string.txt_Current_Settings),
                getResources().getString(R.string.txt_Temp_Settings),
                getResources().getString(R.string.txt_Balance_Settings),
                getResources().getString(R.string.txt_cap_vol),

                getResources().getString(R.string.txt_Connect_resistance),
                getResources().getString(R.string.txt_Function_Setting),
                getResources().getString(R.string.txt_System_Setting),
        };

        final List<ParamsItemBean> listItemDataNew = new ArrayList<>();

        if (isBleAuth && this.isAdded() && !BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
            for (int i = 0; i < Title.length; i++) {
                ParamsItemBean paramsItemBean = new ParamsItemBean(i, Title[i], img[i]);
                listItemDataNew.add(paramsItemBean);
            }
        } else {
            ParamsItemBean paramsItemBean = new ParamsItemBean(0, Title[0], img[0]);
            listItemDataNew.add(paramsItemBean);
        }
        // Posting to the RecyclerView runs the swap on the main thread after pending layout. The
        // null check skips the update if initData has not yet created the adapter.
        params_list.post(new Runnable() {
            @Override
            public void run() {

                if (paramsAdapter != null && params_list != null) {
                LogUtils.i("----frm:", "initDataList()222+" + listItemDataNew.size());
                    paramsAdapter.setNewData(listItemDataNew);
                    LogUtils.i("----frm:", "initDataList()+" + listItemDataNew.size());

                }
            }
        });
    }

    @Override
    protected void initData() {
        LogUtils.i("----frm:", "initData()+" + listItemData.size());
        paramsAdapter = new ParamsAdapter(getActivity());
        paramsAdapter.setNewData(listItemData);
        params_list.setAdapter(paramsAdapter);



        paramsAdapter.setOnItemClickListener(new ParamsAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, ParamsItemBean itemBean) {

                // Dispatches on the item id rather than the position, so the reduced one-item list
                // still opens the correct screen.
                int itemID=itemBean.getId();
                if(itemID==0){
                    // Basic information opens without the canOperate() check.
                    Intent paramsIntent = new Intent(getActivity(), BluetoothInfoActivity.class);
                    startActivity(paramsIntent);
                }else{
                    //如果蓝牙没有连接则不能操作下位机参数
                    if (!canOperate()) {
                        return;
                    }

                    // Ids 1 to 9 each open their settings screen and pass the item's title as the
                    // activity title; any other id does nothing.
                    if(itemID==1){//初始设置
                        Intent paramsIntent = new Intent(getActivity(), InitSettingsActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==2){//保护参数
                        Intent paramsIntent = new Intent(getActivity(), ProtectParamsActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==3){//电流设置
                        Intent paramsIntent = new Intent(getActivity(), ElectricSettingsActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==4){//温度设置
                        Intent paramsIntent = new Intent(getActivity(), TemperatureSettingsActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==5){//均衡设置
                        Intent paramsIntent = new Intent(getActivity(), BalanceSettingsActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==6){//容量电压
                        Intent paramsIntent = new Intent(getActivity(), CapacityVoltmeterActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==7){//连接内阻
                        Intent paramsIntent = new Intent(getActivity(), ConnectResistanceActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==8){//功能设置
                        Intent paramsIntent = new Intent(getActivity(), FunctionSettingActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }else if(itemID==9){//系统设置
                        Intent paramsIntent = new Intent(getActivity(), SystemSettingsActivity.class);
                        paramsIntent.putExtra(Constant_xx.KEY_Activity_Title, itemBean.getName());
                        startActivity(paramsIntent);
                    }

                }
            }
        });

    }


}
