/*
 * Base screen class that fixes the startup order for subclasses and supplies shared helpers.
 * onCreate runs onCreateBefore, then the framework setup. Then, only when attachLayoutRes returns
 * a non-zero layout, it sets the content, optionally registers with EventBus, builds the loading
 * dialog, applies the status-bar styling, and calls initView then initData. startActivity,
 * startActivityForResult and finish add slide animations governed by isUseActTransition, and
 * onDestroy undoes the EventBus registration and closes the loading dialog. Other helpers show a
 * permission-settings dialog, toasts and a centered title bar, and check the login token, the
 * Bluetooth connection and the SIM country.
 */
package com.teldavo.ble.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.teldavo.ble.Loading.QMUITipDialog;
import com.teldavo.ble.R;
import com.teldavo.ble.ui.activity.ScanBleDevicesActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.PermissionHelper;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.util.ToastUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Application context, not this activity, so it is unsuitable for dialogs; it is null until
     * onCreate runs.
     */
    public Context mContext;
    /**
     * Read by both transition helpers and reset from useActivityTransition in onCreate, so a value
     * assigned before onCreate is overwritten.
     */
    public boolean isUseActTransition = true;
    public RxPermissions rxPermissions;
    /**
     * Uses the runtime subclass's simple name, so logs written by this base class name the
     * concrete screen.
     */
    private String mTAG = getClass().getSimpleName();
    protected ImmersionBar immersionBar;
    /**
     * Hook run before super.onCreate, before any content view exists; the default does nothing.
     */
    protected void onCreateBefore(Bundle savedInstanceState) {
    }

    /**
     * Returning 0 makes onCreate skip setContentView and every init step, including EventBus
     * registration, initView and initData.
     */
    protected abstract int attachLayoutRes();

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initData();

    /**
     * When true, onCreate registers this activity with the default EventBus and onDestroy
     * unregisters it, so the value must stay constant for the activity's life for the two calls to
     * match.
     */
    protected boolean useEventBus() {
        return false;
    }

    protected boolean useActivityTransition() {
        return true;
    }

    /**
     * Creates a fresh RxPermissions bound to this activity on every call and stores it in the
     * public field, replacing the previous instance.
     */
    public RxPermissions getRxPermissions() {
        rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        return rxPermissions;
    }

    protected AlertDialog.Builder settingDialogBuilder;
    protected AlertDialog settingDialog;

    public void goToAppSetting() {
        goToAppSetting(null, true, null, null);
    }

    /**
     * A null or empty msg falls back to the default text resource. The dialog cannot be cancelled
     * by the back key or outside taps, so one of the two buttons must close it.
     */
    public void goToAppSetting(String msg, final boolean isToOpenSetting, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        if (isDestroyed()) return;
        // Any previous dialog is dismissed and a new one is built, so the message and listeners of
        // the latest call always take effect.
        if (settingDialog != null) settingDialog.dismiss();
        settingDialogBuilder = new AlertDialog.Builder(BaseActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        settingDialogBuilder.setTitle(R.string.DIALOG_SET_UP_TITLE);
        if (TextUtils.isEmpty(msg))
            settingDialogBuilder.setMessage(R.string.DIALOG_SET_UP_CONTENT);
        else
            settingDialogBuilder.setMessage(msg);
        settingDialogBuilder.setCancelable(false);
        settingDialogBuilder.setPositiveButton(R.string.DIALOG_SET_UP_GO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                settingDialog.dismiss();
                // The caller's positive listener runs before the system settings screen is opened.
                if (listenerPositive != null)
                    listenerPositive.onClick(dialog, which);
                if (isToOpenSetting)
                    PermissionHelper.goToSettingPermission(BaseActivity.this);
            }
        });
        settingDialogBuilder.setNegativeButton(R.string.DIALOG_SET_UP_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                settingDialog.dismiss();
                if (listenerNegative != null)
                    listenerNegative.onClick(dialog, which);
            }
        });
        settingDialog = settingDialogBuilder.create();
        if (!settingDialog.isShowing())
            settingDialog.show();
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate so a subclass can act before the framework creates the
        // window.
        onCreateBefore(savedInstanceState);
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        LogUtils.i("----" + mTAG + "执行：", "onCreate");
        int layoutRes = attachLayoutRes();
        isUseActTransition = useActivityTransition();
        if (layoutRes != 0) {
            setContentView(layoutRes);
            if (useEventBus())
                EventBus.getDefault().register(this);
            // With useLoading false, mLoadingDialog stays null; showLoading checks useLoading
            // again and then shows nothing.
            initCreateLoading(useLoading());
            // Always requests the immersive styling; a subclass can override initBaseBar to change
            // it.
            initBaseBar(true);
            initView(savedInstanceState);
            initData();
        }
    }

    //设置标题
    public void setTitle(String title, String btnText, View backView, TextView titleView, TextView btnView) {
        setTitle(0, title, btnText, backView, titleView, btnView);
    }

    //设置标题
    public void setTitle(final int titleColor, final String title, final String btnText, final View backView, final TextView titleView, final TextView btnView) {
        // A null titleView only logs. Otherwise backView and btnView must be non-null, because the
        // posted block reads them.
        if (titleView == null) {
            LogUtils.i("----title:", "null:" + title);
        } else {
            //设置标题颜色
            if (titleColor != 0) {
                // titleColor is first treated as a color resource id; if that lookup throws, the
                // same int is used as a raw ARGB color. Zero selects the default white resource.
                try {
                    titleView.setTextColor(ContextCompat.getColor(getActivity(), titleColor));
                } catch (Exception e) {
                    titleView.setTextColor(titleColor);
                }
            } else {
                titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.public_color_white1));
            }
            // Posted so it runs after layout, when backView and btnView report real widths instead
            // of 0.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams tvTitleParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                    int[] marginPadding = new int[]{0};
                    int marginPaddingDefault = backView.getWidth();
                    int[] marginPaddingLeft = new int[]{marginPaddingDefault};
                    int[] marginPaddingRight = new int[]{marginPaddingDefault};

                    if (btnView.getVisibility() != View.GONE) {
                        marginPaddingRight[0] = btnView.getWidth();
                    }
                    if (backView.getVisibility() != View.GONE) {
                        marginPaddingLeft[0] = marginPaddingDefault;
                    }

                    // Both sides get the larger width so the title stays centered. For example, a
                    // 48px back view and a visible 120px button give 120 on each side; with the
                    // button GONE, both sides get 48.
                    marginPadding[0] = Math.max(marginPaddingLeft[0], marginPaddingRight[0]);
                    tvTitleParams.setMargins(marginPadding[0], 0, marginPadding[0], 0);
                    titleView.setLayoutParams(tvTitleParams);
                    titleView.setText(TextUtils.isEmpty(title) ? "" : title);
                    if (!TextUtils.isEmpty(btnText)) {
                        btnView.setText(btnText);
                    }
                }
            });
        }
    }

    /**
     * Created in onCreate when useLoading is true, otherwise lazily by showLoading; null until
     * then.
     */
    public QMUITipDialog mLoadingDialog;

    protected boolean useLoading() {
        return true;
    }

    /**
     * 构建Loading
     */
    public void initCreateLoading(boolean isLoading) {
        if (!isLoading) return;
        mLoadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.net_loading))
                .create();
    }

    /**
     * 开始请求loading进度条
     */
    public void showLoading() {
        // Posted to the UI thread so it can be called from background callbacks. It skips showing
        // while the dialog is already visible or once the activity is destroyed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog == null && useLoading()) {
                    initCreateLoading(true);
                }
                if (mLoadingDialog != null && !mLoadingDialog.isShowing() && !isDestroyed())
                    mLoadingDialog.show();
            }
        });

    }

    /**
     * 请求结束，隐藏loading进度条
     */
    public void hideLoading() {
        // Runs on the UI thread and dismisses only a visible dialog on a live activity. It does
        // nothing when no dialog was built.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing() && !isDestroyed())
                        mLoadingDialog.dismiss();
                }
                Log.d(ScanBleDevicesActivity.class.getName(), "hide dialog");
            }
        });
    }

    /**
     * Returns the application context captured in onCreate, so toasts shown through it are not
     * tied to this window.
     */
    public Context getContext() {
        return mContext;
    }

    //显示提示
    public void showDefaultMsg(String msg) {
        if (TextUtils.isEmpty(msg))
            return;

        ToastUtils.getInstance().showDefault(getContext(), msg);
    }

    public void showMsg(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        showDefaultMsg(msg);
    }


    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.i("----" + mTAG + "执行：", "onStart");
    }

    /**
     * With isImmersible false, ImmersionBar is only attached and no colors are applied. With true,
     * it sets fitsSystemWindows, the status and navigation bar colors and dark status icons.
     */
    protected void initBaseBar(boolean isImmersible) {
        immersionBar = ImmersionBar.with(this);
        if (isImmersible) {
            immersionBar.fitsSystemWindows(true).
                    statusBarColor(R.color.text_blue_1)
                    .navigationBarColor(R.color.color_activity_bg)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A toolbar home/up tap behaves like the back key; the call still falls through to the
        // superclass result.
        if (item.getItemId() == android.R.id.home) {
            //处理返回图标按钮，重写该方法之后，可实现点击返回图标进行返回行为
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startActivity(Intent intent) {
        LogUtils.i("----" + mTAG + "执行：", "startActivity");
        super.startActivity(intent);
        // Must follow the launch call, because overridePendingTransition applies to the transition
        // just started.
        overridePendingTransitionEnter();
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogUtils.i("----" + mTAG + "执行：", "startActivityForResult");
        super.startActivityForResult(intent, requestCode, null);
        overridePendingTransitionEnter();
    }

    public void finishActivity() {
        LogUtils.i("----" + mTAG + "执行：", "finishActivity");
        // On Lollipop and newer, finishAfterTransition lets a shared-element return transition
        // play before the activity closes; older versions finish at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAfterTransition();
        } else {
            super.finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        LogUtils.i("----" + mTAG + "执行：", "finish");
        // Placed after super.finish so the slide-out replaces the default exit animation.
        overridePendingTransitionExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i("----" + mTAG + "执行：", "onDestroy");
        if (useEventBus())
            EventBus.getDefault().unregister(this);
        ToastUtils.getInstance().cancel();
        // Dismisses the loading dialog so it does not outlive the window. Directly, as hideLoading
        // skips the dismiss once isDestroyed reports true, which it already does here.
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    protected void overridePendingTransitionEnter() {
        // Skipped when isUseActTransition is false, which leaves the system default animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && isUseActTransition) {
            overridePendingTransition(R.anim.slide_form_right, R.anim.slide_to_left);
        }
    }

    protected void overridePendingTransitionExit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && isUseActTransition) {
            overridePendingTransition(R.anim.slide_form_left, R.anim.slide_to_right);
        }
    }

    /**
     * 是否已登录且蓝牙已连接
     */
    public boolean canOperate() {
        // Checks the stored login token first and the Bluetooth connection second. It toasts only
        // the first failing reason and returns false; both checks must pass to return true.
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_token"))) {
            showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
            return false;
        }
        if (!BluetoothUtil.getInstance().isBleConnected()) {
            showDefaultMsg(getResources().getString(R.string.txt_connect_no));
            return false;
        }
        return true;
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_token"));
    }

    private String getSimOperator() {
        // Returns the SIM's MCC+MNC string, or null if the telephony call throws, including when
        // the service lookup returned null.
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getSimOperator();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isOperatorEmpty(String operator) {
        if (operator == null) {
            return true;
        }
        // Treats null, the empty string and any text containing "null" in any letter case as no
        // operator.
        return operator.equals("") || operator.toLowerCase(Locale.US).contains("null");
    }

    public boolean isChinaSimCard() {
        String mcc = getSimOperator();
        if (isOperatorEmpty(mcc)) {
            return false;
        }
        // 460 is the mobile country code for China, so "46001" yields true, while a missing SIM
        // yields false.
        return mcc.startsWith("460");
    }
}
