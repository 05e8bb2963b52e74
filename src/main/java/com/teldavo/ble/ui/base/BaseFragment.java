/*
 * Base fragment that fixes the lifecycle order for subclasses and supplies shared helpers like
 * those of the activity base. onCreate runs onCreateBefore, builds the loading dialog and reads
 * the transition flag. onCreateView inflates the root once per view lifetime, registering with
 * EventBus and calling addFragmentVisibleChange only on that inflation; onViewCreated then calls
 * initView, and onActivityCreated calls initData. onDestroyView unregisters from EventBus and
 * drops the cached root, so the next onCreateView inflates again. Other helpers apply slide
 * animations on the host activity when launching or finishing, and handle a settings dialog, the
 * loading dialog, toasts, the title layout and night mode.
 */
package com.teldavo.ble.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.teldavo.ble.Loading.QMUITipDialog;
import com.teldavo.ble.R;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends Fragment {
    protected QMUITipDialog mLoadingDialog;
    protected Context mContext;
    protected final String mTAG = getClass().getSimpleName();
    /**
     * Cached inflated root: non-null between onCreateView and onDestroyView, and reused if
     * onCreateView runs again in between.
     */
    protected View mRootView;
    public boolean isUseActTransition = true;
    /**
     * Runs before super.onCreate; the default does nothing.
     */
    protected void onCreateBefore(Bundle savedInstanceState) {
    }

    protected abstract int attachLayoutRes();

    /**
     * 控件的显示与数据的初始化
     */
    protected abstract void initView(View view);

    /**
     * fragment的显示逻辑
     */
    protected abstract void addFragmentVisibleChange();

    /**
     * Called from onActivityCreated, after initView has run for the current view.
     */
    protected abstract void initData();

    protected boolean useEventBus() {
        return false;
    }

    protected boolean useActivityTransition() {
        return true;
    }

    private RxPermissions rxPermissions;

    /**
     * Builds a fresh RxPermissions bound to this fragment on each call and stores it in the field.
     */
    protected RxPermissions getRxPermissions() {
        rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        return rxPermissions;
    }

    private AlertDialog.Builder setDialogBuilder;
    private AlertDialog setDialog;

    public void goToAppSetting() {
        goToAppSetting(null, true, null, null);
    }

    //设置权限申请提示dialog
    public void goToAppSetting(String msg, final boolean isToOpenSetting, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        // The dialog is built only on the first call, and later calls reuse it, so their msg,
        // isToOpenSetting and listeners are not applied. It cannot be cancelled by the back key or
        // outside taps.
        if (setDialogBuilder == null || setDialog == null) {
            setDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            setDialogBuilder.setTitle(R.string.DIALOG_SET_UP_TITLE);
            if (TextUtils.isEmpty(msg))
                setDialogBuilder.setMessage(R.string.DIALOG_SET_UP_CONTENT);
            else
                setDialogBuilder.setMessage(msg);
            setDialogBuilder.setCancelable(false);
            setDialogBuilder.setPositiveButton(R.string.DIALOG_SET_UP_GO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setDialog.dismiss();
                    if (listenerPositive != null)
                        listenerPositive.onClick(dialog, which);
                    if (isToOpenSetting) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Goes through this fragment's override, so the result returns to this
                        // fragment's onActivityResult with request code 1050, and the slide-in
                        // animation is applied.
                        startActivityForResult(intent, 1050);
                    }
                }
            });
            setDialogBuilder.setNegativeButton(R.string.DIALOG_SET_UP_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setDialog.dismiss();
                    if (listenerNegative != null)
                        listenerNegative.onClick(dialog, which);
                }
            });
            setDialog = setDialogBuilder.create();
        }
        if (!setDialog.isShowing())
            setDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //在super之前调用
        onCreateBefore(savedInstanceState);
        super.onCreate(savedInstanceState);
        LogUtils.i("----" + mTAG + "执行：", "onCreate");
        // getActivity is non-null here because onCreate runs after attach; the application context
        // is kept for later use.
        mContext = getActivity().getApplicationContext();
        // The loading dialog is built before any view exists, using the host activity.
        initCreateLoading(useLoading());
        isUseActTransition = useActivityTransition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.i("----" + mTAG + "执行：", "onCreateView");
        // Inflation is skipped while a root from the current view lifetime exists. As a result,
        // EventBus registration and addFragmentVisibleChange happen once per inflation, pairing
        // with the unregister in onDestroyView.
        if (mRootView == null) {
            // Inflating with a null parent means the root's layout_ attributes are not resolved
            // against the container.
            mRootView = inflater.inflate(attachLayoutRes(), null);
            if (useEventBus())
                EventBus.getDefault().register(this);
            addFragmentVisibleChange();
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.i("----" + mTAG + "执行：", "onViewCreated");
        // Runs on every onViewCreated, even when onCreateView returned the cached root.
        initView(view);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("----" + mTAG + "执行：", "onActivityCreated");
        initData();
    }

    //设置标题
    public void setTitle(String title, String btnText, View backView, TextView titleView, TextView btnView) {
        setTitle(0, title, btnText, backView, titleView, btnView);
    }

    //设置标题
    public void setTitle(final int titleColor, final String title, final String btnText, final View backView, final TextView titleView, final TextView btnView) {
        // Same rules as the activity version: titleColor is tried as a color resource and then as
        // a raw color, and zero means default white. A null titleView only logs.
        if (titleView == null) {
            LogUtils.i("----title:", "null:" + title);
        } else {
            //设置标题颜色
            if (titleColor != 0) {
                try {
                    titleView.setTextColor(ContextCompat.getColor(getActivity(), titleColor));
                } catch (Exception e) {
                    titleView.setTextColor(titleColor);
                }
            } else {
                titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.public_color_white1));
            }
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

                    // After layout, both margins take the larger of the back and button widths;
                    // for example, a 56px back view with the button GONE gives 56 on each side.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.i("----" + mTAG + "执行：", "onDestroyView");
        if (useEventBus())
            EventBus.getDefault().unregister(this);
        // Cleared so the next onCreateView inflates a new root instead of reusing a view from the
        // destroyed hierarchy.
        mRootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("----" + mTAG + "执行：", "onDestroy");
        ToastUtils.getInstance().cancel();
    }

    @Override
    public void startActivity(Intent intent) {
        LogUtils.i("----" + mTAG + "执行：", "frag--startActivity");
        super.startActivity(intent);
        overridePendingTransitionEnter();

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogUtils.i("----" + mTAG + "执行：", "frag--startActivityForResult");
        // Calls the three-argument form with no options, then applies the slide-in on the host
        // activity.
        super.startActivityForResult(intent, requestCode, null);
        overridePendingTransitionEnter();

    }

    public void finishActivity() {
        LogUtils.i("----" + mTAG + "执行：", "finishActivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Finishes the host activity, not just this fragment; the exit slide is then applied
            // on the host.
            super.getActivity().finishAfterTransition();
        } else {
            super.getActivity().finish();
        }
        overridePendingTransitionExit();
    }

    public void useNightMode(boolean isNight) {
        // Changes the app-wide default night mode and recreates the host so its theme is
        // reapplied. Below Honeycomb nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isNight) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            getActivity().recreate();
        }
    }

    protected boolean useLoading() {
        return true;
    }

    /**
     * 构建Loading
     */
    public void initCreateLoading(boolean isLoading) {
        // Returns without creating anything when isLoading is false, leaving mLoadingDialog as it
        // was.
        if (!isLoading) return;
        mLoadingDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.net_loading))
                .create();
    }

    /**
     * 显示加载中
     */
    public void showLoading() {
        // Requires an attached fragment, since getActivity is dereferenced. The destroyed check
        // happens on the calling thread, before posting to the UI thread.
        if (getActivity().isDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i("---showLoading", getClass().getSimpleName() + "frag加载....");
                if (mLoadingDialog == null && useLoading()) {
                    initCreateLoading(true);
                }
                if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                    mLoadingDialog.show();
            }
        });

    }

    /**
     * 隐藏加载框
     */
    public void hideLoading() {
        if (getActivity().isDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i("---hideLoading", getClass().getSimpleName() + "frag....");
                if (mLoadingDialog != null) {
                    // Dismisses without checking isShowing, and without checking the destroyed
                    // state again inside the posted block.
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    public void showMsg(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        showDefaultMsg(msg);
    }

    //显示提示
    public void showDefaultMsg(String msg) {
        if (TextUtils.isEmpty(msg))
            return;

        // Uses Fragment.getContext, which is the host activity, not the application context held
        // in mContext.
        if (getActivity().isDestroyed()) return;
        ToastUtils.getInstance().showDefault(getContext(), msg);
    }

    /**
     * 请求失败的回调
     */
    public void returnRequestNetStatus(int errorCode, String msg) {
        // Only msg is shown, and an empty msg shows nothing whatever the errorCode.
        if (TextUtils.isEmpty(msg))
            return;
        showDefaultMsg(msg);
    }

    protected void overridePendingTransitionEnter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && isUseActTransition) {
            // Applied to the host activity, because only an activity can override its pending
            // transition.
            getActivity().overridePendingTransition(R.anim.slide_form_right, R.anim.slide_to_left);
        }
    }

    protected void overridePendingTransitionExit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && isUseActTransition) {
            getActivity().overridePendingTransition(R.anim.slide_form_left, R.anim.slide_to_right);
        }
    }
}
