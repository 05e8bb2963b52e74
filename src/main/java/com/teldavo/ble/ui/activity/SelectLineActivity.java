/*
 * Shows the text held in BluetoothUtil.TestLine in a scrollable TextView; the text is read once in
 * onCreate, so later changes are not shown here.
 */
package com.teldavo.ble.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.util.BluetoothUtil;

public class SelectLineActivity extends Activity {

    private TextView tv_textline;//log栏
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_line);

        tv_textline=findViewById(R.id.tv_textline);
        // Lets the TextView scroll text that is longer than the view.
        tv_textline.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_textline.setText(BluetoothUtil.TestLine);

    }

}
