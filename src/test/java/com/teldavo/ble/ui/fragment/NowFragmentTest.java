/*
 * Opens the main screen on the Now tab and checks each displayed value against the SimBattery's
 * state, first at the discharge set in setUp, then after the battery changes while the tab keeps
 * polling. The other tests cover the tab with no device, at zero current, when it is left or
 * resumed between a poll and its replies, and under a decimal-comma locale. Values reach the views
 * only as the main looper runs, so every check waits with waitForText, waitFor or runFor.
 */
package com.teldavo.ble.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.SimBattery;
import com.teldavo.ble.ui.activity.MainV2Activity;
import com.teldavo.ble.util.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The Now tab as the main screen shows it, fed by the battery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NowFragmentTest extends AppTestSupport {

    /**
     * Runs before each test, so every test starts from four cells summing to 13240 mV and a
     * current of -200, which a connected tab shows as -2.00A.
     */
    @Before
    public void setUp() {
        battery.setCellVoltage(0, 3300);
        battery.setCellVoltage(1, 3350);
        battery.setCellVoltage(2, 3280);
        battery.setCellVoltage(3, 3310);
        battery.setCurrent(-200);
    }

    @Test
    public void nowTabShowsTheBatteryAndFollowsItsChanges() {
        connect(true);
        MainV2Activity main = openMain();
        View now = tab(main, NowFragment.class).getView();
        waitForText(now, R.id.tv_now_electric_a, "-2.00A");
        // The rated values are read on each resume. Under Robolectric setup() holds the main thread for
        // seconds, past the command thread's 2 s reply timeout, so the first read may be lost: leave and
        // come back, as a user would, to read them again.
        controller(main).pause().resume();
        waitForText(now, R.id.tv_charging_voltage, "14.60V");

        assertEquals(main.getString(R.string.txt_currentConnected) + "BMS-SIM-01", text(now, R.id.now_voltage_name));
        assertEquals("80.00AH", text(now, R.id.v2_now_Residualcapacity));
        // Total is the cell sum: 3300 + 3350 + 3280 + 3310 = 13240 mV = 13.24V; power below is
        // 13.24V × -2.00A = -26.48W, negative while discharging.
        assertEquals("13.24V", text(now, R.id.tv_now_total_voltage_a));
        assertEquals("-26.48W", text(now, R.id.tv_now_voltage_a));
        assertEquals("12", text(now, R.id.tv_now_number_cycles_a));
        // Average is 13240 / 4 = 3310 mV; the spread checked below is 3.35V − 3.28V = 0.07V.
        assertEquals("3.31V", text(now, R.id.tv_now_voltage_average_a));
        assertEquals("3.35V", text(now, R.id.tv_now_max_voltage_a));
        assertEquals("3.28V", text(now, R.id.tv_now_min_voltage_a));
        assertEquals("0.07V", text(now, R.id.tv_now_pressure_a));
        assertEquals(main.getString(R.string.txt_clear_power_time), text(now, R.id.tv_power_time_title));
        // The 80.00AH left divided by 2.00A gives 40 h, shown as hours:minutes:seconds.
        assertEquals("40:00:00", text(now, R.id.tv_discharge_time));
        assertEquals(main.getString(R.string.txt_switch_on), text(now, R.id.tv_now_charge));
        assertEquals(main.getString(R.string.txt_switch_on), text(now, R.id.tv_now_discharge));
        assertEquals(main.getString(R.string.txt_switch_off), text(now, R.id.tv_now_equalization));
        assertEquals(main.getString(R.string.txt_protect_state), text(now, R.id.tv_now_protectionname));
        assertEquals("50.0A", text(now, R.id.tv_charging_current));
        assertEquals("100.0A", text(now, R.id.tv_discharge_current));
        assertEquals("1280W", text(now, R.id.tv_discharge_power));
        assertTrue(ringTexts(now).contains("80%"));
        // cell grid: 3.3, 3.35 (highest, red), 3.28 (lowest, grey), 3.31
        RecyclerView cells = now.findViewById(R.id.rv_signle_voltage);
        // All four rows are laid out, so each child index equals the cell index set in setUp.
        assertEquals(4, cells.getChildCount());
        assertEquals("3.35", text(cells.getChildAt(1), R.id.tv_signle_voltage));
        assertEquals(0xFFE53935, barColor(cells.getChildAt(1)));
        assertEquals(0xFF8A8A8A, barColor(cells.getChildAt(2)));
        assertEquals(barColor(cells.getChildAt(0)), barColor(cells.getChildAt(3)));
        // the bars follow the voltages: the highest cell's bar is longer than the lowest's
        assertTrue(bar(cells.getChildAt(1)).getProgress() > bar(cells.getChildAt(2)).getProgress());
        RecyclerView temps = now.findViewById(R.id.rv_temperature_left);
        assertEquals("25.0℃", text(temps.getChildAt(0), R.id.tv_item_termperature_num));
        RecyclerView right = now.findViewById(R.id.rv_temperature_right);
        assertEquals("45.0℃", text(right.getChildAt(0), R.id.tv_item_termperature_num)); // humidity

        // No resume follows these changes; the wait on 5.00A below shows the tab's own next poll
        // picks them up.
        battery.setCurrent(500);
        battery.setProtection(SimBattery.PROT_CELL_OVER_VOLTAGE, true);
        battery.setChargeMosOn(false);
        battery.setBalancing(1, true);
        battery.setTemperature(0, 3031);
        waitForText(now, R.id.tv_now_electric_a, "5.00A");
        // 13.24V × 5.00A = 66.20W, positive while charging.
        assertEquals("66.20W", text(now, R.id.tv_now_voltage_a));
        assertEquals(main.getString(R.string.txt_charge_power_time), text(now, R.id.tv_power_time_title));
        // A charge time now: 80.00AH at 80% leaves 20 AH to a full 100 AH, and 20 / 5.00 = 4 h.
        assertEquals("04:00:00", text(now, R.id.tv_discharge_time));
        assertEquals(main.getString(R.string.cell_over_vol), text(now, R.id.tv_now_protectionname));
        assertEquals(main.getString(R.string.txt_switch_on), text(now, R.id.tv_now_protection));
        assertEquals(main.getString(R.string.txt_switch_off), text(now, R.id.tv_now_charge));
        assertEquals(main.getString(R.string.txt_switch_on), text(now, R.id.tv_now_equalization));
        assertTrue(ringTexts(now).contains(main.getString(R.string.txt_charging)));
        // temps is the RecyclerView read before the change, so its first row has been rebound with
        // the new temperature.
        assertEquals("30.0℃", text(temps.getChildAt(0), R.id.tv_item_termperature_num));
    }

    @Test
    public void withoutBatteryTheTabSaysNotConnected() throws Exception {
        // a fresh process: no battery was ever set, so the command layer is as the app starts
        Field instance = BluetoothUtil.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainV2Activity main = openMain();
        View now = tab(main, NowFragment.class).getView();
        runFor(3000);
        assertEquals(main.getString(R.string.txt_no_connect_ble), text(now, R.id.now_voltage_name));
        assertEquals("-", text(now, R.id.tv_now_electric_a));
    }

    @Test
    public void atZeroCurrentTheTimeIsHidden() {
        // Set before connect(), so even the first reading has zero current.
        battery.setCurrent(0);
        connect(true);
        MainV2Activity main = openMain();
        View now = tab(main, NowFragment.class).getView();
        waitForText(now, R.id.tv_now_electric_a, "0.00A");
        // INVISIBLE rather than GONE, so the hidden row still keeps its space in the layout.
        assertEquals(View.INVISIBLE, now.findViewById(R.id.lly_discharge_time).getVisibility());
        assertTrue(ringTexts(now).contains("SOC"));
    }

    @Test
    public void aPollAnsweredAfterTheTabIsLeftNeitherShowsNorPollsAgain() {
        connect(true);
        MainV2Activity main = openMain();
        View now = tab(main, NowFragment.class).getView();
        waitForText(now, R.id.tv_now_electric_a, "-2.00A");
        // Set before sendNextPoll, so the reads that poll sends are answered with 5.00A.
        battery.setCurrent(500);
        sendNextPoll();
        // Leaves the Now tab before those replies arrive.
        main.findViewById(R.id.rbt_m_home_bottom2).performClick();
        runFor(4000);
        // now is the same view as before; after 4 s it still shows -2.00A, so neither the late
        // reply nor a further poll reached it.
        assertEquals("-2.00A", text(now, R.id.tv_now_electric_a));
        main.findViewById(R.id.rbt_m_home_bottom3).performClick();
        // Showing the Now tab again (bottom3) resumes polling, and the waiting 5.00A appears.
        waitForText(now, R.id.tv_now_electric_a, "5.00A");
    }

    @Test
    public void comingBackTwiceKeepsTheTabRefreshing() {
        connect(true);
        MainV2Activity main = openMain();
        View now = tab(main, NowFragment.class).getView();
        // A current different from setUp's, so the wait below is met only by a poll made after
        // this line.
        battery.setCurrent(-300);
        waitForText(now, R.id.tv_now_electric_a, "-3.00A");
        // back between two polls: the reads go out, the poll step queued behind them
        battery.setRegister(0x75, 150);
        controller(main).pause().resume();
        // 15.00V can only come from a rated-values read sent after register 0x75 changed, which
        // shows that this resume's read was answered.
        waitForText(now, R.id.tv_charging_voltage, "15.00V");
        // back again before that step is answered: this rated-values read is answered after it
        controller(main).pause().resume();
        // An empty cmdQueue means every queued read, in whatever order the second resume left
        // them, has been answered.
        waitFor("the reads answered", () -> BluetoothUtil.getInstance().cmdQueue.isEmpty());
        battery.setCurrent(500);
        // This change shows only if polling still runs after the two resumes.
        waitForText(now, R.id.tv_now_electric_a, "5.00A");
    }

    @Test
    public void aCommaDecimalLocaleShowsTheCells() {
        Locale locale = Locale.getDefault();
        // Under GERMANY, locale-dependent formatting writes decimals with a comma instead of a
        // point.
        Locale.setDefault(Locale.GERMANY);
        try {
            connect(true);
            MainV2Activity main = openMain();
            View now = tab(main, NowFragment.class).getView();
            waitForText(now, R.id.tv_now_electric_a, "-2.00A");
            RecyclerView cells = now.findViewById(R.id.rv_signle_voltage);
            // Four rows show the cell voltages still reach the grid under that locale.
            waitFor("the cell grid", () -> cells.getChildCount() == 4);
        } finally {
            // The JVM-wide default is put back even when an assertion fails, so the tests that
            // follow keep their locale.
            Locale.setDefault(locale);
        }
    }

    /** Runs the main looper up to the Now tab's next poll step, which sends its reads; their replies come later. */
    private static void sendNextPoll() {
        // idleFor moves the main looper's clock forward 1.5 s and runs every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The texts the SOC ring draws. */
    private static List<String> ringTexts(View now) {
        final List<String> texts = new ArrayList<>();
        // Lets pending main-thread updates reach the ring view before it is drawn.
        runFor(100);
        // The ring draws into a 400×400 bitmap through an anonymous Canvas whose drawText only
        // records its string, so the test sees what the view paints; only this four-argument
        // drawText overload is recorded.
        now.findViewById(R.id.now_top_circle).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** A cell row's voltage bar. */
    private static ProgressBar bar(View row) {
        return row.findViewById(R.id.progress_signle_voltage);
    }

    /** Colour of a cell row's voltage bar. */
    private static int barColor(View row) {
        // The progress drawable is a LayerDrawable whose android.R.id.progress layer is a
        // ClipDrawable around a GradientDrawable; the casts throw ClassCastException if the row's
        // drawable is built any other way.
        LayerDrawable layers = (LayerDrawable) ((ProgressBar) row.findViewById(R.id.progress_signle_voltage)).getProgressDrawable();
        GradientDrawable bar = (GradientDrawable) ((ClipDrawable) layers.findDrawableByLayerId(android.R.id.progress)).getDrawable();
        // getColor() gives the GradientDrawable's ColorStateList (API 24 and up); its default
        // colour is the ARGB int the tests compare.
        return bar.getColor().getDefaultColor();
    }
}
