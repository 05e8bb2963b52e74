/*
 * Switches the main screen to the My tab, checks the logged-out header and that its login text
 * starts LoginActivity, then writes a token and a name to SPUtils and switches tabs so the same
 * header view shows the logged-in state.
 */
package com.teldavo.ble.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.ui.activity.LoginActivity;
import com.teldavo.ble.ui.activity.MainV2Activity;
import com.teldavo.ble.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The My tab's header: "to register" and the login link when logged out, the user's name and picture when logged in. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest extends AppTestSupport {

    @Test
    public void headerShowsTheLoginLinkOrTheUser() {
        connect(true);
        MainV2Activity main = openMain();
        main.findViewById(R.id.rbt_m_home_bottom5).performClick();
        View my = tab(main, MyFragment.class).getView();
        assertEquals(main.getString(R.string.txt_my_to_regist), text(my, R.id.tv_my_login));
        assertEquals(R.drawable.ic_head_portrait_out, picture(my));
        assertEquals(View.GONE, my.findViewById(R.id.lly_my_out_login).getVisibility());
        my.findViewById(R.id.tv_my_login).performClick();
        // getNextStartedActivity returns the intent the click recorded, so its component names the
        // screen that was started.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // what a login stores; the header follows when the tab shows again
        SPUtils.getInstance().put("sp_key_user_token", "token-1");
        SPUtils.getInstance().put("sp_key_user_name", "Alice");
        // bottom3 shows the Now tab; going there and back to bottom5 makes the My tab redraw its
        // header from SPUtils, read here through the view captured before the login.
        main.findViewById(R.id.rbt_m_home_bottom3).performClick();
        main.findViewById(R.id.rbt_m_home_bottom5).performClick();
        assertEquals("Alice", text(my, R.id.tv_my_login));
        assertEquals(R.drawable.ic_head_portrait_login, picture(my));
        assertEquals(View.VISIBLE, my.findViewById(R.id.lly_my_out_login).getVisibility());
    }

    private static int picture(View my) {
        // Robolectric's shadow of the ImageView's background tells which drawable resource it was
        // made from, so the result compares directly with R.drawable ids.
        return shadowOf(((ImageView) my.findViewById(R.id.iv_my_login)).getBackground()).getCreatedFromResId();
    }
}
