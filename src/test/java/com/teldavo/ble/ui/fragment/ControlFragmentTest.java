package com.teldavo.ble.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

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

/** J33: the Control tab's switches and commands reach the battery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlFragmentTest {

    private SimBattery battery;
    private MainV2Activity main;
    private View control;

    @Before
    public void setUp() {
        battery = MainScreen.reset();
        SPUtils.getInstance().put("sp_key_user_token", "token-1");
        SPUtils.getInstance().put("sp_key_ble_auth", true);
    }

    /** Connects, waits for the Now tab's first values, then shows the Control tab. */
    private void openControl() {
        MainScreen.connect();
        main = MainScreen.start();
        MainScreen.waitForText(MainScreen.tab(main, NowFragment.class).getView(), R.id.tv_now_number_cycles_a, "12");
        main.findViewById(R.id.rbt_m_home_bottom2).performClick();
        control = MainScreen.tab(main, ControlFragment.class).getView();
    }

    @Test
    public void controlTabSwitchesAndCommandsReachTheBattery() {
        openControl();
        String on = main.getString(R.string.txt_SwitchTurnedOn);
        String off = main.getString(R.string.txt_SwitchTurnedOff);
        assertEquals(on, MainScreen.text(control, R.id.switch_charge));
        assertEquals(on, MainScreen.text(control, R.id.switch_discharge));

        click(R.id.switch_charge);
        assertEquals(off, MainScreen.text(control, R.id.switch_charge));
        waitForSuccess("charge MOS off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !battery.isChargeMosOn();
            }
        });
        click(R.id.switch_discharge);
        waitForSuccess("discharge MOS off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !battery.isDischargeMosOn();
            }
        });
        click(R.id.switch_charge);
        waitForSuccess("charge MOS on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.isChargeMosOn();
            }
        });
        assertEquals(on, MainScreen.text(control, R.id.switch_charge));
        assertEquals(off, MainScreen.text(control, R.id.switch_discharge));

        click(R.id.btn_equalization);
        waitForSuccess("balancing of the high cells", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.isBalancing(1) && !battery.isBalancing(2);
            }
        });
        battery.setProtection(SimBattery.PROT_CELL_OVER_VOLTAGE, true);
        click(R.id.btn_clearalarm);
        waitForSuccess("the alarm cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.getProtectionWord() == 0;
            }
        });
        battery.setRemainingCapacity(5000);
        click(R.id.btn_resetcapacity);
        waitForSuccess("the capacity reset", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.getRemainingCapacity() == battery.getFullCapacity();
            }
        });

        // calibrate the discharge current (-1.50 A measured) to 3 A: factory mode, 0xAF 300, close
        calibrate("3");
        waitForSuccess("the current calibrated", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.getCurrent() == -300;
            }
        });
        assertTrue(!battery.isFactoryMode());
    }

    @Test
    public void calibrationRangeAndRefusals() {
        openControl();
        calibrate("321");
        assertEquals(String.format(main.getString(R.string.txt_setrangebetween), "0~320A"), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        calibrate("-321");
        assertEquals(String.format(main.getString(R.string.txt_setrangebetween), "0~320A"), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(-150, battery.getCurrent());

        // zero: 0xAD zeroes the current
        calibrate("0");
        waitForSuccess("the current zeroed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.getCurrent() == 0;
            }
        });
        // with no current flowing (as the Now tab last read it) a non-zero value cannot be calibrated
        main.findViewById(R.id.rbt_m_home_bottom3).performClick();
        MainScreen.waitForText(MainScreen.tab(main, NowFragment.class).getView(), R.id.tv_now_electric_a, "0.00A");
        main.findViewById(R.id.rbt_m_home_bottom2).performClick();
        calibrate("5");
        assertEquals(main.getString(R.string.txt_tip_currentadjust_err), ShadowToast.getTextOfLatestToast());

        // without a connected battery every button says so
        BluetoothUtil.getInstance().setBleDevice(null);
        click(R.id.btn_resetcapacity);
        MainScreen.idle(100);
        assertEquals(main.getString(R.string.txt_connect_no), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldBoardSwitchesWithItsLockCommand() {
        battery.setOldVersion(true);
        openControl();
        assertEquals(View.GONE, control.findViewById(R.id.btn_equalization).getVisibility());
        click(R.id.switch_discharge);
        waitForSuccess("discharge MOS off by 0xE1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !battery.isDischargeMosOn() && battery.isChargeMosOn();
            }
        });
    }

    private void click(int id) {
        ShadowToast.reset();
        control.findViewById(id).performClick();
    }

    private void calibrate(String amps) {
        click(R.id.btn_current_calibration);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_dialog_input)).setText(amps);
        dialog.findViewById(R.id.tv_dialog_btn_right).performClick();
        MainScreen.idle(100);
    }

    /** Waits for the battery to follow, then for the "set successfully" toast. */
    private void waitForSuccess(String what, Callable<Boolean> followed) {
        MainScreen.waitFor(what, followed);
        MainScreen.waitFor(what + " reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.txt_Setsuccessfully).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
