package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.util.BluetoothUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared setup of the parameter-screen tests: the cloud stand-in with an account that owns the default simulated
 * battery, a log-in through LoginActivity, the battery connected, the main screen (whose Now tab reads the base
 * info) and its Params tab with the permission granted. Screens are then opened from the Params list.
 */
public abstract class ParamsTabScreenTestBase extends AppTestSupport {

    protected MainV2Activity main;

    @BeforeClass
    public static void cloudWithOwner() throws Exception {
        startCloud().addUser(ACCOUNT, PASSWORD);
        // The account owns the default battery before any test logs in.
        cloud.bind(BmsSimulator.DEFAULT_MAC, ACCOUNT);
    }

    @Before
    public void logInAndConnect() {
        logIn(ACCOUNT, PASSWORD);
        connect(true);
        main = open(MainV2Activity.class, null);
        // The Now tab's base-info read has to be answered before the Params tab is opened.
        waitFor(() -> BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null);
        main.findViewById(R.id.rbt_m_home_bottom4).performClick();
        // Ten entries means the Params list is filled; openFromParams picks entries by adapter
        // position.
        waitFor(() -> paramsList().getAdapter().getItemCount() == 10);
    }

    private RecyclerView paramsList() {
        return (RecyclerView) main.findViewById(R.id.params_list);
    }

    /** Taps the Params list entry with this id as the user does and opens the screen it starts. */
    protected <T extends Activity> T openFromParams(int id, Class<T> screen) throws Exception {
        // Drains every started intent recorded so far, so the next one read is the intent the
        // click below starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what the log-in and the main screen started
        }
        // The holder only exists once the row at that position is laid out.
        waitFor(() -> paramsList().findViewHolderForAdapterPosition(id) != null);
        paramsList().findViewHolderForAdapterPosition(id).itemView.findViewById(R.id.relat_item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Closes the screen opened last and opens it again from the Params list. */
    protected <T extends Activity> T reopen(int id, Class<T> screen) throws Exception {
        // The new screen reads all its values again from the battery.
        opened.get(opened.size() - 1).close();
        return openFromParams(id, screen);
    }

    /** Types into an edit field, taps its Set view and waits for the toast (a result or a refusal). */
    protected String set(Activity screen, int editId, String text, int setId) {
        // Cleared so waitToast returns the toast of this Set and not an earlier one.
        ShadowToast.reset();
        ((EditText) screen.findViewById(editId)).setText(text);
        screen.findViewById(setId).performClick();
        return waitToast();
    }

    protected String waitToast() {
        // Any toast counts, a result or a refusal; the caller compares the text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
