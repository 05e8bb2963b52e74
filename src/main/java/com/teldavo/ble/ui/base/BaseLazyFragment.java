/*
 * Defers a fragment's first data load until its view exists and it is visible to the user, as a
 * page in a ViewPager, and reports later visibility changes to subclasses. Both onViewCreated and
 * setUserVisibleHint call lazyLoadData, so whichever of the two arrives second runs initViewPager
 * and then lazyLoad. isFirstLoad then blocks repeats until onDestroyView resets every flag.
 * Visibility changes pass through the private onFragmentVisibleChange, which drops them while the
 * view is not built. canOperate and isLogin gate actions on a stored login token and a live BLE
 * connection.
 */
package com.teldavo.ble.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.teldavo.ble.R;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SPUtils;

//用于ViewPager中的fragment懒加载
public abstract class BaseLazyFragment extends BaseFragment {

    /**
     * Last visibility state reported to the subclass, so a hidden hint is reported only after a
     * shown one.
     */
    private boolean isFragmentChangeStatus = false;
    private boolean isVisible = false;
    private boolean isInitView = false;
    /**
     * 是否是第一次加载数据
     */
    private boolean isFirstLoad = true;


    /**
     * Re-reports a visible state only while the last hint was visible; with a hidden hint this
     * call does nothing.
     */
    @Override
    protected void addFragmentVisibleChange() {
        if (isVisible) {
            isFragmentChangeStatus = true;
            onFragmentVisibleChange(isInitView, isFragmentChangeStatus);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.i("----" + mTAG + "执行：", "onViewCreated___setUserVisibleHint" + getClass().getSimpleName());
        //onCreateView后初始化完成
        isInitView = true;
        //视图创建完成后尝试进行第一次加载
        lazyLoadData();
    }

    /**
     * Fragment 可见状态发生改变的时候会调用
     *
     * @param isVisibleToUser 当前是否对用户可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogUtils.i("----" + mTAG + "执行：", "setUserVisibleHint " + isVisibleToUser);

        // Stored before lazyLoadData runs, because that method needs both isVisible and isInitView
        // to be true.
        isVisible = isVisibleToUser;
        // The superclass keeps the hint too and runs a start deferred while hidden.
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            lazyLoadData();
        }

        // No root view yet means visibility is not reported; isVisible is still kept, so
        // onViewCreated can start the first load later.
        if (mRootView == null) {
            return;
        }
        if (isVisibleToUser) {
            isFragmentChangeStatus = true;
            onFragmentVisibleChange(isInitView, isFragmentChangeStatus);
            return;
        }
        // Only a shown-then-hidden change is reported, so repeated false hints do not notify the
        // subclass.
        if (isFragmentChangeStatus) {
            isFragmentChangeStatus = false;
            onFragmentVisibleChange(isInitView, isFragmentChangeStatus);
        }
    }


    private void lazyLoadData() {

        if (isFirstLoad) {
            LogUtils.i("----" + mTAG + "执行：", "第一次加载 isFirstLoad :" + isFirstLoad + " isInitView  :" + isInitView + "  isVisible  :" + isVisible);
        } else {
            LogUtils.i("----" + mTAG + "执行：", "不是第一次加载isFirstLoad :" + isFirstLoad + " isInitView  :" + isInitView + "  isVisible  :" + isVisible);
        }

        // Example: a true hint arrives before the view exists, so nothing loads; onViewCreated
        // then sets isInitView and this check passes.
        if (isVisible && isInitView) {
            if (isFirstLoad) {
                LogUtils.i("----" + mTAG + "执行：", "完成数据第一次加载");
                if (mRootView != null) {
                    initViewPager(mRootView);
                }
                lazyLoad();
                // Cleared after lazyLoad, so later visible hints skip the first-load work.
                isFirstLoad = false;
            }
        }
    }


    /**
     * 只有布局已经创建好时才通知子类可见状态的变化
     *
     * @param isInitView   只有当前的布局 创建好了 才能执行下面的当前可见相关方法
     * @param isVisibleToUser 当前UI是可见的状态。
     */
    private void onFragmentVisibleChange(boolean isInitView, boolean isVisibleToUser) {
        // Drops the change while the layout is not built.
        if (!isInitView) {
            return;
        }
        onFragmentVisibleChange(isVisibleToUser);
    }

    protected abstract void initViewPager(View view);

    /**
     * 调用了懒加载方法的时候进行的数据初始化操作
     */
    protected abstract void lazyLoad();

    //初始化所有的变量
    private void initVariableStatus() {
        isFragmentChangeStatus = false;
        isFirstLoad = true;
        isInitView = false;
        isVisible = false;
    }

    /**
     * 当前的UI可见状态改变时回调
     */
    protected abstract void onFragmentVisibleChange(boolean isVisible);

    /**
     * Checks login first, then the BLE connection; the first failed check shows its message and
     * returns false.
     */
    public boolean canOperate() {
        if(!isLogin()){
            showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
            return false;
        }
        if(!BluetoothUtil.getInstance().isBleConnected()){
            showDefaultMsg(getResources().getString(R.string.txt_connect_no));
            return false;
        }
        return true;
    }

    public boolean isLogin() {
        // Any non-empty stored token counts as logged in; a missing or empty value gives false.
        String access_token = SPUtils.getInstance().getString("sp_key_user_token");
        if (!TextUtils.isEmpty(access_token)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.i("----"+ mTAG +"执行：", "onDestroyView");
        // Resetting the flags lets a recreated view run initViewPager and lazyLoad again.
        initVariableStatus();
    }
}
