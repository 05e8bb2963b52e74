/*
 * Logs in through the login screen against the test cloud, connects the battery and opens the
 * Params tab, then counts the menu's entries as the cloud's binding of the battery's MAC changes.
 * The tab reads its menu again each time it is shown, so every change is followed by leaving,
 * re-showing and waiting for the entry count. Clicks go through clickEntry, and what each one does
 * is read with getNextStartedActivity or, where it refuses, from the latest toast.
 */
package com.teldavo.ble.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.ui.activity.BalanceSettingsActivity;
import com.teldavo.ble.ui.activity.BluetoothInfoActivity;
import com.teldavo.ble.ui.activity.CapacityVoltmeterActivity;
import com.teldavo.ble.ui.activity.ConnectResistanceActivity;
import com.teldavo.ble.ui.activity.ElectricSettingsActivity;
import com.teldavo.ble.ui.activity.FunctionSettingActivity;
import com.teldavo.ble.ui.activity.InitSettingsActivity;
import com.teldavo.ble.ui.activity.LoginActivity;
import com.teldavo.ble.ui.activity.MainV2Activity;
import com.teldavo.ble.ui.activity.ProtectParamsActivity;
import com.teldavo.ble.ui.activity.SystemSettingsActivity;
import com.teldavo.ble.ui.activity.TemperatureSettingsActivity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Params tab's menu follows the server's permission (122); each entry opens its screen after its checks. */
@RunWith(RobolectricTestRunner.class)
public class ParamsFragmentTest extends AppTestSupport {

    /**
     * Set by openParams and read by the helpers and tests after it.
     */
    private MainV2Activity main;
    private RecyclerView menu;

    @BeforeClass
    public static void cloudWithUser() throws Exception {
        // Runs once for the class and gives the cloud the account that every test logs in with.
        startCloud().addUser(ACCOUNT, PASSWORD);
    }

    @Before
    public void setUp() {
        // Before each test the battery belongs to another account, so a logged-in user has no
        // permission until a test binds it to ACCOUNT.
        cloud.bind(BmsSimulator.DEFAULT_MAC, "someone-else@example.com");
    }

