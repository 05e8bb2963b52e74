/*
 * Drives the system settings screen against the simulated battery. It checks the five values read
 * on open, then writes each one through its edit field and Set button. It confirms that the
 * registers, a freshly opened screen and the cloud upload all agree. Refused input must leave the
 * registers untouched and clear the field. The detection value is kept in tenths, so 2.5 typed is
 * stored as 25 and the 1.0 shown on open comes from 10.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.teldavo.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The system screen; registers 0x1F, 0x1C, 0x79, 0x7A and 0x71 of the simulated battery. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsActivityTest extends ParamScreenTestBase {

    /**
     * Waits for the success toast after each Set, so the next write starts only once this one has
     * been answered.
     */
    private void set(SystemSettingsActivity screen, int editId, String text, int setId) {
        enter(screen, editId, text, setId);
        waitForToast(string(R.string.txt_Setsuccessfully));
    }

    @Test
    public void showsReadsWritesEachValueAndUploadsThem() {
        SystemSettingsActivity screen = open(SystemSettingsActivity.class);
        assertEquals("4", text(screen, R.id.tv_BatteryNum));
        assertEquals("1.0", text(screen, R.id.tv_Detection));
        assertEquals("100", text(screen, R.id.tv_Discerncurrent));
        assertEquals("60", text(screen, R.id.tv_Dormancy));
        assertEquals("3600", text(screen, R.id.tv_Interval));

        set(screen, R.id.ed_BatteryNum, "8", R.id.tv_set_BatteryNum);
        set(screen, R.id.ed_Detection, "2.5", R.id.tv_set_Detection);
        set(screen, R.id.ed_Discerncurrent, "200", R.id.tv_set_Discerncurrent);
        set(screen, R.id.ed_Dormancy, "120", R.id.tv_set_Dormancy);
        set(screen, R.id.ed_Interval, "7200", R.id.tv_set_Interval);
        // The cell count the battery reports must follow the value written to its register.
        assertEquals(8, battery.getRegister(0x1F));
        assertEquals(8, battery.getCellCount());
        assertEquals(25, battery.getRegister(0x1C));
        assertEquals(200, battery.getRegister(0x79));
        assertEquals(120, battery.getRegister(0x7A));   // the register the screen reads the sleep time from
        assertEquals(7200, battery.getRegister(0x71));
        // None of the five writes may leave the battery in factory mode.
        assertFalse(battery.isFactoryMode());

        // A second screen reads every register again, so its labels show what actually reached the
        // battery.
        SystemSettingsActivity again = open(SystemSettingsActivity.class);
        assertEquals("8", text(again, R.id.tv_BatteryNum));
        assertEquals("2.5", text(again, R.id.tv_Detection));
        assertEquals("200", text(again, R.id.tv_Discerncurrent));
        assertEquals("120", text(again, R.id.tv_Dormancy));
        assertEquals("7200", text(again, R.id.tv_Interval));
        // Opening the screen uploads its values under "systemSet"; the wait and the next line
        // check two of those fields, sleepTime as text and capacityInterval as a number.
        waitForUpload("systemSet", "sleepTime", "120");
        assertEquals(7200, cloud.getUploaded(battery.getMac(), "systemSet").getAsJsonObject().get("capacityInterval").getAsInt());
    }

    @Test
    public void anIntervalPast32767ReadsBackAsStored() {
        // 40000 is above the signed 16-bit maximum of 32767, so the screen and the upload must
        // both show the register unchanged, not as a negative number.
        battery.setRegister(0x71, 40000);
        SystemSettingsActivity screen = open(SystemSettingsActivity.class);
        assertEquals("40000", text(screen, R.id.tv_Interval));
        waitForUpload("systemSet", "capacityInterval", "40000");
    }

    @Test
    public void valuesOutsideTheirRangesOrEmptyAreRefusedAndTheFieldCleared() {
        SystemSettingsActivity screen = open(SystemSettingsActivity.class);
        // Each row holds the edit field, the Set button, the typed text and the range quoted in
        // the refusal; both ends of every range are tried one step outside.
        Object[][] refused = {
                {R.id.ed_BatteryNum, R.id.tv_set_BatteryNum, "2", "3~30"},
                {R.id.ed_BatteryNum, R.id.tv_set_BatteryNum, "31", "3~30"},
                {R.id.ed_Detection, R.id.tv_set_Detection, "0.05", "0.1~50"},
                {R.id.ed_Detection, R.id.tv_set_Detection, "50.1", "0.1~50"},
                {R.id.ed_Detection, R.id.tv_set_Detection, ".", "0.1~50"},
                {R.id.ed_Discerncurrent, R.id.tv_set_Discerncurrent, "49", "50~5000"},
                {R.id.ed_Discerncurrent, R.id.tv_set_Discerncurrent, "5001", "50~5000"},
                {R.id.ed_Dormancy, R.id.tv_set_Dormancy, "9", "10~255"},
                {R.id.ed_Dormancy, R.id.tv_set_Dormancy, "256", "10~255"},
                {R.id.ed_Interval, R.id.tv_set_Interval, "599", "600~65535"},
                {R.id.ed_Interval, R.id.tv_set_Interval, "65536", "600~65535"},
        };
        for (Object[] c : refused) {
            enter(screen, (Integer) c[0], (String) c[2], (Integer) c[1]);
            // The typed text is the assertion message, so a failing row can be told apart; after
            // the range toast the field must be empty.
            assertEquals((String) c[2], string(R.string.txt_setrangebetween, c[3]), ShadowToast.getTextOfLatestToast());
            assertEquals("", text(screen, (Integer) c[0]));
        }
        // A lone space is not a number, so the refusal is the generic input message rather than a
        // range.
        enter(screen, R.id.ed_Dormancy, " ", R.id.tv_set_Dormancy);
        assertEquals(string(R.string.txt_inputparametersmodify), ShadowToast.getTextOfLatestToast());
        // Lets any write that may have been sent finish before the registers are checked against
        // their opening values 4, 10 and 60.
        settle();
        assertEquals(4, battery.getRegister(0x1F));
        assertEquals(10, battery.getRegister(0x1C));
        assertEquals(60, battery.getRegister(0x7A));
        assertEquals("60", text(screen, R.id.tv_Dormancy));

        // the sense resistor's bounds, in the unit the message gives
        set(screen, R.id.ed_Detection, "50", R.id.tv_set_Detection);
        // 50 is the top of the range and is stored in tenths as 500; 0.1, the bottom, is stored as
        // 1.
        assertEquals(500, battery.getRegister(0x1C));
        set(screen, R.id.ed_Detection, "0.1", R.id.tv_set_Detection);
        assertEquals(1, battery.getRegister(0x1C));
    }
}
