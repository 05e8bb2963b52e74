/*
 * Keeps one shared Toast so that repeated calls replace its text rather than stacking new toasts.
 * The first valid makeText builds the toast on the Application context with a custom white-on-dark
 * TextView. Later calls only swap that view's text, and show() and cancel() act on the same
 * instance.
 */
package com.teldavo.ble.util;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavo.ble.R;

/**
 * 保证短时间内Toast不会重复弹出
 */
public class SingleToast {

    private static final String TAG = "SingleToast";

    private Toast mToast;

    private static SingleToast INSTANCE = new SingleToast();

    private SingleToast() {
    }

    public static SingleToast makeText(Activity activity, String str,
                                       int duration) {

        // A null activity or empty text leaves the toast unchanged, so a later show() shows the
        // previous message.
        if (activity == null || TextUtils.isEmpty(str)) {
            return INSTANCE;
        }

        if (INSTANCE.mToast == null) {

            // The Application context lets the static toast outlive the calling Activity without
            // holding on to it.
            Application application = activity.getApplication();

            INSTANCE.mToast = Toast.makeText(application, str, duration);
            INSTANCE.mToast.setGravity(Gravity.BOTTOM, 0, 0);
            // This overrides the caller's duration, so every toast is short.
            INSTANCE.mToast.setDuration(Toast.LENGTH_SHORT);

            TextView tv = new TextView(application);
            tv.setTextColor(application.getResources().getColor(R.color.white));
            tv.setTextSize(16);
            tv.setText(str);
            tv.setMinHeight(DimenUtils.dip2px(application, 85));
            tv.setMinWidth(DimenUtils.dip2px(application, 235));
            int lr = DimenUtils.dip2px(application, 30);
            int bt = DimenUtils.dip2px(application, 15);
            tv.setPadding(lr, bt, lr, bt);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.color.black_c0);

            INSTANCE.mToast.setView(tv);

        }else {
            // The text can only be swapped while the view is still the TextView set above.
            if (INSTANCE.mToast.getView() instanceof TextView) {
                ((TextView) INSTANCE.mToast.getView()).setText(str);
            }
        }
        return INSTANCE;
    }

    public void show() {
        // The toast is only created on the first valid makeText, so it can still be null here.
        if (INSTANCE.mToast == null) {
            return;
        }
        INSTANCE.mToast.show();
    }

    public void cancel() {
        if (INSTANCE.mToast == null) {
            return;
        }
        INSTANCE.mToast.cancel();
    }
}