    @Test
    public void menuGrowsWithThePermissionAndEachEntryOpensItsScreen() {
        logIn();
        openParams();
        waitFor("the server's answer (no permission)", () -> SPUtils.getInstance().contains("sp_key_ble_auth"));
        // Lets the menu redraw after the answer was stored.
        runFor(100);
        assertEquals(1, menu.getAdapter().getItemCount());
        clickEntry(0);
        // Entry 0 needs no permission and opens BluetoothInfoActivity.
        assertEquals(BluetoothInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the server grants the permission to the battery's owner: shown again, the menu has all ten entries
        cloud.bind(BmsSimulator.DEFAULT_MAC, ACCOUNT);
        // Leaving for the Now tab (bottom3) and coming back to Params (bottom4) makes the tab ask
        // the server again.
        main.findViewById(R.id.rbt_m_home_bottom3).performClick();
        main.findViewById(R.id.rbt_m_home_bottom4).performClick();
        waitForEntries(10);
        Class<?>[] screens = {BluetoothInfoActivity.class, InitSettingsActivity.class, ProtectParamsActivity.class,
                ElectricSettingsActivity.class, TemperatureSettingsActivity.class, BalanceSettingsActivity.class,
                CapacityVoltmeterActivity.class, ConnectResistanceActivity.class, FunctionSettingActivity.class,
                SystemSettingsActivity.class};
        int[] titles = {R.string.txt_BasicInformation, R.string.txt_OriginSetting, R.string.txt_Protect_param,
                R.string.txt_Current_Settings, R.string.txt_Temp_Settings, R.string.txt_Balance_Settings, R.string.txt_cap_vol,
                R.string.txt_Connect_resistance, R.string.txt_Function_Setting, R.string.txt_System_Setting};
        // Starts at 1 because entry 0 was checked above; screens and titles share indexes, and
        // each started Intent must carry its title as KEY_Activity_Title.
        for (int i = 1; i < screens.length; i++) {
            clickEntry(i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(main.getString(titles[i]), started.getStringExtra(Constant_xx.KEY_Activity_Title));
        }
    }

    @Test
    public void permissionGateAndEntryChecks() {
        // not logged in: no query is made and only Basic information is listed
        openParams();
        runFor(1000);
        // A second of looper time with no key written shows that no server query was made.
        assertFalse(SPUtils.getInstance().contains("sp_key_ble_auth"));
        assertEquals(1, menu.getAdapter().getItemCount());

        // logged in as the owner: all ten; without a connection, or after logging out, an entry refuses with its message
        cloud.bind(BmsSimulator.DEFAULT_MAC, ACCOUNT);
        logIn();
        main.findViewById(R.id.rbt_m_home_bottom3).performClick();
        main.findViewById(R.id.rbt_m_home_bottom4).performClick();
        waitForEntries(10);
        // With no device, the entries refuse with the txt_connect_no toast.
        BluetoothUtil.getInstance().setBleDevice(null);
        clickEntry(1);
        assertEquals(main.getString(R.string.txt_connect_no), ShadowToast.getTextOfLatestToast());
        // Once the token is removed, the login check refuses instead, with txt_my_gologin.
        SPUtils.getInstance().remove("sp_key_user_token");
        clickEntry(2);
        assertEquals(main.getString(R.string.txt_my_gologin), ShadowToast.getTextOfLatestToast());
        // Neither refused click started a screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // an old board gets only Basic information, even for its owner
        SPUtils.getInstance().remove("sp_key_ble_auth");
        battery.setOldVersion(true);
        // The token was removed above, so the user logs in again.
        logIn();
        connect(true);
        main.findViewById(R.id.rbt_m_home_bottom3).performClick();
        // The Now tab must have read the board's base info and marked it old before the Params tab
        // builds its menu.
        waitFor("the Now tab reads the old board", () -> BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null
                && BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion);
        main.findViewById(R.id.rbt_m_home_bottom4).performClick();
        waitFor("the server's answer", () -> SPUtils.getInstance().getBoolean("sp_key_ble_auth", false));
        runFor(100);
        // The stored permission is true, yet the old board still gets a single entry.
        assertEquals(1, menu.getAdapter().getItemCount());
    }

    /** Logs in through the login screen, as the user does. */
    private void logIn() {
        LoginActivity login = logIn(ACCOUNT, PASSWORD);
        // the login screen goes on to the scan screen; only what the main screen starts is looked at below
        while (shadowOf(login).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** Connects, waits for the Now tab's first values, then shows the Params tab. */
    private void openParams() {
        connect(true);
        main = openMain();
        // A cycle count of 12 means the Now tab has had its first answer before Params is shown.
        waitForText(tab(main, NowFragment.class).getView(), R.id.tv_now_number_cycles_a, "12");
        main.findViewById(R.id.rbt_m_home_bottom4).performClick();
        menu = tab(main, ParamsFragment.class).getView().findViewById(R.id.params_list);
    }

    private void waitForEntries(final int count) {
        waitFor(count + " menu entries", () -> menu.getAdapter().getItemCount() == count);
    }

    private void clickEntry(int position) {
        // Cleared so getTextOfLatestToast reads only a toast from this click.
        ShadowToast.reset();
        // Scrolling, then 50 ms of looper time, lays out the row, so
        // findViewHolderForAdapterPosition does not return null for an entry that was off screen.
        menu.scrollToPosition(position);
        runFor(50);
        View row = menu.findViewHolderForAdapterPosition(position).itemView;
        row.findViewById(R.id.relat_item).performClick();
        // Lets the click's posted work, such as a toast or a startActivity, run before the caller
        // checks it.
        runFor(50);
    }
}
