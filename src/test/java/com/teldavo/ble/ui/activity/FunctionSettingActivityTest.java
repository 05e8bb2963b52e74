/*
 * Checks that the function screen shows each bit of function word 0x1D and sensor word 0x1E as a
 * switch. Flipping each control, one at a time, must toggle only its own bit, with a success toast
 * and the other word unchanged. Bit 3 has no switch; it is set by picking a balance type from a
 * bottom sheet. Reopening the screen must show both final words.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Switch;

import com.teldavo.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The function screen; function word 0x1D and sensor word 0x1E of the simulated battery. */
@RunWith(RobolectricTestRunner.class)
public class FunctionSettingActivityTest extends ParamScreenTestBase {

    /**
     * Array index is the bit number in 0x1D. The 0 marks bit 3, which is handled by the
     * balance-type sheet instead of a switch.
     */
    private static final int[] FUNCTION_SWITCHES = {R.id.switch_off, R.id.switch_load, R.id.switch_equalizing, 0,
            R.id.switch_led, R.id.switch_ledNum, R.id.switch_FCC, R.id.switch_RTC,
            R.id.switch_shake, R.id.switch_gps, R.id.switch_beep};
    /**
     * Array index is the bit number in 0x1E, for temperature sensors 1 to 8.
     */
    private static final int[] SENSOR_SWITCHES = {R.id.switch_temp1, R.id.switch_temp2, R.id.switch_temp3,
            R.id.switch_temp4, R.id.switch_temp5, R.id.switch_temp6, R.id.switch_temp7, R.id.switch_temp8};

    private static boolean isOn(FunctionSettingActivity screen, int id) {
        return ((Switch) screen.findViewById(id)).isChecked();
    }

    @Test
    public void eachSwitchFlipsOnlyItsOwnBitAndReopeningShowsTheWords() {
        FunctionSettingActivity screen = open(FunctionSettingActivity.class);
        // 0x1D = 0x001C: balancing, charge balance, LED; 0x1E = 0x0007: sensors 1-3
        for (int bit = 0; bit < FUNCTION_SWITCHES.length; bit++) {
            if (FUNCTION_SWITCHES[bit] != 0) {
                // With 0x1C, only bits 2 and 4 have switches that should be on. Bit 3, which is
                // also set, shows as the charge-balance type.
                assertEquals("bit " + bit, (0x1C >> bit & 1) == 1, isOn(screen, FUNCTION_SWITCHES[bit]));
            }
        }
        for (int bit = 0; bit < SENSOR_SWITCHES.length; bit++) {
            assertEquals("sensor " + (bit + 1), bit < 3, isOn(screen, SENSOR_SWITCHES[bit]));
        }
        assertEquals(string(R.string.txt_Chargebalance), text(screen, R.id.tv_balance_type));

        int function = 0x1C;
        for (int bit = 0; bit < FUNCTION_SWITCHES.length; bit++) {
            if (FUNCTION_SWITCHES[bit] == 0) {
                // Picking static equilibrium clears bit 3, taking the word from 0x1C to 0x14 when
                // reached in order.
                pickFromSheet(screen, R.id.lly_balance_type, string(R.string.txt_Staticequilibrium));
            } else {
                tap(screen.findViewById(FUNCTION_SWITCHES[bit]));
            }
            waitForToast(string(R.string.txt_Setsuccessfully));
            // Every bit is flipped exactly once, so the expected word is tracked by XOR. For
            // example, bit 0 takes 0x1C to 0x1D.
            function ^= 1 << bit;
            assertEquals("after bit " + bit, function, battery.getRegister(0x1D));
            // The sensor word must stay 0x07 while function bits change.
            assertEquals(0x07, battery.getRegister(0x1E));
        }
        int sensors = 0x07;
        for (int bit = 0; bit < SENSOR_SWITCHES.length; bit++) {
            tap(screen.findViewById(SENSOR_SWITCHES[bit]));
            waitForToast(string(R.string.txt_Setsuccessfully));
            sensors ^= 1 << bit;
            assertEquals("after sensor " + (bit + 1), sensors, battery.getRegister(0x1E));
            assertEquals(function, battery.getRegister(0x1D));
        }
        assertFalse(battery.isFactoryMode());

        // A fresh screen reads both words back from the battery.
        FunctionSettingActivity again = open(FunctionSettingActivity.class);
        for (int bit = 0; bit < FUNCTION_SWITCHES.length; bit++) {
            if (FUNCTION_SWITCHES[bit] != 0) {
                assertEquals("bit " + bit, (function >> bit & 1) == 1, isOn(again, FUNCTION_SWITCHES[bit]));
            }
        }
        for (int bit = 0; bit < SENSOR_SWITCHES.length; bit++) {
            assertEquals("sensor " + (bit + 1), (sensors >> bit & 1) == 1, isOn(again, SENSOR_SWITCHES[bit]));
        }
        assertEquals(string(R.string.txt_Staticequilibrium), text(again, R.id.tv_balance_type));
    }
}
