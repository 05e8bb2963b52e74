/*
 * A dialog anchored to the bottom of the screen that shows a title, a single-choice list of
 * BottomSelectBean rows in a vertical RecyclerView, and a cancel view. The three-argument
 * constructor stores the title and list, and onCreate inflates the layout, sets the window to
 * bottom gravity at full width, then wires the views in initView. Tapping a row marks only that
 * row selected in the stored list, passes the tap to the listener given to setBottomItemListener,
 * and dismisses the dialog. The cancel view only dismisses. The list is changed in place, so the
 * caller's list object holds the last choice.
 */
package com.teldavo.ble.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.adapter.BottomSheetListAdapter;
import com.teldavo.ble.entity.BottomSelectBean;

import java.util.List;

public class MyBottomSheetDialog extends Dialog {
    private TextView tvDialogBottomTitle, tvDialogBottomCanel;
    private RecyclerView rvDialogBottom;
    private Context mContext;
    private String title;
    private List<BottomSelectBean> list;
    /**
     * 列表项点击事件监听
     */
    private BottomSheetListAdapter.BottomItemListener itemListener;
    private BottomSheetListAdapter adapter;

    /**
     * Uses the default dialog theme and leaves title and list null, so initView shows the fallback
     * title and attaches no adapter.
     */
    public MyBottomSheetDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public MyBottomSheetDialog(@NonNull Context context, String title, List<BottomSelectBean> list) {
        super(context, R.style.dialog_bottom_full);
        this.mContext = context;
        this.list = list;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_bottom);
        // 设置窗口的属性
        Window window = getWindow();
        // Bottom gravity with WRAP_CONTENT height makes the sheet rise from the bottom edge and be
        // only as tall as its content.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_bottom_animation);
        setFullScreenWidth();
        initView();
    }

    /**
     * 全屏显示
     */
    public void setFullScreen() {
        Window window = this.getWindow();
        // Removing the decor view's padding lets MATCH_PARENT reach the screen edges instead of
        // stopping inside the theme's inset.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Changes to the LayoutParams take effect only once they are written back with
        // setAttributes.
        window.setAttributes(lp);
    }

    /**
     * 宽度铺满，高度自适应
     */
    public void setFullScreenWidth() {
        Window window = this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * 高度铺满，宽度自适应
     */
    public void setFullScreenHeight() {
        Window window = this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    private void initView() {
        tvDialogBottomTitle = findViewById(R.id.tv_dialog_bottom_title);
        rvDialogBottom = findViewById(R.id.rv_dialog_bottom);
        rvDialogBottom.setLayoutManager(new LinearLayoutManager(getContext()));
        tvDialogBottomCanel = findViewById(R.id.tv_dialog_bottom_canel);
        // A null or empty title falls back to the default text.
        tvDialogBottomTitle.setText(TextUtils.isEmpty(title) ? "提示" : title);
        // With a null or empty list no adapter is set, the list area stays empty, and only the
        // cancel view does anything.
        if (list != null && list.size() > 0) {
            adapter = new BottomSheetListAdapter(list, getContext().getApplicationContext());
            rvDialogBottom.setAdapter(adapter);
            adapter.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                @Override
                public void onClickCheck(View v, int position, boolean isClick) {
                    //只选中被点击的一项，其余都设置为False。
                    for (int i = 0; i < list.size(); i++) {
                        if (i == position) {
                            list.get(i).setItemSelect(true);
                        } else {
                            list.get(i).setItemSelect(false);
                        }
                    }

                    // Runs after the flags are updated, so the outer listener can read the new
                    // selection from the list. A null listener is skipped.
                    if (itemListener != null) {
                        itemListener.onClickCheck(v, position, isClick);
                    }

                    MyBottomSheetDialog.this.dismiss();
                }
            });
        }

        tvDialogBottomCanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBottomSheetDialog.this.dismiss();
            }
        });
    }


    /**
     * The field is read when a row is tapped, so this can be called before or after the dialog is
     * shown.
     */
    public void setBottomItemListener(BottomSheetListAdapter.BottomItemListener itemListener) {
        this.itemListener = itemListener;
    }
}
