/*
 * Shows plain toasts from any thread by posting to the main looper. Each post cancels the last
 * toast held in a static field before building a new one, so only the latest message stays on
 * screen. Gravity -66 means keep the platform's default placement. The two-argument time overload
 * also stores its duration in the shared instance, and later calls that pass no duration reuse it.
 */
package com.teldavo.ble.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {
    private static String msg = null;
    public static final int defaultGravity = -66;
    private TextView textView;
    private int duration = Toast.LENGTH_SHORT;
    private static Toast toast;
    private static Toast toastView;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static ToastUtils mInstance = null;

    public static ToastUtils getInstance() {
    	// Double-checked locking means only the first concurrent caller builds the singleton.
    	if(mInstance == null) {
    		synchronized (ToastUtils.class) {
    			if(mInstance == null) {
    				mInstance = new ToastUtils();
    			}
			}
    	}
        return mInstance;
    }

    private void toastDefault(final Context context, final String message, final int duration, final int gravity) {
        if (TextUtils.isEmpty(message) || context == null) return;
        // Toasts must be created on a looper thread, so the work is posted to the main one.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ToastUtils.toast != null) {
                        ToastUtils.toast.cancel();
                    }
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.setText(message);
                    if (gravity != defaultGravity) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    // A duration of 0 maps to LENGTH_SHORT, and any other value is passed through.
                    toast.setDuration(duration != 0 ? duration : Toast.LENGTH_SHORT);
                    toast.show();
                } catch (Exception e) {
                    // If the first attempt threw, the toast is built again without cancelling the
                    // old one.
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.setText(message);
                    if (gravity != defaultGravity) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    toast.setDuration(duration != 0 ? duration : Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    public void showDefault(Context context, String message) {
        if (context != null) {
            msg = message;
            toastDefault(context, msg, duration, Gravity.CENTER);
        }
    }

    public void showDefault(Context context, String message, int time) {
        if (context != null) {
            msg = message;
            // Unlike the four-argument overload, this one keeps the time for later calls.
            duration = time;
            toastDefault(context, msg, duration, Gravity.CENTER);
        }
    }
    public void showDefault(Context context, String message, int time, int gravity) {
        if (context != null) {
            msg = message;
            toastDefault(context, msg, time, gravity);
        }
    }

    /**
     * This clears both static toasts so the next post has nothing to cancel.
     */
    public void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (toastView != null) {
        	toastView.cancel();
        	toastView = null;
        }
    }
}
