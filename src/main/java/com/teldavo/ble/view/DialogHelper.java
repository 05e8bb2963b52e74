/*
 * Shows a modal AlertDialog built from a custom layout with a message and two text buttons, and
 * reports button clicks and dismissal to one optional listener. The shorter overloads fill in
 * defaults and delegate to the full one: not cancelable, with button labels from string resources.
 * Each button dismisses the dialog before calling its own callback. Because dismissing also fires
 * the dismiss listener, one click reaches the listener through both its button callback and
 * DismissListener.
 */
package com.teldavo.ble.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.teldavo.ble.R;

public class DialogHelper {
    public static void showDialog(Context mContext, String contentStr, DialogMyListener onlistener) {
        showDialog(mContext, contentStr, false, onlistener);
    }

    public static void showDialog(Context mContext, String contentStr, boolean cancelable, DialogMyListener onlistener) {
        // A null context returns without showing anything or calling the listener.
        if (mContext == null) {
            return;
        }
        showDialog(mContext, contentStr,
                mContext.getResources().getString(R.string.dialog_cancel),
                mContext.getResources().getString(R.string.dialog_define),
                cancelable, onlistener);
    }

    public static void showDialog(final Context mContext, String contentStr, String leftBtnStr, String rightBtnStr, boolean cancelable, final DialogMyListener onlistener) {
        if (mContext == null) {
            return;
        }

        View view = View.inflate(mContext, R.layout.v2_dialog_common, null);
        TextView tvmsg = view.findViewById(R.id.tv_dialog_content);
        TextView btCancel = view.findViewById(R.id.tv_dialog_btn_left);
        TextView btOK = view.findViewById(R.id.tv_dialog_btn_right);

        tvmsg.setText(contentStr);

        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.dialog_my).create();
        dialog.setView(view);
        dialog.show();
        // Cancelability is applied after show. When it is false, back presses and outside touches
        // leave the dialog open, so only the buttons close it.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        btCancel.setText(leftBtnStr);
        btOK.setText(rightBtnStr);


        // 左按钮点击事件
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (onlistener != null) {
                    onlistener.leftBottomViewClick(dialog, v);
                }
            }
        });

        // 右按钮点击事件
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (onlistener != null) {
                    onlistener.rightBottomViewClick(dialog, v);
                }

            }
        });

        // dialog消失时的回调
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onlistener != null) {
                    onlistener.DismissListener(dialog, dialogInterface);
                }
            }
        });
    }


    /**
     * 自定义的监听器
     */

    public interface DialogMyListener {
        void leftBottomViewClick(Dialog dialog, View view);

        void rightBottomViewClick(Dialog dialog, View view);

        void DismissListener(Dialog dialog, DialogInterface mDialog);
    }
}
