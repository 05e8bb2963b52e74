/*
 * Follows the user's path to the cell voltage calibration screen. The main screen reads the cell
 * voltages, the Control tab shows the calibration button, and the intent that button starts opens
 * the screen. The list rows come from those readings. Writing a target voltage for one cell must
 * change only that row's reading, while out-of-range or empty input must write nothing.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Cell voltage calibration, opened from the Control tab of the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class VoltageCalibrationActivityTest extends ParamScreenTestBase {

    /** Main screen (Now tab polling the battery) -> Control tab -> Voltage calibration. */
    private VoltageCalibrationActivity openFromControlTab() {
        // Binding the battery to the account and setting the permission flag make the calibration
        // button visible, which this method then asserts.
        cloud.bind(battery.getMac(), ACCOUNT);
        SPUtils.getInstance().put("sp_key_ble_auth", true);    // the owner's permission (cloud reply 122)
        MainV2Activity main = open(MainV2Activity.class, null);
        // The calibration list is built from the cell voltages the Now tab has read, so the screen
        // opens only after all four have arrived.
        waitFor(() -> BluetoothUtil.getInstance().getVoltageCMDEntity() != null
                && BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().size() == 4);
        main.findViewById(R.id.rbt_m_home_bottom2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View calibration = main.findViewById(R.id.btn_voltage_calibration);
        assertEquals(View.VISIBLE, calibration.getVisibility());
        calibration.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VoltageCalibrationActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the main screen matches what Android does when another screen
        // covers it.
        controller(main).pause().stop();
        VoltageCalibrationActivity screen = open(VoltageCalibrationActivity.class, intent);
        settle();
        return screen;
    }

    @Test
    public void calibratingACellChangesItsReadingAndTheListShowsIt() {
        VoltageCalibrationActivity screen = openFromControlTab();
        assertEquals(string(R.string.txt_Voltagecalibration), text(screen, R.id.tv_top_title));
        String[] volts = {"3300.0", "3310.0", "3295.0", "3305.0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(string(R.string.txt_voltage_calibration, i + 1), text(row(screen, i), R.id.tv_dz_params_name));
            assertEquals(volts[i], shown(screen, i));
        }

        setRow(screen, 2, "3350");
        waitForToast(string(R.string.txt_Setsuccessfully));
        // The battery stores an offset: 3350 requested minus the 3295 read for the cell at index 2
        // gives 55.
        assertEquals(55, battery.getCellCalibration(2));
        assertFalse(battery.isFactoryMode());
        // The row changes only after a later reading arrives, so the test waits for it; the other
        // rows keep their readings.
        waitFor(() -> "3350.0".equals(shown(screen, 2)));
        assertEquals("3300.0", shown(screen, 0));
    }

    @Test
    public void openedBeforeTheFirstCellVoltageReplyTheScreenShowsNoRows() {
        // as right after the app starts and connects, before the Now tab has read the cell voltages
        Constant_xx.NowsingleVoltageBeanList.clear();
        VoltageCalibrationActivity screen = open(VoltageCalibrationActivity.class);
        // With no readings held, the adapter has no rows.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rv_resistance)).getAdapter().getItemCount());
    }

    @Test
    public void valuesOutside3000To4400AndEmptyInputAreRefused() {
        VoltageCalibrationActivity screen = openFromControlTab();
        for (String mv : new String[]{"2999", "4401"}) {
            setRow(screen, 0, mv);
            // Both values are one step outside 3000~4400; the typed value names the failing case.
            assertEquals(mv, string(R.string.txt_setrangebetween, "3000~4400"), ShadowToast.getTextOfLatestToast());
        }
        setRow(screen, 0, "");
        // Empty input gets its own prompt rather than the range message.
        assertEquals(string(R.string.txt_inputblename), ShadowToast.getTextOfLatestToast());
        settle();
        // None of these refusals reached the battery.
        assertEquals(0, battery.getCellCalibration(0));
    }
}
