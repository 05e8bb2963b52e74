/*
 * Drives the balance screen through the shared screen helpers and checks what it shows against the
 * simulated battery's registers. Each write waits for the success toast before its register is
 * read. Reopening the screen shows that the values come back from the battery and are not just
 * kept by the old screen. Refused input must produce only a toast. A missing connection, or a
 * battery that stops answering, must leave the registers unchanged.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.clj.fastble.data.BleDevice;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.util.BluetoothUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The balance screen against the simulated battery (registers 0x1A, 0x1B, 0x1D; full-charge voltage 0x02). */
@RunWith(RobolectricTestRunner.class)
public class BalanceSettingsActivityTest extends ParamScreenTestBase {

    @Test
    public void showsReadsAndWritesEachSettingThroughFactoryMode() {
        // The starting values checked below, 3400 and 10, are what the simulated battery holds in
        // registers 0x1A and 0x1B before any write.
        BalanceSettingsActivity screen = open(BalanceSettingsActivity.class);
        Switch balancing = screen.findViewById(R.id.switch_open_balance);
        assertEquals("3400", text(screen, R.id.tv_Equalizingvoltage));
        assertEquals("10", text(screen, R.id.tv_Equalizationaccuracy));
        assertTrue(balancing.isChecked());      // 0x1D = 0x1C: balancing on, charge balance, LED
        assertEquals(string(R.string.txt_Chargebalance), text(screen, R.id.tv_balance_type));

        // Tapping the switch alone turns the word from 0x1C into 0x18, so only 0x04 changes and
        // the balance type and LED settings are kept.
        tap(balancing);
        waitForToast(string(R.string.txt_Setsuccessfully));
        assertEquals(0x18, battery.getRegister(0x1D));
        // the second change starts from the word as now written, so balancing stays off
        pickFromSheet(screen, R.id.lly_balance_type, string(R.string.txt_Staticequilibrium));
        waitForToast(string(R.string.txt_Setsuccessfully));
        // Going from 0x18 to 0x10 changes only 0x08, so the switch's earlier change is still in
        // the word.
        assertEquals(0x10, battery.getRegister(0x1D));

        // Accuracy and start voltage are entered one after the other, each waiting for its own
        // success toast before the next entry is made.
        enter(screen, R.id.ed_Equalizationaccuracy, "20", R.id.tv_set_Equalizationaccuracy);
        waitForToast(string(R.string.txt_Setsuccessfully));
        enter(screen, R.id.ed_Equalizingvoltage, "3600", R.id.tv_set_Equalizingvoltage);
        waitForToast(string(R.string.txt_Setsuccessfully));
        assertEquals(20, battery.getRegister(0x1B));
        assertEquals(3600, battery.getRegister(0x1A));
        // Both writes went through factory mode, and the battery must be out of it once they have
        // finished.
        assertFalse(battery.isFactoryMode());

        // A fresh screen reads the registers again, so it must show 3600, 20, the switch off and
        // static balance; any other value would mean the first screen showed something it never
        // wrote.
        BalanceSettingsActivity again = open(BalanceSettingsActivity.class);
        assertEquals("3600", text(again, R.id.tv_Equalizingvoltage));
        assertEquals("20", text(again, R.id.tv_Equalizationaccuracy));
        assertFalse(((Switch) again.findViewById(R.id.switch_open_balance)).isChecked());
        assertEquals(string(R.string.txt_Staticequilibrium), text(again, R.id.tv_balance_type));
    }

    @Test
    public void startVoltageRangeFollowsFullChargeVoltageAndBadInputWritesNothing() {
        BalanceSettingsActivity screen = open(BalanceSettingsActivity.class);
        // full-charge cell voltage 3650 mV (not above 4000): 3000~3700
        enter(screen, R.id.ed_Equalizingvoltage, "3701", R.id.tv_set_Equalizingvoltage);
        // 3701 is one above the upper limit 3700, which is 50 mV over the 3650 mV full-charge
        // voltage; the allowed range is given in the toast text.
        assertEquals(string(R.string.txt_setrangebetween, "3000~3700"), ShadowToast.getTextOfLatestToast());
        // An empty field gets the ask-for-input toast, not the range toast.
        enter(screen, R.id.ed_Equalizingvoltage, "", R.id.tv_set_Equalizingvoltage);
        assertEquals(string(R.string.txt_inputparametersmodify), ShadowToast.getTextOfLatestToast());
        // 4 and 31 lie just outside the accuracy range 5~30, one on each side.
        enter(screen, R.id.ed_Equalizationaccuracy, "4", R.id.tv_set_Equalizationaccuracy);
        assertEquals(string(R.string.txt_setrangebetween, "5~30"), ShadowToast.getTextOfLatestToast());
        enter(screen, R.id.ed_Equalizationaccuracy, "31", R.id.tv_set_Equalizationaccuracy);
        assertEquals(string(R.string.txt_setrangebetween, "5~30"), ShadowToast.getTextOfLatestToast());
        // After settle the registers still hold 3400 and 10, so none of the four refused entries
        // reached the battery.
        settle();
        assertEquals(3400, battery.getRegister(0x1A));
        assertEquals(10, battery.getRegister(0x1B));

        // full-charge cell voltage 4200 mV: 3500~4250
        battery.setRegister(0x02, 4200);
        // The screen is opened again so its range is worked out from the 4200 just written to
        // 0x02.
        screen = open(BalanceSettingsActivity.class);
        // With 4200 mV the lower limit rises to 3500 and the upper one to 4250, again 50 mV over
        // full charge; 3499 is refused, and 4250, the limit itself, is accepted.
        enter(screen, R.id.ed_Equalizingvoltage, "3499", R.id.tv_set_Equalizingvoltage);
        assertEquals(string(R.string.txt_setrangebetween, "3500~4250"), ShadowToast.getTextOfLatestToast());
        enter(screen, R.id.ed_Equalizingvoltage, "4250", R.id.tv_set_Equalizingvoltage);
        waitForToast(string(R.string.txt_Setsuccessfully));
        assertEquals(4250, battery.getRegister(0x1A));
    }

    @Test
    public void switchRefusesTouchWithoutConnectionAndALostBatteryFailsTheWrite() {
        BalanceSettingsActivity screen = open(BalanceSettingsActivity.class);
        Switch balancing = screen.findViewById(R.id.switch_open_balance);
        // The connected device is kept here so it can be put back after the no-connection check.
        BleDevice device = BluetoothUtil.getInstance().getBleDevice();
        BluetoothUtil.getInstance().setBleDevice(null);
        // With no device the tap is refused with the not-connected toast, and the switch keeps its
        // checked state, so it shows no change that was never sent.
        tap(balancing);
        assertEquals(string(R.string.txt_connect_no), ShadowToast.getTextOfLatestToast());
        assertTrue(balancing.isChecked());

        BluetoothUtil.getInstance().setBleDevice(device);
        BmsSimulator.removeBattery(battery.getMac());   // out of range: factory mode gets no answer
        // The device is set again, so the input passes the checks and the write starts; with no
        // answer it ends in the failure toast and 0x1B keeps 10.
        enter(screen, R.id.ed_Equalizationaccuracy, "20", R.id.tv_set_Equalizationaccuracy);
        waitForToast(string(R.string.txt_Settingfailed));
        assertEquals(10, battery.getRegister(0x1B));
    }
}
