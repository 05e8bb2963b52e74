/*
 * Drives the main screen while a battery is connected. It checks that the bottom bar and the pager
 * stay in step and that back exits only on the second press. A disconnect made from a scan screen
 * opened over it must clear the Now tab's values. A screen destroyed while still waiting for
 * replies must dismiss its loading dialog.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.ui.fragment.NowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen: Now first, the bottom bar and the pager follow each other, back leaves only when pressed twice; a disconnect clears the Now tab. */
@RunWith(RobolectricTestRunner.class)
public class MainV2ActivityTest extends AppTestSupport {

    @Test
    public void tabsFollowTheBarAndBackLeavesOnTheSecondPress() {
        connect(true);
        MainV2Activity main = openMain();
        ViewPager pager = main.findViewById(R.id.vp_user_home);
        RadioGroup bar = main.findViewById(R.id.rdg_user_home_bottom);
        // The screen opens on pager page 2, the third button, which holds the Now tab; that tab
        // must be marked user-visible.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.rbt_m_home_bottom3, bar.getCheckedRadioButtonId());
        assertTrue(tab(main, NowFragment.class).getUserVisibleHint());

        int[] buttons = {R.id.rbt_m_home_bottom1, R.id.rbt_m_home_bottom2, R.id.rbt_m_home_bottom3,
                R.id.rbt_m_home_bottom4, R.id.rbt_m_home_bottom5};
        for (int i = 0; i < buttons.length; i++) {
            // Clicking the button at index i must move the pager to page i.
            main.findViewById(buttons[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        // Moving the pager directly must check the matching button, so the link works both ways.
        pager.setCurrentItem(1);
        assertEquals(R.id.rbt_m_home_bottom2, bar.getCheckedRadioButtonId());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the looper so the first press's toast is posted before it is read.
        runFor(50);
        assertFalse(main.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** A battery disconnected on the scan screen opened over the main screen: the Now tab no longer shows its values. */
    @Test
    public void disconnectOnTheScanScreenClearsTheNowTab() {
        // A current of -200 is shown as "-2.00A".
        battery.setCurrent(-200);
        connect(true);
        MainV2Activity main = openMain();
        waitForText(tab(main, NowFragment.class).getView(), R.id.tv_now_electric_a, "-2.00A");
        ScanBleDevicesActivity scan = open(ScanBleDevicesActivity.class, null);
        RecyclerView rows = scan.findViewById(R.id.listview_scan_ble);
        waitFor("the battery's row", () -> rows.getChildCount() == 1);
        // Tapping connect on the row of the already connected battery disconnects it.
        rows.getChildAt(0).findViewById(R.id.tv_item_scan_connect).performClick();
        View now = tab(main, NowFragment.class).getView();
        // The Now tab replaces its values with "-" once the battery is gone.
        waitForText(now, R.id.tv_now_electric_a, "-");
        assertEquals("-", text(now, R.id.tv_now_total_voltage_a));
    }

    @Test
    public void aScreenClosedWhileItLoadsTakesItsLoadingDialogAlong() {
        // The reads get no reply, so the loading dialog stays open.
        connect(false); // linked, its replies not coming yet
        openMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapacityVoltmeterActivity.class);
        intent.putExtra(Constant_xx.KEY_Activity_Title, "CapacityVoltmeterActivity");
        CapacityVoltmeterActivity screen = open(CapacityVoltmeterActivity.class, intent);
        assertTrue(screen.mLoadingDialog.isShowing());
        // Pausing, stopping and destroying the screen must dismiss its dialog.
        controller(screen).pause().stop().destroy();
        assertFalse(screen.mLoadingDialog.isShowing());
    }
}
