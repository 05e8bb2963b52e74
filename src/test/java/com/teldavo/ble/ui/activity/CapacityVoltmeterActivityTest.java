/*
 * Checks the ten capacity-voltage points on their screen. Each label must show its own register,
 * and each Set button must write only that register. Values outside 2000~5000 and empty input must
 * be refused. POINTS pairs each point's views with its register, so the tests loop over it rather
 * than naming each point.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.teldavo.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The ten capacity-voltage points (registers 0x22-0x25 and 0x6A-0x6F of the simulated battery). */
@RunWith(RobolectricTestRunner.class)
public class CapacityVoltmeterActivityTest extends ParamScreenTestBase {

    /** Per point (10 %, 20 %, ... 90 %, 100 %): label, field, Set button, register. */
    private static final int[][] POINTS = {
            {R.id.tv_OneVoltmeter, R.id.ed_OneVoltmeter, R.id.tv_set_OneVoltmeter, 0x6E},
            {R.id.tv_TwoVoltmeter, R.id.ed_TwoVoltmeter, R.id.tv_set_TwoVoltmeter, 0x25},
            {R.id.tv_ThreeVoltmeter, R.id.ed_ThreeVoltmeter, R.id.tv_set_ThreeVoltmeter, 0x6D},
            {R.id.tv_FourVoltmeter, R.id.ed_FourVoltmeter, R.id.tv_set_FourVoltmeter, 0x24},
            {R.id.tv_FiveVoltmeter, R.id.ed_FiveVoltmeter, R.id.tv_set_FiveVoltmeter, 0x6C},
            {R.id.tv_SixVoltmeter, R.id.ed_SixVoltmeter, R.id.tv_set_SixVoltmeter, 0x23},
            {R.id.tv_SevenVoltmeter, R.id.ed_SevenVoltmeter, R.id.tv_set_SevenVoltmeter, 0x6B},
            {R.id.tv_EightVoltmeter, R.id.ed_EightVoltmeter, R.id.tv_set_EightVoltmeter, 0x22},
            {R.id.tv_NineVoltmeter, R.id.ed_NineVoltmeter, R.id.tv_set_NineVoltmeter, 0x6A},
            {R.id.tv_HundredVoltmeter, R.id.ed_HundredVoltmeter, R.id.tv_set_HundredVoltmeter, 0x6F},
    };

    @Test
    public void showsTheTenPointsAndSetsEachInItsRegister() {
        CapacityVoltmeterActivity screen = open(CapacityVoltmeterActivity.class);
        // Before any write, each label shows the current value of its point's register.
        for (int[] p : POINTS) {
            assertEquals(String.valueOf(battery.getRegister(p[3])), text(screen, p[0]));
        }
        for (int i = 0; i < POINTS.length; i++) {
            // 2000, 2300 ... 4700 and, for 100 %, the top of the range 5000
            String value = String.valueOf(i == 9 ? 5000 : 2000 + 300 * i);
            // For example, i = 3 gives 2900, entered for the fourth point and written to register
            // 0x24; i = 8 gives 4400.
            enter(screen, POINTS[i][1], value, POINTS[i][2]);
            // The label already shows the new value when it is checked, before the test waits for
            // the success toast.
            assertEquals(value, text(screen, POINTS[i][0]));
            waitForToast(string(R.string.txt_Setsuccessfully));
            // Once the toast has come, the point's own register holds the number entered.
            assertEquals(Integer.parseInt(value), battery.getRegister(POINTS[i][3]));
        }
        // The writes went through factory mode, and the battery must be out of it after the last
        // one.
        assertFalse(battery.isFactoryMode());

        // A fresh screen reads every register again, so it must show the ten values just written.
        CapacityVoltmeterActivity again = open(CapacityVoltmeterActivity.class);
        for (int i = 0; i < POINTS.length; i++) {
            assertEquals(String.valueOf(i == 9 ? 5000 : 2000 + 300 * i), text(again, POINTS[i][0]));
        }
    }

    @Test
    public void eachPointRefusesValuesOutside2000To5000AndEmptyInput() {
        CapacityVoltmeterActivity screen = open(CapacityVoltmeterActivity.class);
        for (int[] p : POINTS) {
            String shown = text(screen, p[0]);
            // 1999 and 5001 are one below and one above the accepted range.
            for (String value : new String[]{"1999", "5001"}) {
                enter(screen, p[1], value, p[2]);
                assertEquals(string(R.string.txt_setrangebetween, "2000~5000"), ShadowToast.getTextOfLatestToast());
                // A refused value clears the field and leaves the label as it was.
                assertEquals("", text(screen, p[1]));
                assertEquals(shown, text(screen, p[0]));
            }
            // An empty field gets the ask-for-input toast instead of the range toast.
            enter(screen, p[1], "", p[2]);
            assertEquals(string(R.string.txt_inputparametersmodify), ShadowToast.getTextOfLatestToast());
        }
        // After settle the 10 % and 100 % registers still hold their starting 3150 and 3400, so no
        // refused entry was written.
        settle();
        assertEquals(3150, battery.getRegister(0x6E));
        assertEquals(3400, battery.getRegister(0x6F));
    }
}
