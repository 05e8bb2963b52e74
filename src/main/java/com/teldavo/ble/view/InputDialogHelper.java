/*
 * Shows a numeric input dialog built from the v2_dialog_input layout and reports button presses
 * and dismissal to a DialogMyListener. The two shorter overloads take the button labels from
 * string resources, and the shortest also makes the dialog non-cancelable; both then delegate to
 * the full version. The left button dismisses the dialog itself, while the right button passes the
 * trimmed input on and leaves dismissal to the listener.
 */
package com.teldavo.ble.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavo.ble.R;

public class InputDialogHelper {


    public static void showDialog(Context mContext, float current, final String contentStr, final DialogMyListener onlistener) {
        showDialog(mContext, current, contentStr, false, onlistener);
    }

    public static void showDialog(Context mContext, float current, final String contentStr, boolean cancelable, final DialogMyListener onlistener) {
        if (mContext == null) {
            return;
        }
        showDialog(mContext, current, contentStr,
                mContext.getResources().getString(R.string.dialog_cancel),
                mContext.getResources().getString(R.string.dialog_define), cancelable, onlistener);
    }

    /**
     * @param leftBtnStrings  左边按钮文字
     * @param rightBtnStrings 右边按钮文字
     * @param cancelable 是否可取消
     */
    public static void
    showDialog(final Context mContext, float current, String contentStr, final String leftBtnStrings, String
            rightBtnStrings, boolean cancelable, final DialogMyListener onlistener) {
        // When the context is null, nothing is shown and no callback ever fires.
        if (mContext == null)
            return;
        View view = android.view.View.inflate(mContext, R.layout.v2_dialog_input, null);
        TextView title = view.findViewById(R.id.tv_dialog_title);
        final EditText edtInput = view.findViewById(R.id.edt_dialog_input);
        // The sign of current chooses the keyboard: negative values get the signed number keyboard.
        if (current > 0) {
            edtInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        } else if (current < 0) {
            edtInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            // Zero gets the same unsigned keyboard as positive values. current is never written
            // into the field.
            edtInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        }
        final TextView btCancel = view.findViewById(R.id.tv_dialog_btn_left);
        final TextView btOK = view.findViewById(R.id.tv_dialog_btn_right);
        // An empty contentStr keeps whatever title text the layout already has.
        title.setText(TextUtils.isEmpty(contentStr) ? title.getText().toString().trim() : contentStr);
        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.dialog_my).create();
        dialog.setView(view);
        dialog.show();
        // A cancelable dialog can also close through back or an outside touch; that path fires
        // only DismissListener.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        btCancel.setText(leftBtnStrings);
        btOK.setText(rightBtnStrings);
        btCancel.setOnClickListener(new android.view.View.OnClickListener() {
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
        btOK.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onlistener != null) {
                    // Blank or whitespace-only input shows a toast and keeps the dialog open
                    // without calling the listener. With a null listener, this button does nothing
                    // at all.
                    if (edtInput.getText().toString().trim().equals("")) {
                        Toast.makeText(mContext, mContext.getString(R.string.txt_inputparameters), Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog stays open here, so the listener must dismiss it once it
                        // accepts the value.
                        onlistener.rightBottomViewClick(dialog, edtInput.getText().toString().trim(), v);
                    }
                }
            }
        });

        // This fires on every dismissal, including the left button's dismiss call, so a left click
        // leads to both leftBottomViewClick and DismissListener.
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
     * rightBottomViewClick receives the trimmed, non-empty text, leftBottomViewClick follows the
     * dialog's dismissal, and DismissListener follows any dismissal.
     */
    public interface DialogMyListener {
        void rightBottomViewClick(Dialog dialog, String paramStr, View view);

        void leftBottomViewClick(Dialog dialog, View view);

        void DismissListener(Dialog dialog, DialogInterface dialogInterface);
    }
}
