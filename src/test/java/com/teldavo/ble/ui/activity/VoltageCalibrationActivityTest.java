package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J50: cell voltage calibration, opened from the Control tab of the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class VoltageCalibrationActivityTest extends ParamScreenTestBase {

    private static View row(VoltageCalibrationActivity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.rv_resistance)).getChildAt(index);
    }

    private static String shown(VoltageCalibrationActivity screen, int index) {
        return ((TextView) row(screen, index).findViewById(R.id.tv_dz_params)).getText().toString();
    }

    private static void calibrate(VoltageCalibrationActivity screen, int index, String mv) {
        ShadowToast.reset();
        ((EditText) row(screen, index).findViewById(R.id.edt_dz_params)).setText(mv);
        row(screen, index).findViewById(R.id.btn_dz_params).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main screen (Now tab polling the battery) -> Control tab -> Voltage calibration. */
    private VoltageCalibrationActivity openFromControlTab() {
        cloud.bind(battery.getMac(), ACCOUNT);
        SPUtils.getInstance().put("sp_key_ble_auth", true);    // the owner's permission (cloud reply 122)
        ActivityController<MainV2Activity> main = Robolectric.buildActivity(MainV2Activity.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BluetoothUtil.getInstance().getVoltageCMDEntity() != null
                        && BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().size() == 4;
            }
        });
        main.get().findViewById(R.id.rbt_m_home_bottom2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View calibration = main.get().findViewById(R.id.btn_voltage_calibration);
        assertEquals(View.VISIBLE, calibration.getVisibility());
        calibration.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VoltageCalibrationActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        VoltageCalibrationActivity screen = Robolectric.buildActivity(VoltageCalibrationActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    @Test
    public void calibratingACellChangesItsReadingAndTheListShowsIt() {
        VoltageCalibrationActivity screen = openFromControlTab();
        assertEquals(string(R.string.txt_Voltagecalibration), text(screen, R.id.tv_top_title));
        String[] volts = {"3300.0", "3310.0", "3295.0", "3305.0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(string(R.string.txt_voltage_calibration, i + 1),
                    ((TextView) row(screen, i).findViewById(R.id.tv_dz_params_name)).getText().toString());
            assertEquals(volts[i], shown(screen, i));
        }

        calibrate(screen, 2, "3350");
        waitForToast(string(R.string.txt_Setsuccessfully));
        assertEquals(55, battery.getCellCalibration(2));
        assertFalse(battery.isFactoryMode());
        final VoltageCalibrationActivity shownScreen = screen;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "3350.0".equals(shown(shownScreen, 2));
            }
        });
        assertEquals("3300.0", shown(screen, 0));
    }

    @Test
    public void valuesOutside3000To4400AndEmptyInputAreRefused() {
        VoltageCalibrationActivity screen = openFromControlTab();
        for (String mv : new String[]{"2999", "4401"}) {
            calibrate(screen, 0, mv);
            assertEquals(mv, string(R.string.txt_setrangebetween, "3000~4400"), ShadowToast.getTextOfLatestToast());
        }
        calibrate(screen, 0, "");
        assertEquals(string(R.string.txt_inputblename), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, battery.getCellCalibration(0));
    }
}
