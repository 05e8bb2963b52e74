package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.BmsSimulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The voltage protection screen on the default 4-cell pack (full-charge cell voltage 3650 mV, so the
 * 3900/2000 limits apply).
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectParamsActivityTest extends ParamsTabScreenTestBase {

    /** edit, Set, label, typed value, register, register value after the write; in an order the relations allow. */
    private static final Object[][] FIELDS = {
            {R.id.ed_MonomerOvervoltage, R.id.tv_set_MonomerOvervoltage, R.id.tv_MonomerOvervoltage, "3700", 0x14, 3700},
            {R.id.ed_MonomerOvervoltagerelease, R.id.tv_set_MonomerOvervoltagerelease, R.id.tv_MonomerOvervoltagerelease, "3500", 0x15, 3500},
            {R.id.ed_TotalDelayedrelease, R.id.tv_set_TotalDelayedrelease, R.id.tv_TotalDelayedrelease, "5", 0x33, 5},
            {R.id.ed_MonomerLowpressure, R.id.tv_set_MonomerLowpressure, R.id.tv_MonomerLowpressure, "2600", 0x16, 2600},
            {R.id.ed_MonomerLowpressurerelease, R.id.tv_set_MonomerLowpressurerelease, R.id.tv_MonomerLowpressurerelease, "3000", 0x17, 3000},
            {R.id.ed_TotalDelayedpressure, R.id.tv_set_TotalDelayedpressure, R.id.tv_TotalDelayedpressure, "6", 0x32, 6},
            {R.id.ed_TotalOvervoltage, R.id.tv_set_TotalOvervoltage, R.id.tv_TotalOvervoltage, "15000", 0x10, 1500},
            {R.id.ed_TotalOvervoltagerelease, R.id.tv_set_TotalOvervoltagerelease, R.id.tv_TotalOvervoltagerelease, "14000", 0x11, 1400},
            {R.id.ed_TotalDelayedvoltagerelease, R.id.tv_set_TotalDelayedvoltagerelease, R.id.tv_TotalDelayedvoltagerelease, "7", 0x31, 7},
            {R.id.ed_TotalLowpressure, R.id.tv_set_TotalLowpressure, R.id.tv_TotalLowpressure, "9000", 0x12, 900},
            {R.id.ed_TotalLowpressurerelease, R.id.tv_set_TotalLowpressurerelease, R.id.tv_TotalLowpressurerelease, "12000", 0x13, 1200},
            {R.id.ed_TotalDelayedvoltage, R.id.tv_set_TotalDelayedvoltage, R.id.tv_TotalDelayedvoltage, "8", 0x30, 8},
    };

    /**
     * Entry 2 of the Params list starts this screen; the wait holds until two labels show the
     * battery's starting values, so the later assertions compare against read results rather than
     * labels still empty.
     */
    private ProtectParamsActivity openScreen() throws Exception {
        ProtectParamsActivity screen = openFromParams(2, ProtectParamsActivity.class);
        waitFor(() -> text(screen, R.id.tv_TotalDelayedvoltage).equals("2") && text(screen, R.id.tv_MonomerOvervoltage).equals("3650"));
        return screen;
    }

    @Test
    public void twelveProtectionsAreReadAndWritten() throws Exception {
        ProtectParamsActivity screen = openScreen();
        assertEquals("3400", text(screen, R.id.tv_MonomerOvervoltagerelease));
        assertEquals("2500", text(screen, R.id.tv_MonomerLowpressure));
        assertEquals("2900", text(screen, R.id.tv_MonomerLowpressurerelease));
        assertEquals("14600", text(screen, R.id.tv_TotalOvervoltage));
        assertEquals("13800", text(screen, R.id.tv_TotalOvervoltagerelease));
        assertEquals("10000", text(screen, R.id.tv_TotalLowpressure));
        assertEquals("11000", text(screen, R.id.tv_TotalLowpressurerelease));

        // Each row is written in table order, and every write must toast success, show the typed
        // text on the label and change the register. The total voltages are typed in mV but the
        // register holds a tenth of that: 15000 becomes 1500 at 0x10.
        for (Object[] f : FIELDS) {
            assertEquals(string(R.string.txt_Setsuccessfully), set(screen, (int) f[0], (String) f[3], (int) f[1]));
            assertEquals(f[3], text(screen, (int) f[2]));
            assertEquals(f[5], battery.getRegister((int) f[4]));
        }

        // The reads on reopening must show each typed value again; the 8 written last to the total
        // under-voltage delay is what the wait looks for.
        ProtectParamsActivity again = reopen(2, ProtectParamsActivity.class);
        waitFor(() -> text(again, R.id.tv_TotalDelayedvoltage).equals("8"));
        for (Object[] f : FIELDS) {
            assertEquals(f[3], text(again, (int) f[2]));
        }
        // the upload after the reads carries what they read
        waitFor(() -> uploaded("allLowvoltageDelay") == 8 && uploaded("singleOvervoltageProtect") == 3700);
        assertEquals(14000, uploaded("allOverpressureRecovery"));
    }

    /**
     * Before the first upload the section is absent, and the -1 lets the waitFor above keep
     * polling rather than fail on a null.
     */
    private int uploaded(String key) {
        JsonElement section = cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "deivceVoltageParam");
        return section == null ? -1 : section.getAsJsonObject().get(key).getAsInt();
    }

    @Test
    public void limitsAndRelationsAreChecked() throws Exception {
        // Every set here is refused, so each returns the refusal toast and the battery keeps its
        // starting values, which the bounds quoted in the messages are computed from.
        ProtectParamsActivity screen = openScreen();
        assertEquals(string(R.string.txt_inputparametersmodify), set(screen, R.id.ed_TotalOvervoltage, "", R.id.tv_set_TotalOvervoltage));
        assertEquals(string(R.string.txt_setvaluerange), set(screen, R.id.ed_TotalDelayedrelease, "1", R.id.tv_set_TotalDelayedrelease));
        assertEquals(string(R.string.txt_setvaluerange), set(screen, R.id.ed_TotalDelayedvoltage, "256", R.id.tv_set_TotalDelayedvoltage));
        // cell over-voltage: from its recovery (3400) to 3900
        assertEquals(string(R.string.txt_setmust, "3400", "3900"), set(screen, R.id.ed_MonomerOvervoltage, "3901", R.id.tv_set_MonomerOvervoltage));
        // 3399 lies below the recovery of 3400, so this gets its own message rather than the range
        // message.
        assertEquals(string(R.string.txt_Overvoltageprotection_value), set(screen, R.id.ed_MonomerOvervoltage, "3399", R.id.tv_set_MonomerOvervoltage));
        // its recovery: 50 to 200 below the protection (3650)
        assertEquals(string(R.string.txt_Overvoltagerecovery_value), set(screen, R.id.ed_MonomerOvervoltagerelease, "3651", R.id.tv_set_MonomerOvervoltagerelease));
        assertEquals(string(R.string.txt_setrangebetween, "3600~3450"), set(screen, R.id.ed_MonomerOvervoltagerelease, "3449", R.id.tv_set_MonomerOvervoltagerelease));
        // 3620 is below the protection but only 30 under it, so it falls outside 3450 to 3600
        // (3650 minus 200 and minus 50).
        assertEquals(string(R.string.txt_setrangebetween, "3600~3450"), set(screen, R.id.ed_MonomerOvervoltagerelease, "3620", R.id.tv_set_MonomerOvervoltagerelease));
        // cell under-voltage: from 2000 to its recovery (2900); the recovery 100 to 500 above it (2500)
        assertEquals(string(R.string.txt_setmust, "2000", "2900"), set(screen, R.id.ed_MonomerLowpressure, "1999", R.id.tv_set_MonomerLowpressure));
        assertEquals(string(R.string.txt_setrangebetween, "2600~3000"), set(screen, R.id.ed_MonomerLowpressurerelease, "3001", R.id.tv_set_MonomerLowpressurerelease));
        assertEquals(string(R.string.txt_Undervoltagerecoveryvalue), set(screen, R.id.ed_MonomerLowpressurerelease, "2499", R.id.tv_set_MonomerLowpressurerelease));
        // 2550 is above the protection of 2500 but only 50 over it, so it falls outside 2600 to
        // 3000 (2500 plus 100 and plus 500).
        assertEquals(string(R.string.txt_setrangebetween, "2600~3000"), set(screen, R.id.ed_MonomerLowpressurerelease, "2550", R.id.tv_set_MonomerLowpressurerelease));
        // totals scale the cell limits by the 4 cells
        assertEquals(string(R.string.txt_setmust, "13800", "15600"), set(screen, R.id.ed_TotalOvervoltage, "15601", R.id.tv_set_TotalOvervoltage));
        assertEquals(string(R.string.txt_setmust, "13000", "14600"), set(screen, R.id.ed_TotalOvervoltagerelease, "12999", R.id.tv_set_TotalOvervoltagerelease));
        assertEquals(string(R.string.txt_setmust, "8000", "11000"), set(screen, R.id.ed_TotalLowpressure, "11001", R.id.tv_set_TotalLowpressure));
        assertEquals(string(R.string.txt_setmust, "10000", "12000"), set(screen, R.id.ed_TotalLowpressurerelease, "12001", R.id.tv_set_TotalLowpressurerelease));
        // None of the refused entries reached the battery: the cell over-voltage register still
        // holds its starting 3650.
        assertEquals(3650, battery.getRegister(0x14));
        assertEquals("", text(screen, R.id.ed_TotalLowpressurerelease));

        // a full-charge cell voltage above 4000 mV raises the cell over-voltage limit to 4350
        battery.setRegister(0x02, 4200);
        // The full-charge voltage is read when the screen opens, so the changed register only
        // takes effect after reopening.
        ProtectParamsActivity high = reopen(2, ProtectParamsActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the loading ends after the last read
        assertEquals(string(R.string.txt_setmust, "3400", "4350"), set(high, R.id.ed_MonomerOvervoltage, "4380", R.id.tv_set_MonomerOvervoltage));

        // the battery goes out of range: the chain times out and the failure is shown
        BmsSimulator.removeBattery(BmsSimulator.DEFAULT_MAC);
        // With the battery gone the write gets no reply, and the toast is the failure text instead
        // of a refusal.
        assertEquals(string(R.string.txt_Settingfailed), set(high, R.id.ed_TotalDelayedvoltage, "9", R.id.tv_set_TotalDelayedvoltage));
    }
}
