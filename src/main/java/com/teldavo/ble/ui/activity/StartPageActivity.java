/*
 * Routing screen with no UI of its own. Inside attachLayoutRes it checks isLogin. When logged in,
 * it starts HeartbeatService and opens ScanBleDevicesActivity; otherwise it opens LoginActivity.
 * In both cases it calls finishActivity. initView and initData are empty.
 */
package com.teldavo.ble.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.teldavo.ble.socket.HeartbeatService;
import com.teldavo.ble.ui.base.BaseActivity;

public class StartPageActivity extends BaseActivity {

    /**
     * 布局的资源ID
     *
     * @return the int
     */
    @Override
    protected int attachLayoutRes() {
        if (isLogin()) {
            Intent serviceIntent = new Intent(getActivity(), HeartbeatService.class);
            // The heartbeat service is started only on the logged-in branch, before the scan
            // screen opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 在 Android 8.0 及以上版本，必须使用 startForegroundService
                startForegroundService(serviceIntent);
            } else {
                // 在 Android 8.0 以下版本，使用 startService
                startService(serviceIntent);
            }
            startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class));
        }else{
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
        finishActivity();
        // 0 is returned as the layout id; the routing has already been done by this point.
        return 0;
    }

    /**
     * 初始化View
     *
     * @param savedInstanceState the bundle
     */
    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {

    }

}
