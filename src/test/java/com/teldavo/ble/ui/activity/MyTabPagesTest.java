package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.util.BluetoothUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.regex.Pattern;

/**
 * About, knowledge pages and command log: each reached from the My tab of the main
 * screen, with the battery stand-in connected through the FastBle stand-in (the main screen's
 * Now tab writes to the battery as it opens) and the cloud stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTabPagesTest extends AppTestSupport {

    private MainV2Activity main;

    @BeforeClass
    public static void cloudWithUser() throws Exception {
        // The command log test needs this account on the cloud before any test runs.
        startCloud().addUser(ACCOUNT, PASSWORD);
    }

    /**
     * Opens the main screen with the default battery connected as the scan screen connects it, selects
     * My and lets the reads the main screen sends on opening finish. The battery's notifications are
     * switched on once the main screen is up: under Robolectric its set-up holds the main thread (which
     * delivers the replies) for seconds of real time, longer than the command thread's 2 s read timeout,
     * and a reply delivered after its read timed out would be taken for the next read's.
     */
    private void openMyTab(boolean loggedIn) {
        if (loggedIn) {
            // Logs in through the login screen and then closes it, so the main screen opens logged
            // in.
            controller(logIn(ACCOUNT, PASSWORD)).close();
        }
        BleDevice device = connect(false);
        main = open(MainV2Activity.class, null);
        // Runs what the main screen queued on opening before the notifications start.
        ShadowLooper.idleMainLooper();
        BluetoothUtil.getInstance().openNotify(device);
        // Selects My, the fifth bar button.
        main.findViewById(R.id.rbt_m_home_bottom5).performClick();
        // Runs the main looper in small steps of real time until no read is left; no new poll starts
        // afterwards, as the steps below run only what is due without moving the looper's clock.
        runFor(250);
        // An empty command queue means no read sent on opening is still pending.
        waitFor("the reads sent on opening", () -> BluetoothUtil.getInstance().cmdQueue.isEmpty());
    }

    /** Clicks a view and returns the activity it started; runs only what is due now, so no new poll starts. */
    private static Intent click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        // Returns null if the click started nothing. Each call takes the intent it returns off the
        // queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The click must have started this very screen before it is opened.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = open(type, intent);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static int drawableId(Drawable drawable) {
        // Robolectric records the resource a drawable was built from, so icons are compared by
        // resource id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void aboutFromMyTabShowsVersionChannelsAndFoldsSections() {
        openMyTab(false);
        AboutActivity about = start(AboutActivity.class, click(main, R.id.lly_my_about));

        assertEquals("3.2.000", text(about, R.id.tv_my_version));
        // Outside Chinese, the channel line uses the al2 text and the ic_channel_al icon.
        assertEquals(about.getString(R.string.txt_about_channel_al2), text(about, R.id.tv_about_channel_al));
        assertEquals(R.drawable.ic_channel_al,
                drawableId(((TextView) about.findViewById(R.id.tv_about_channel_al)).getCompoundDrawables()[0]));
        int[][] sections = {
                {R.id.lly_about_company_title, R.id.tv_about_company_content, R.id.iv_about_company_tag},
                {R.id.lly_about_channel_title, R.id.lly_about_channel_content, R.id.iv_about_channel_tag},
                {R.id.lly_about_contact_title, R.id.lly_about_contact_content, R.id.iv_about_contact_tag}};
        // Each section starts folded with a down arrow. Its title unfolds it with an up arrow and
        // then folds it again.
        for (int[] section : sections) {
            View content = about.findViewById(section[1]);
            ImageView arrow = about.findViewById(section[2]);
            assertEquals(View.GONE, content.getVisibility());
            assertEquals(R.drawable.ic_arrow_down, drawableId(arrow.getBackground()));
            about.findViewById(section[0]).performClick();
            assertEquals(View.VISIBLE, content.getVisibility());
            assertEquals(R.drawable.ic_arrow_up, drawableId(arrow.getBackground()));
            about.findViewById(section[0]).performClick();
            assertEquals(View.GONE, content.getVisibility());
            assertEquals(R.drawable.ic_arrow_down, drawableId(arrow.getBackground()));
        }
    }

    @Test
    public void aboutLinksOpenTheInAppBrowserAndOtherTextDials() {
        openMyTab(false);
        AboutActivity about = start(AboutActivity.class, click(main, R.id.lly_my_about));
        // Unfolds the channel and contact sections whose rows are clicked below.
        about.findViewById(R.id.lly_about_channel_title).performClick();
        about.findViewById(R.id.lly_about_contact_title).performClick();

        // A contact link goes to the in-app browser under the contact's title.
        Intent web = click(about, R.id.lly_contact_content_1);
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Website", web.getStringExtra(CommonWebActivity.WEB_TITLE));
        assertEquals("https://www.example.com", web.getStringExtra(CommonWebActivity.WEB_URL));
        // The shop lines are links too, without a title.
        Object[][] shops = {
                {R.id.tv_about_channel_al, "https://global.shop.example.com"},
                {R.id.tv_about_channel_tb, "https://store.example.com"}};
        for (Object[] shop : shops) {
            web = click(about, (Integer) shop[0]);
            assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
            // Shop links carry no title extra.
            assertNull(web.getStringExtra(CommonWebActivity.WEB_TITLE));
            assertEquals(shop[1], web.getStringExtra(CommonWebActivity.WEB_URL));
        }
        // Text that is not a link is dialled.
        Intent dial = click(about, R.id.lly_contact_content_3);
        // The number goes to the dialler as a tel: URI and is not called directly.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-0000-0001", dial.getDataString());
        dial = click(about, R.id.tv_about_channel_phone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-0000-0000", dial.getDataString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void aboutInChineseShowsTheChineseChannels() {
        openMyTab(false);
        AboutActivity about = start(AboutActivity.class, click(main, R.id.lly_my_about));

        TextView al = about.findViewById(R.id.tv_about_channel_al);
        TextView tb = about.findViewById(R.id.tv_about_channel_tb);
        // In Chinese, the channel line uses the al text, other icons and its own link.
        assertEquals(about.getString(R.string.txt_about_channel_al), al.getText().toString());
        assertEquals(R.drawable.ic_channel_alibaba, drawableId(al.getCompoundDrawables()[0]));
        assertEquals(R.drawable.ic_channel_taobao, drawableId(tb.getCompoundDrawables()[0]));
        assertEquals("https://shop.example.com",
                click(about, R.id.tv_about_channel_al).getStringExtra(CommonWebActivity.WEB_URL));
    }

    @Test
    public void knowledgeRowsOpenTheirPageUnderTheirTitleAndBackCloses() {
        openMyTab(false);
        Object[][] rows = {
                {R.id.lly_my_battery, "Battery knowledge", "http://www.vendor.example/home-lifponotify-index-catId-54.html"},
                {R.id.lly_my_bms, "BMS knowledge", "http://www.vendor.example/home-bmsnotify-index-catId-55.html"}};
        for (Object[] row : rows) {
            // Each row opens the in-app browser titled as the row and loading the row's page.
            CommonWebActivity page = start(CommonWebActivity.class, click(main, (Integer) row[0]));
            assertEquals(row[1], text(page, R.id.tv_top_title));
            assertEquals(row[2], shadowOf((WebView) page.findViewById(R.id.wv_common_web)).getLastLoadedUrl());
            // The back button in the top bar finishes the page.
            page.findViewById(R.id.fl_top_back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void commandLogFromMyTabShowsTheFramesWrittenToTheBattery() {
        openMyTab(true);
        // The command log needs a login, hence openMyTab(true).
        SelectLineActivity log = start(SelectLineActivity.class, click(main, R.id.lly_my_line));

        TextView line = log.findViewById(R.id.tv_textline);
        // The Now tab wrote the cell voltage read (command 0x04) to the battery when the main screen opened.
        assertTrue(Pattern.compile("justWrite[^\\n]*--DD A5 04 00 FF FC 77").matcher(line.getText()).find());
        // The log scrolls inside its own text view.
        assertTrue(line.getMovementMethod() instanceof ScrollingMovementMethod);
    }

    @Test
    public void commandLogWithoutLoginOpensLoginInstead() {
        openMyTab(false);
        // Without a login, the row starts the login screen.
        Intent next = click(main, R.id.lly_my_line);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Only the login screen was started; the log was not opened as well.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
