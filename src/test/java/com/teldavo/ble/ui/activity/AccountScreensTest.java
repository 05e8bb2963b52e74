package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.teldavo.ble.R;
import com.teldavo.ble.util.SPUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The account screens against the cloud stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends CloudTestBase {

    @BeforeClass
    public static void cloudUp() throws Exception {
        startCloud();
    }

    /**
     * A good account stores the token and user and opens the scan screen with the server's message; a lone
     * brace in the user's name is part of the name, not of the reply's framing.
     */
    @Test
    public void logInStoresTheUserAndOpensTheScanScreen() throws Exception {
        cloud.addUser("ann@example.com", "pw-ann");
        // A name with a closing brace, to check that the reply is parsed as a whole and not cut at
        // the brace.
        cloud.getUser("ann@example.com").name = "Ann :-}";
        LoginActivity login = logIn("ann@example.com", "pw-ann");
        assertEquals("Ann :-}", SPUtils.getInstance().getString("sp_key_user_name"));
        assertEquals("ann@example.com", SPUtils.getInstance().getString("sp_key_user_email"));
        assertFalse(SPUtils.getInstance().contains("sp_key_user_pwd")); // the password is not kept on the phone
        // getNextStartedActivity removes the intent it returns, so only the first screen started
        // is checked.
        assertEquals(ScanBleDevicesActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The toast may arrive after the token, so this waits for it.
        waitFor("the toast", () -> "Login successful".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Log-in refusals: empty account, empty password, then the server's answer to a wrong password. */
    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        cloud.addUser("bob@example.com", "pw-bob");
        LoginActivity login = open(LoginActivity.class, null);
        // Both fields are empty here, so the account message must come first.
        click(login, R.id.btn_login_go);
        waitFor("the account message", () -> "Please enter your email".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.edt_input_login, "bob@example.com");
        click(login, R.id.btn_login_go);
        waitFor("the password message", () -> "Please enter the password".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.edt_input_pwd, "wrong");
        click(login, R.id.btn_login_go);
        // This text comes from the server's reply, not from a check on the phone.
        waitFor("the server's message", () -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", SPUtils.getInstance().getString("sp_key_user_token"));
        // No refusal opened another screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /** Log-in and forgotten password without a China SIM: the account field is a text field for an email address, with its keyboard. */
    @Test
    public void accountFieldsTakeAnEmailAddress() {
        // The field's input type must be the text class combined with the email variation.
        int email = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        assertEquals(email, inputType(open(LoginActivity.class, null), R.id.edt_input_login));
        assertEquals(email, inputType(open(ForgotPwdActivity.class, null), R.id.edt_input_email_forgot));
    }

    private static int inputType(Activity screen, int fieldId) {
        return ((EditText) screen.findViewById(fieldId).findViewById(R.id.custom_edt_input)).getInputType();
    }

    /** Without an account the scan screen opens and the login screen closes. */
    @Test
    public void connectWithoutAccountOpensTheScanScreen() {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.btn_connect_device);
        openNext(login, ScanBleDevicesActivity.class);
        // finish() marks the screen as finishing at once.
        assertTrue(login.isFinishing());
    }

    /** Registration: empty fields and unequal passwords are refused; the new account then logs in on the login screen it opens. */
    @Test
    public void registerRefusesBadInputThenTheNewAccountLogsIn() throws Exception {
        RegistActivity regist = open(RegistActivity.class, null);
        click(regist, R.id.btn_regist_go);
        waitFor("the account message", () -> "Please enter your email".equals(ShadowToast.getTextOfLatestToast()));
        type(regist, R.id.edt_input_email, "cy@example.com");
        click(regist, R.id.btn_regist_go);
        waitFor("the password message", () -> "Please enter the password".equals(ShadowToast.getTextOfLatestToast()));
        type(regist, R.id.edt_input_pwd, "pw-cy");
        type(regist, R.id.edt_input_pwd_again, "pw-cx");
        click(regist, R.id.btn_regist_go);
        waitFor("the mismatch message", () -> "The two passwords do not match".equals(ShadowToast.getTextOfLatestToast()));
        // The mismatch was refused on the phone; no account reached the server.
        assertEquals(null, cloud.getUser("cy@example.com"));
        type(regist, R.id.edt_input_pwd_again, "pw-cy");
        click(regist, R.id.btn_regist_go);
        // A successful registration finishes the screen.
        waitFor("the register reply", regist::isFinishing);
        LoginActivity login = openNext(regist, LoginActivity.class);
        // reopened, the login screen comes back as the one of its task (so one login reply is handled once)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, login.getPackageManager().getActivityInfo(login.getComponentName(), 0).launchMode);
        type(login, R.id.edt_input_pwd, "pw-cy"); // the account is filled in from the registration
        click(login, R.id.btn_login_go);
        waitFor("the login reply", () -> "Login successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cy@example.com", SPUtils.getInstance().getString("sp_key_user_name"));
    }

    /** Forgotten password: the code is sent and counts down; a wrong code is refused; the mailed code resets and the new password logs in. */
    @Test
    public void forgotPasswordResetsWithTheMailedCode() throws Exception {
        cloud.addUser("dee@example.com", "old-pw");
        ForgotPwdActivity forgot = open(ForgotPwdActivity.class, null);
        type(forgot, R.id.edt_input_email_forgot, "dee@example.com");
        click(forgot, R.id.tv_forgot_sendcode);
        TextView sendCode = forgot.findViewById(R.id.tv_forgot_sendcode);
        // The first tick shows 119 s.
        waitFor("the countdown", () -> sendCode.getText().toString().equals("119s\t后重新获取"));
        assertFalse(sendCode.isClickable());
        // The countdown runs on looper time: 30 s later 119 has become 89, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("89s\t后重新获取", sendCode.getText().toString());
        // Another 90 s passes the end of the countdown, and the button becomes clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("重新发送", sendCode.getText().toString());
        assertTrue(sendCode.isClickable());

        // With no code typed, the code message comes before any request.
        click(forgot, R.id.btn_forgot_ok);
        waitFor("the code message", () -> "Please enter the verification code".equals(ShadowToast.getTextOfLatestToast()));
        type(forgot, R.id.edt_input_code_forgot, "wrong");
        type(forgot, R.id.edt_input_new_pwd, "new-pw");
        type(forgot, R.id.edt_input_new_again_pwd, "new-pw");
        click(forgot, R.id.btn_forgot_ok);
        waitFor("the refusal", () -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        type(forgot, R.id.edt_input_code_forgot, cloud.getResetCode("dee@example.com"));
        click(forgot, R.id.btn_forgot_ok);
        waitFor("the reset reply", forgot::isFinishing);
        LoginActivity login = openNext(forgot, LoginActivity.class);
        // Only the password is typed; the account field comes filled in from the reset.
        type(login, R.id.edt_input_pwd, "new-pw");
        click(login, R.id.btn_login_go);
        waitFor("the login reply", () -> "Login successful".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** My tab, personal info: an empty phone is refused, then phone and email are stored on the server and the phone. */
    @Test
    public void editInfoStoresPhoneAndEmail() throws Exception {
        cloud.addUser("eve@example.com", "pw-eve");
        MainV2Activity main = myTab("eve@example.com", "pw-eve");
        click(main, R.id.lly_my_info);
        AddInfoActivity info = openNext(main, AddInfoActivity.class);
        click(info, R.id.btn_add_info);
        waitFor("the phone message", () -> "Please enter your phone number".equals(ShadowToast.getTextOfLatestToast()));
        type(info, R.id.edt_add_phone, "5550100");
        type(info, R.id.edt_add_email, "eve@example.org");
        click(info, R.id.btn_add_info);
        waitFor("the info reply", info::isFinishing);
        // it goes back to the main screen, which the manifest keeps to one
        Intent back = shadowOf(info).getNextStartedActivity();
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        // Both the server's record and the values stored on the phone must change.
        assertEquals("5550100", cloud.getUser("eve@example.com").phone);
        assertEquals("eve@example.org", cloud.getUser("eve@example.com").email);
        assertEquals("5550100", SPUtils.getInstance().getString("sp_key_user_phone"));
        assertEquals("eve@example.org", SPUtils.getInstance().getString("sp_key_user_email"));
    }

    /** The bound-device list, pull to refresh, and unbinding one row shrinks the list. */
    @Test
    public void boundDevicesListRefreshAndUnbind() throws Exception {
        cloud.addUser("fay@example.com", "pw-fay");
        // Bound before the screen opens, so the first load shows two rows.
        cloud.bind("AA:00:00:00:00:01", "fay@example.com");
        cloud.bind("AA:00:00:00:00:02", "fay@example.com");
        MainV2Activity main = myTab("fay@example.com", "pw-fay");
        click(main, R.id.lly_unbind_device);
        UnBindDeviceActivity unbind = openNext(main, UnBindDeviceActivity.class);
        RecyclerView list = unbind.findViewById(R.id.rv_bind_ble);
        waitFor("two rows", () -> list.getChildCount() == 2);

        // Bound on the server only; the list shows it only after the refresh.
        cloud.bind("AA:00:00:00:00:03", "fay@example.com");
        pullToRefresh(unbind.findViewById(R.id.sw_refresh));
        waitFor("three rows", () -> list.getChildCount() == 3);

        TextView firstMac = list.getChildAt(0).findViewById(R.id.tv_item_scan_ble_mac);
        // Rows follow the order of binding, so the first row is the ...:01 battery.
        assertEquals("AA:00:00:00:00:01", firstMac.getText().toString());
        // performClick returns true only when a listener handled the click.
        assertTrue(list.getChildAt(0).findViewById(R.id.tv_item_scan_connect).performClick());
        confirmDialog("Unbind this battery from your account?");
        waitFor("two rows again", () -> list.getChildCount() == 2);
        // Unbinding clears the owner on the server.
        assertEquals(null, cloud.getOwner("AA:00:00:00:00:01"));
    }

    /** Log out from the My tab: token cleared, battery disconnected, header logged out, login screen. */
    @Test
    public void logOutClearsTheSessionAndOpensLogin() throws Exception {
        cloud.addUser("gus@example.com", "pw-gus");
        MainV2Activity main = myTab("gus@example.com", "pw-gus");
        // A battery is connected before log-out, so the empty list below shows that log-out
        // disconnected it.
        assertEquals(1, BleManager.getInstance().getAllConnectedDevice().size());
        click(main, R.id.lly_my_out_login);
        confirmDialog("Log out now?");
        // peek leaves the intent in place, so polling does not consume it.
        waitFor("the logout reply", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        assertEquals("", SPUtils.getInstance().getString("sp_key_user_token"));
        assertEquals("", SPUtils.getInstance().getString("sp_key_user_name"));
        assertTrue(BleManager.getInstance().getAllConnectedDevice().isEmpty());
        // The header falls back to its logged-out text.
        assertEquals("Log in or register", ((TextView) main.findViewById(R.id.tv_my_login)).getText().toString());
    }

    /** A reply with code 1001 (the server no longer knows the stored token) brings back the login screen. */
    @Test
    public void code1001OpensLogin() throws Exception {
        cloud.addUser("hal@example.com", "pw-hal");
        MainV2Activity main = myTab("hal@example.com", "pw-hal");
        // Replaced by a token the server does not know, so the next request is answered with 1001.
        SPUtils.getInstance().put("sp_key_user_token", "expired-token");
        click(main, R.id.lly_unbind_device);
        openNext(main, UnBindDeviceActivity.class);
        waitFor("the login screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
    }

    /**
     * Pull to refresh: calls the listener the layout calls when a pull ends (its spinner animation, which makes
     * that call, is not run by Robolectric).
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // mListener is a private field of the support library; if it is renamed, this throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
