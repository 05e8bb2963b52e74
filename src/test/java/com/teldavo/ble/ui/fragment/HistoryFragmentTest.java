package com.teldavo.ble.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.db.BMSRealTimeController;
import com.teldavo.ble.db.BMSRealTimeDataBean;
import com.teldavo.ble.db.BMSRealTimeService;
import com.teldavo.ble.ui.activity.MainV2Activity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.RxTimeTool;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.MyLineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** BMSRealTimeService samples the battery once a minute; the History tab draws the rows and clears them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest extends AppTestSupport {

    private Application app;

    @Before
    public void setUp() {
        // Cells at index 1 and 2 become the charts' second and third lines (3.35 V and 3.28 V).
        // The -2 A current is the first sample's current.
        battery.setCellVoltage(1, 3350);
        battery.setCellVoltage(2, 3280);
        battery.setCurrent(-200);
        app = RuntimeEnvironment.getApplication();
        // Starts with no rows so that the row counts below are exact.
        BMSRealTimeController.getInstance(app).deleteAll();
    }

    @Test
    public void historyTabDrawsTheSampledRowsAndClearsThem() {
        // The History tab draws and clears only with a user token; the test without login shows
        // the other case.
        SPUtils.getInstance().put("sp_key_user_token", "token-1");
        connect(true);
        MainV2Activity main = openMain();
        startSampling();
        waitForRows(1);
        battery.setCurrent(300);
        // Waiting for the Now tab to show 3.00A makes sure the next sample reads +3 A.
        waitForText(tab(main, NowFragment.class).getView(), R.id.tv_now_electric_a, "3.00A");

        // the Now tab stops polling when the History tab is shown, so the next sample, a minute on, is read alone
        main.findViewById(R.id.rbt_m_home_bottom1).performClick();
        settle();
        // Samples are a minute apart, so advancing 60 s takes the second sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitForRows(2);
        View history = tab(main, HistoryFragment.class).getView();
        final MyLineChart voltages = history.findViewById(R.id.lineChart_history_a);
        MyLineChart capacity = history.findViewById(R.id.lineChart_history_b);
        MyLineChart temperature = history.findViewById(R.id.lineChart_history_c);
        waitFor("the charts draw two rows", () -> voltages.getLineData().getDataSets().get(0).getEntries().size() == 2);
        // The first three lines are cell voltages in V. The fourth is the current: -2 A, then 3 A.
        assertEquals("[3.31, 3.31]", ys(voltages.getLineData(), 0));
        assertEquals("[3.35, 3.35]", ys(voltages.getLineData(), 1));
        assertEquals("[3.28, 3.28]", ys(voltages.getLineData(), 2));
        assertEquals("[-2.0, 3.0]", ys(voltages.getLineData(), 3));
        assertEquals("[80.0, 80.0]", ys(capacity.getLineData(), 0));
        assertEquals("[25.0, 25.0]", ys(temperature.getLineData(), 0));
        assertEquals("[-2.0, 3.0]", ys(temperature.getLineData(), 1));
        List<BMSRealTimeDataBean> rows = BMSRealTimeController.getInstance(app).searchAll();
        // X labels are the sample time as HH:mm. Time stamps are in seconds, hence the * 1000.
        assertEquals(RxTimeTool.milliseconds2String(rows.get(1).getTimeStamp() * 1000, "HH:mm"),
                voltages.getXAxis().getValueFormatter().getFormattedValue(1));
        // The row also keeps its minute as a number in yyyyMMddHHmm order; 12:30 ends the number
        // in 1230.
        assertEquals(Long.parseLong(RxTimeTool.milliseconds2String(rows.get(1).getTimeStamp() * 1000, "yyyyMMddHHmm")),
                rows.get(1).getTimeDateDec());

        // a touch on the chart selects the nearest point and the marker shows its value
        assertTrue(voltages.getWidth() > 0);
        // 40 px from the right edge, near the last point.
        touch(voltages, voltages.getWidth() - 40, 10);
        // The marker's text is set while drawing, so the chart is drawn to an offscreen bitmap
        // first.
        voltages.draw(new Canvas(Bitmap.createBitmap(voltages.getWidth(), voltages.getHeight(), Bitmap.Config.ARGB_8888)));
        String marked = ((TextView) voltages.getMarker().findViewById(R.id.tvContent)).getText().toString();
        List<String> values = new ArrayList<>();
        for (LineDataSet set : voltages.getLineData().getDataSets()) {
            for (Entry e : set.getEntries()) {
                values.add("" + e.getY());
            }
        }
        // The nearest point depends on the layout, so the test only checks that the marker shows
        // some entry's value.
        assertTrue(marked + " not in " + values, values.contains(marked));

        history.findViewById(R.id.tv_top_title_r).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.txt_history_clear), ((TextView) ask.findViewById(R.id.tv_dialog_content)).getText().toString());
        ask.findViewById(R.id.tv_dialog_btn_right).performClick();
        runFor(100);
        assertEquals(0, BMSRealTimeController.getInstance(app).searchAll().size());
        // Once cleared, each chart holds one 0 placeholder, labelled 00:00.
        assertEquals("[0.0]", ys(voltages.getLineData(), 0));
        assertEquals("00:00", voltages.getXAxis().getValueFormatter().getFormattedValue(0));
    }

    @Test
    public void withoutLoginNoHistoryIsDrawnOrCleared() {
        connect(true);
        MainV2Activity main = openMain();
        startSampling();
        waitForRows(1);
        main.findViewById(R.id.rbt_m_home_bottom1).performClick();
        // Gives the tab time to draw, had it been going to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View history = tab(main, HistoryFragment.class).getView();
        MyLineChart voltages = history.findViewById(R.id.lineChart_history_a);
        assertEquals("[0.0]", ys(voltages.getLineData(), 0));

        history.findViewById(R.id.tv_top_title_r).performClick();
        runFor(100);
        assertEquals(main.getString(R.string.txt_my_gologin), ShadowToast.getTextOfLatestToast());
        // The refused clear left the sampled row in place.
        assertEquals(1, BMSRealTimeController.getInstance(app).searchAll().size());
    }

    @Test
    public void aCellVoltageReplyOfMoreThan127BytesIsSampled() {
        // 64 cells make the reply longer than 127 bytes, the largest length a signed byte holds;
        // the sample must still keep all 64 values.
        battery.setCellCount(64);
        connect(true);
        openMain();
        startSampling();
        waitForRows(1);
        assertEquals(64, BMSRealTimeController.getInstance(app).searchAll().get(0).getVoltageSeries().split(",").length);
    }

    /**
     * Creates and starts BMSRealTimeService from the request the main screen made, as Android would, once the Now tab's
     * reads are answered: its first sample then joins none of them and is answered in the order sent.
     */
    private void startSampling() {
        Intent intent;
        // Skips other services the main screen started until BMSRealTimeService's request.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!BMSRealTimeService.class.getName().equals(intent.getComponent().getClassName()));
        // The Now tab's reads are answered first, so the service's first sample joins none of
        // them.
        settle();
        // Flags 0 and start id 1, the first start Android would deliver.
        Robolectric.buildService(BMSRealTimeService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Waits, without running the main looper, until the battery has answered every read sent so far. The screens and
     * the service send from the main looper, so none sends meanwhile, and the service's next base-info and cell-voltage
     * reads can't join a Now-tab poll whose base info is answered and whose cell voltages are not, which would answer
     * them out of order (a sample with no row, or with the previous sample's base info).
     */
    private static void settle() {
        BluetoothUtil ble = BluetoothUtil.getInstance();
        // A 20 s wall-clock limit, since the replies arrive in real time and not on the looper's
        // clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (ble.cmdQueue) {
                if (ble.cmdWaitingList.isEmpty()) {
                    return;
                }
            }
            assertTrue("timed out waiting for the battery's replies", System.currentTimeMillis() < end);
            try {
                // Sleeps in real time, as the replies arrive without the main looper running.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void waitForRows(final int count) {
        waitFor(count + " history rows", () -> BMSRealTimeController.getInstance(app).searchAll().size() == count);
    }

    private static String ys(LineData data, int set) {
        StringBuilder s = new StringBuilder("[");
        LineDataSet dataSet = data.getDataSets().get(set);
        for (Entry e : dataSet.getEntries()) {
            // Rounds to two decimals, for example 3.3099999 shows as 3.31. A comma goes before
            // every value but the first.
            s.append(s.length() > 1 ? ", " : "").append(Math.round(e.getY() * 100) / 100f);
        }
        return s.append("]").toString();
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A press and a release 50 ms later at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
