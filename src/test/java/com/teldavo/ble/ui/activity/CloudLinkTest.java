package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;

/** The cloud link with a connected battery (stand-ins for the cloud on 127.0.0.1 and for the battery). */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest extends CloudTestBase {

    private static final String MAC = BmsSimulator.DEFAULT_MAC;

    /** A fresh stand-in per test: the battery's binding is part of its state. */
    @Before
    public void cloudUp() throws Exception {
        startCloud();
    }

    @After
    public void cloudDown() throws Exception {
        stopCloud();
    }

    /** The connected battery is offered for binding; confirming binds it to the account. */
    @Test
    public void connectedBatteryIsOfferedAndBound() throws Exception {
        cloud.addUser("ida@example.com", "pw-ida");
        connectBattery(logIn("ida@example.com", "pw-ida"));
        confirmDialog("Bind this battery to your account?");
        waitFor("the bind reply", () -> "Bound successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ida@example.com", cloud.getOwner(MAC));
    }

    /** The battery's owner gets the full parameter menu on the Params tab. */
    @Test
    public void ownerGetsTheFullParameterMenu() throws Exception {
        cloud.addUser("jon@example.com", "pw-jon");
        cloud.bind(MAC, "jon@example.com");
        MainV2Activity main = connectBattery(logIn("jon@example.com", "pw-jon"));
        // the menu is built from the board's base info: the Now tab reads it first
        waitFor("the base info", () -> BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null);
        click(main, R.id.rbt_m_home_bottom4);
        RecyclerView menu = main.findViewById(R.id.params_list);
        // Ten entries is the owner's menu. A refused account gets one, as the next test shows.
        waitFor("the full menu", () -> menu.getAdapter().getItemCount() == 10);
        // The default is false, so true here means the flag was stored.
        assertTrue(SPUtils.getInstance().getBoolean("sp_key_ble_auth", false));
    }

    /** Binding and the full menu refused: a battery bound to another account is not offered, and the menu keeps its basic entry only. */
    @Test
    public void batteryOfAnotherAccountIsNeitherOfferedNorOpened() throws Exception {
        cloud.addUser("kim@example.com", "pw-kim");
        cloud.bind(MAC, "someone@example.com");
        MainV2Activity main = connectBattery(logIn("kim@example.com", "pw-kim"));
        click(main, R.id.rbt_m_home_bottom4);
        waitFor("the permission answer", () -> cloud.getLastRequest(122) != null);
        // The main looper runs its work, background threads get time to post, and what they posted
        // runs before the menu is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = main.findViewById(R.id.params_list);
        assertEquals(1, menu.getAdapter().getItemCount());
        // The default is true, so false here means the flag was stored as false and is not just
        // absent.
        assertFalse(SPUtils.getInstance().getBoolean("sp_key_ble_auth", true));
        // dialog() finds only a dialog still showing with this text.
        assertNull(CloudTestBase.dialog("Bind this battery to your account?"));
        assertEquals("someone@example.com", cloud.getOwner(MAC));
    }

    /** A frame pushed by the server (120) is written to the battery and its answer goes back as 121. */
    @Test
    public void serverFrameReachesTheBatteryAndItsAnswerComesBack() throws Exception {
        cloud.addUser("lee@example.com", "pw-lee");
        connectBattery(logIn("lee@example.com", "pw-lee"));
        // Pushing waits until the server has the phone's 130 request, which makes the phone known
        // with its battery.
        waitFor("the phone known with its battery", () -> cloud.getLastRequest(130) != null);
        String txnNo = cloud.push120(MAC, "DDA50300FFFD77");
        // Matching the txnNo keeps an earlier 121 from passing for this one.
        waitFor("the 121 answer", () -> cloud.getLast121() != null && cloud.getLast121().get("txnNo").getAsString().equals(txnNo));
        JsonObject data = cloud.getLast121().getAsJsonObject("data");
        assertEquals(MAC, data.get("macAddr").getAsString());
        String content = data.get("content").getAsString();
        assertTrue(content, content.startsWith("DD0300") && content.endsWith("77"));

        // two frames in one write (the server sends what it has queued): the second is answered too
        String second = cloud.push120(MAC, "DDA50300FFFD77", "DDA50400FFFC77");
        // The answer under this txnNo must be to the second frame (DD04...) and not a repeat of
        // the first.
        waitFor("the second frame's answer", () -> cloud.getLast121().get("txnNo").getAsString().equals(second));
        assertTrue(cloud.getLast121().toString(), cloud.getLast121().getAsJsonObject("data").get("content").getAsString().startsWith("DD0400"));
    }

    /** The Now tab's live data and the basic-information screen's values reach the server under their keys. */
    @Test
    public void nowTabAndSettingsScreenUpload() throws Exception {
        cloud.addUser("max@example.com", "pw-max");
        battery.setHumidity(61);
        battery.setBalancing(1, true);
        MainV2Activity main = connectBattery(logIn("max@example.com", "pw-max"));
        waitFor("the Now tab upload", () -> cloud.getUploaded(MAC, "deivceRealtimeInfo") != null);
        JsonObject live = cloud.getUploaded(MAC, "deivceRealtimeInfo").getAsJsonObject();
        // The soc is compared with the battery's own value rather than a fixed number.
        assertEquals(BmsSimulator.getDefaultBattery().getRsoc(), live.get("soc").getAsInt());
        assertEquals(61, live.get("humidity").getAsInt());
        assertEquals(3.31, live.get("ceilingVoltage").getAsDouble(), 0.001);
        assertEquals(3.295, live.get("minimumVoltage").getAsDouble(), 0.006);
        assertEquals(1, live.get("chargeSwitch").getAsInt());
        assertEquals(1, live.get("dischargeSwitch").getAsInt());
        assertEquals(1, live.get("equilibriumStatus").getAsInt());

        click(main, R.id.rbt_m_home_bottom4);
        RecyclerView menu = main.findViewById(R.id.params_list);
        waitFor("the menu", () -> menu.findViewHolderForAdapterPosition(0) != null);
        // The first menu row opens the basic-information screen.
        menu.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relat_item).performClick();
        BluetoothInfoActivity info = openNext(main, BluetoothInfoActivity.class);
        waitFor("the basic-information upload", () -> cloud.getUploaded(MAC, "basicInfobasicInfo") != null);
        JsonObject basic = cloud.getUploaded(MAC, "basicInfobasicInfo").getAsJsonObject();
        // The uploaded name must match both the name on screen and the default name.
        assertEquals(((TextView) info.findViewById(R.id.tv_Bluetooth_name)).getText().toString(), basic.get("bluetoothName").getAsString());
        assertEquals(BmsSimulator.DEFAULT_NAME, basic.get("bluetoothName").getAsString());
    }

    /** A heartbeat with the token when the link comes up, and another when the link has been idle. */
    @Test
    public void heartbeatOnConnectAndWhenIdle() throws Exception {
        cloud.addUser("ned@example.com", "pw-ned");
        logIn("ned@example.com", "pw-ned");
        String token = SPUtils.getInstance().getString("sp_key_user_token");
        NettyClient.getChannel().close(); // the link drops; the app connects again
        waitFor("the connect heartbeat", () -> heartbeatWith(token));
        JsonObject onConnect = cloud.getLastRequest(96);
        // The idle event must go to the new channel. Fired too early, it would reach the closed
        // one.
        waitFor("the new link", () -> NettyClient.getChannel().isActive());
        // The event is fired by hand instead of waiting out the 30 s idle time.
        NettyClient.getChannel().pipeline().fireUserEventTriggered(IdleStateEvent.FIRST_READER_IDLE_STATE_EVENT);
        // This is an identity comparison: the heartbeat must be a new request, not the one sent on
        // connect.
        waitFor("the idle heartbeat", () -> cloud.getLastRequest(96) != onConnect && heartbeatWith(token));
    }

    /** Code 1001 with the heartbeat: after a 1001 reply the login screen opens once, and the stale token is not sent again. */
    @Test
    public void code1001OpensLoginOnce() throws Exception {
        cloud.addUser("oda@example.com", "pw-oda");
        MainV2Activity main = connectBattery(logIn("oda@example.com", "pw-oda"));
        // The next heartbeat carries this token and is answered with 1001.
        SPUtils.getInstance().put("sp_key_user_token", "expired-token");
        idleLink();
        // peek leaves the intent in place, so the next line can take it.
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        JsonObject last = cloud.getLastRequest(96);
        // A second idle heartbeat after the 1001 must neither open the login screen again nor send
        // the stale token.
        idleLink();
        // Lets replies from network threads reach the main looper and run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity already took the first intent, so null means no second login
        // screen was started.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The same object means no heartbeat was sent after the 1001.
        assertTrue(cloud.getLastRequest(96) == last);
    }

    /** Offline is reported; when a network comes back the link is made again and its kind is toasted. */
    @Test
    public void networkChangeReconnectsAndToasts() throws Exception {
        // Connects without logging in, since this test needs only the link.
        NettyClient.getInstance().doConnect();
        waitFor("the link", () -> NettyClient.getChannel() != null && NettyClient.getChannel().isActive());
        Channel old = NettyClient.getChannel();
        cloud.stop(); // the server goes away; the app's own retry finds nobody
        waitFor("the link down", () -> !old.isActive());
        Thread.sleep(500);
        startCloud(); // the server is back, at a new address

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the offline toast", () -> "Network disconnected".equals(ShadowToast.getTextOfLatestToast()));
        // The link stays down while offline.
        assertFalse(NettyClient.getChannel().isActive());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the wifi toast", () -> "正在使用wifi上网".equals(ShadowToast.getTextOfLatestToast()));
        // The port check tells the restarted server from the stopped one, which ran at another
        // address.
        waitFor("the new link", () -> NettyClient.getChannel().isActive()
                && ((InetSocketAddress) NettyClient.getChannel().remoteAddress()).getPort() == cloud.getPort());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the mobile toast", () -> "正在使用2G/3G/4G网络".equals(ShadowToast.getTextOfLatestToast()));

        // the reconnects ran on the link's one event loop group: no threads left behind by each connect
        Set<String> groups = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("nioEventLoopGroup-")) {
                // Netty names loop threads group first, then thread, as in nioEventLoopGroup-2-1.
                // Cutting at the last '-' leaves the group, nioEventLoopGroup-2.
                groups.add(t.getName().substring(0, t.getName().lastIndexOf('-')));
            }
        }
        // More than one group means a reconnect built a new event loop group.
        assertEquals(groups.toString(), 1, groups.size());
    }

    /** The network comes up as the user taps log in; the app makes one link to the server, not two. */
    @Test
    public void networkUpWhileLoggingInMakesOneLink() throws Exception {
        cloud.addUser("pat@example.com", "pw-pat");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.edt_input_login, "pat@example.com");
        type(login, R.id.edt_input_pwd, "pw-pat");
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network comes up and its broadcast is handled before the tap, so both paths could
        // open a link.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        click(login, R.id.btn_login_go);
        // An empty token means the login reply has not come yet.
        waitFor("the login reply", () -> !SPUtils.getInstance().getString("sp_key_user_token").isEmpty());
        // Gives a second link time to appear, if one were being made.
        runFor(500);
        assertEquals(1, cloud.getConnectionCount());
    }

    private static boolean heartbeatWith(String token) {
        JsonObject heartbeat = cloud.getLastRequest(96);
        // Null until the first heartbeat arrives.
        return heartbeat != null && heartbeat.getAsJsonObject("data").get("token").getAsString().equals(token);
    }

    /** What the link's IdleStateHandler fires after 30 s without data from the server. */
    private static void idleLink() throws InterruptedException {
        // Waits so that the event is fired on a live channel.
        waitFor("the link", () -> NettyClient.getChannel() != null && NettyClient.getChannel().isActive());
        NettyClient.getChannel().pipeline().fireUserEventTriggered(IdleStateEvent.FIRST_READER_IDLE_STATE_EVENT);
    }
}
