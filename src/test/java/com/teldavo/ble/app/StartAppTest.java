/*
 * Launches the app as its manifest declares it, follows the launcher activity to the screen it
 * starts next, and prints that screen's visible texts. Both activities are opened through
 * AppTestSupport.open, so they are closed after each test. One test checks that no stored token
 * leads to the login screen. The other checks that a stored token leads to the scan screen and
 * that the heartbeat service is started.
 */
package com.teldavo.ble.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.socket.HeartbeatService;
import com.teldavo.ble.ui.activity.LoginActivity;
import com.teldavo.ble.ui.activity.ScanBleDevicesActivity;
import com.teldavo.ble.util.SPUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: the app starts as Android starts it, XXApplication from the manifest,
 * then the launcher activity, with the cloud stand-in listening on 127.0.0.1; prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends AppTestSupport {

    @BeforeClass
    public static void cloudUp() throws Exception {
        startCloud();
    }

    /** Starts the manifest's launcher and follows it to the screen it opens; prints that screen. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the launcher intent from the manifest's launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = startActivity(launcher);
        // The reached screen is whichever activity the launcher activity started during its setup.
        Activity reached = startActivity(shadowOf(start).getNextStartedActivity());
        // Pending main-thread work runs before the texts are read, so the printout shows the
        // settled screen.
        ShadowLooper.idleMainLooper();
        StringBuilder texts = new StringBuilder();
        collectTexts(reached.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + reached.getClass().getSimpleName() + texts);
        return reached;
    }

    private static Activity startActivity(Intent intent) {
        try {
            // The class is taken from the intent's component so the activity is built with that
            // same intent and its extras.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return open(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text add nothing. Each non-empty text goes on its own indented
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void withoutTokenTheLauncherOpensLogin() {
        assertEquals(LoginActivity.class, launch().getClass());
    }

    @Test
    public void withTokenTheLauncherStartsHeartbeatAndOpensScan() {
        // The token is stored before launch so the launcher activity finds it when it decides
        // where to go.
        SPUtils.getInstance().put("sp_key_user_token", "token-1");
        assertEquals(ScanBleDevicesActivity.class, launch().getClass());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), service.getComponent().getClassName());
    }
}
