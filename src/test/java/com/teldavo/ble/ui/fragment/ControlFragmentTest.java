/*
 * Opens the main screen on a connected simulated battery and moves to the Control tab. It checks
 * that each switch and command changes the battery's state and ends with the success toast. The
 * tests cover the two MOS switches, balancing, alarm clearing, capacity reset, and current
 * calibration with its range, sign and zero-current rules. They also cover an older board and a
 * tap made before the first values arrive. Every tap goes through click, which resets the toast
 * record first, so the success or refusal checked afterwards belongs to that tap.
 */
package com.teldavo.ble.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.SimBattery;
import com.teldavo.ble.ui.activity.MainV2Activity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The Control tab's switches and commands reach the battery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlFragmentTest extends AppTestSupport {

    /**
     * Set by openControl, or by the test itself, before click is used.
     */
    private MainV2Activity main;
    private View control;

    @Before
    public void setUp() {
        // A login token and the owner permission are stored before any screen opens, so the
        // screens start as they would for a logged-in owner.
        SPUtils.getInstance().put("sp_key_user_token", "token-1");
        SPUtils.getInstance().put("sp_key_ble_auth", true);
    }

    /** Connects, waits for the Now tab's first values, then shows the Control tab. */
    private void openControl() {
        connect(true);
        main = openMain();
        // Waiting for the cycle count of 12 on the Now tab ensures the battery's values have been
        // read before the tab is switched.
        waitForText(tab(main, NowFragment.class).getView(), R.id.tv_now_number_cycles_a, "12");
        main.findViewById(R.id.rbt_m_home_bottom2).performClick();
        control = tab(main, ControlFragment.class).getView();
    }

    @Test
    public void controlTabSwitchesAndCommandsReachTheBattery() {
        openControl();
        String on = main.getString(R.string.txt_SwitchTurnedOn);
        String off = main.getString(R.string.txt_SwitchTurnedOff);
        assertEquals(on, text(control, R.id.switch_charge));
        assertEquals(on, text(control, R.id.switch_discharge));

        click(R.id.switch_charge);
        // The label flips at once, before the battery has answered.
        assertEquals(off, text(control, R.id.switch_charge));
        waitForSuccess("charge MOS off", () -> !battery.isChargeMosOn());
        click(R.id.switch_discharge);
        waitForSuccess("discharge MOS off", () -> !battery.isDischargeMosOn());
        click(R.id.switch_charge);
        waitForSuccess("charge MOS on", () -> battery.isChargeMosOn());
        assertEquals(on, text(control, R.id.switch_charge));
        assertEquals(off, text(control, R.id.switch_discharge));

        click(R.id.btn_equalization);
        // Cell 1 is expected to balance and cell 2 is not.
        waitForSuccess("balancing of the high cells", () -> battery.isBalancing(1) && !battery.isBalancing(2));
        // An over-voltage protection is raised first, so clearing the alarm has a non-zero
        // protection word to reset.
        battery.setProtection(SimBattery.PROT_CELL_OVER_VOLTAGE, true);
        click(R.id.btn_clearalarm);
        waitForSuccess("the alarm cleared", () -> battery.getProtectionWord() == 0);
        // Capacity is lowered first, so the reset to full capacity can be observed.
        battery.setRemainingCapacity(5000);
        click(R.id.btn_resetcapacity);
        waitForSuccess("the capacity reset", () -> battery.getRemainingCapacity() == battery.getFullCapacity());

        // calibrate the discharge current (-1.50 A measured) to 3 A: factory mode, 0xAF 300, close
        calibrate("3");
        // The current is held in hundredths of an ampere, with discharge negative, so 3 A while
        // discharging becomes -300.
        waitForSuccess("the current calibrated", () -> battery.getCurrent() == -300);
        assertTrue(!battery.isFactoryMode());
    }

    @Test
    public void calibrationRangeAndRefusals() {
        openControl();
        calibrate("321");
        // 321 is past the 0~320A range; the dialog stays open after the refusal, so the test
        // dismisses it.
        assertEquals(String.format(main.getString(R.string.txt_setrangebetween), "0~320A"), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        calibrate("-321");
        assertEquals(String.format(main.getString(R.string.txt_setrangebetween), "0~320A"), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        // Neither refused value changed the measured -1.50 A.
        assertEquals(-150, battery.getCurrent());
        // while discharging the field takes signed whole numbers: "2.5" typed on its keyboard comes out as 25 A
        click(R.id.btn_current_calibration);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edt_dialog_input);
        // Keys are dispatched one at a time, as typing would send them, so the field's input rules
        // apply to each character; the dot is dropped and 2.5 becomes 25.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("2.5".toCharArray())) {
            field.dispatchKeyEvent(key);
        }
        assertEquals("25", field.getText().toString());
        dialog.findViewById(R.id.tv_dialog_btn_right).performClick();
        // 25 A while discharging gives -2500 in hundredths.
        waitForSuccess("the current calibrated", () -> battery.getCurrent() == -2500);

        // zero: 0xAD zeroes the current
        calibrate("0");
        waitForSuccess("the current zeroed", () -> battery.getCurrent() == 0);
        // with no current flowing (as the Now tab last read it) a non-zero value cannot be calibrated
        main.findViewById(R.id.rbt_m_home_bottom3).performClick();
        waitForText(tab(main, NowFragment.class).getView(), R.id.tv_now_electric_a, "0.00A");
        main.findViewById(R.id.rbt_m_home_bottom2).performClick();
        calibrate("5");
        assertEquals(main.getString(R.string.txt_tip_currentadjust_err), ShadowToast.getTextOfLatestToast());

        // without a connected battery every button says so
        BluetoothUtil.getInstance().setBleDevice(null);
        click(R.id.btn_resetcapacity);
        runFor(100);
        // Waiting 100 ms lets the click's handling post its toast.
        assertEquals(main.getString(R.string.txt_connect_no), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldBoardSwitchesWithItsLockCommand() {
        battery.setOldVersion(true);
        openControl();
        assertEquals(View.GONE, control.findViewById(R.id.btn_equalization).getVisibility());
        click(R.id.switch_discharge);
        // The old board turns off the discharge MOS while keeping the charge MOS on.
        waitForSuccess("discharge MOS off by 0xE1", () -> !battery.isDischargeMosOn() && battery.isChargeMosOn());
    }

    @Test
    public void aSwitchTappedBeforeTheFirstValuesReachesTheBattery() {
        // The charge MOS starts off, so the tap must turn it on.
        battery.setChargeMosOn(false);
        connect(false); // linked, its replies not coming yet
        main = openMain();
        main.findViewById(R.id.rbt_m_home_bottom2).performClick();
        control = tab(main, ControlFragment.class).getView();
        click(R.id.switch_charge);
        // Only the battery's state is awaited here; no success toast is checked.
        waitFor("charge MOS on", () -> battery.isChargeMosOn());
    }

    private void click(int id) {
        // Clears the toast record, so later checks see only toasts from this click.
        ShadowToast.reset();
        control.findViewById(id).performClick();
    }

    private void calibrate(String amps) {
        click(R.id.btn_current_calibration);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_dialog_input)).setText(amps);
        dialog.findViewById(R.id.tv_dialog_btn_right).performClick();
        // Gives the dialog's handling time to send the command or show its refusal.
        runFor(100);
    }

    /** Waits for the battery to follow, then for the "set successfully" toast. */
    private void waitForSuccess(String what, Callable<Boolean> followed) {
        // The battery changing state is not enough on its own; the screen must also report
        // success.
        waitFor(what, followed);
        waitFor(what + " reported", () -> main.getString(R.string.txt_Setsuccessfully).equals(ShadowToast.getTextOfLatestToast()));
    }
}
