/*
 * Drives the main screen through a plain OpenVPN connect and checks what follows it: the
 * connection checker sheet, then a reward or rate dialog chosen by the stored open count, the
 * disconnect prompt and the server report after a failed post-connect check. Each test first puts
 * settings into the local config server, then launches, taps the connect control and either
 * advances scheduled work with run or polls with assertTrueWithin. vpnNetworkUp fakes the VPN
 * network that the app sees while the tunnel is up, and StartupTest and TunnelConnectTest also
 * call it.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.VpnStatus;

import it.versus.vpn.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** After connect: connection checker, rate and reward dialogs, disconnect prompt, failed connection check. */
public class ConnectedDialogsTest extends AppTestBase {

    /**
     * The same control connects when idle and raises the disconnect prompt once connected.
     */
    private void tapConnect() {
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        // Lets 100 ms of posted work run so the caller's asserts see the click's effects.
        run(100);
    }

    /** Launches to the main screen with plain OpenVPN (all protocols off). */
    private void launchPlainOpenVpn() {
        // With all three protocol flags off the tap goes through plain OpenVPN; they must be set
        // before launchToMain fetches the settings.
        server.settings.put("global_enable_xd_tunnel", false);
        server.settings.put("global_enable_xd_sh", false);
        server.settings.put("global_enable_xd_ray", false);
        launchToMain();
    }

    /** Connects over plain OpenVPN and returns the connection checker sheet. */
    private Dialog connect() {
        launchPlainOpenVpn();
        return connectOnThisScreen();
    }

    /**
     * Kept apart from connect so a test can bring up the screen its own way first, as the
     * reopened-screen test does.
     */
    private Dialog connectOnThisScreen() {
        tapConnect();
        assertTrueWithin("connected", 20000, () -> activity.connectionState.equals("connected"));
        Dialog checker = ShadowDialog.getLatestDialog();
        // The newest dialog must be the activity's checker itself, so no other dialog may open
        // after it during the connect.
        assertSame(activity.connectionCheckDialog, checker);
        assertTrue(checker.isShowing());
        return checker;
    }

    /** The VPN network Android shows while the tunnel is up. */
    static void vpnNetworkUp(Context context) {
        // The connected flag and both states are CONNECTED, matching a live tunnel.
        NetworkInfo vpn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0,
                true, NetworkInfo.State.CONNECTED);
        // Robolectric leaves the type name out, so it is set by reflection to the name Android
        // gives a VPN network.
        ReflectionHelpers.setField(vpn, "mTypeName", "VPN");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_VPN, vpn);
    }

    /**
     * Reads the open counter that moves once the checker closes; 0 when it was never stored.
     */
    private int openApp() {
        return activity.languageHelper.prefs.getInt("open_app", 0);
    }

    @Test
    public void checkerClosesAfterWaitThenRewardOffer() {
        Dialog checker = connect();
        vpnNetworkUp(app);
        assertTrueWithin("checker closed", 10000, () -> !checker.isShowing());
        // The counter goes from 0 to 1, and since 1 is not a fifth open the reward offer shows
        // instead of the rate dialog.
        assertEquals(1, openApp());
        assertTrue(activity.rewardDialog.isShowing());
    }

    @Test
    public void everyFifthOpenShowsRateDialogWhichStoresOnlyTopRatings() {
        // Seeds 4 in the same preferences file, so the next checker close makes the count 5 and
        // picks the rate dialog.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("open_app", 4).commit();
        server.settings.put("show_rate_dialog", true);
        Dialog checker = connect();
        vpnNetworkUp(app);
        assertTrueWithin("checker closed", 10000, () -> !checker.isShowing());
        assertEquals(5, openApp());
        Dialog rate = ShadowDialog.getLatestDialog();
        ScaleRatingBar stars = rate.findViewById(R.id.ratingBar);
        assertTrue(rate.isShowing());
        // On a rate open no reward dialog is built at all, so the field stays null.
        assertTrue(activity.rewardDialog == null);

        // A rating of 0 is refused with a toast and the dialog stays open.
        stars.setRating(0);
        rate.findViewById(R.id.bt_send_review).performClick();
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());

        // A top rating stores rate=true and opens a view intent whose URL ends with this app's
        // package id.
        stars.setRating(5);
        rate.findViewById(R.id.bt_send_review).performClick();
        assertTrue(activity.languageHelper.prefs.getBoolean("rate", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=" + app.getPackageName()));
    }

    @Test
    public void disconnectPromptNoKeepsOkDisconnectsAfterWait() {
        // A 4000 ms wait after the OK tap: at 3500 ms the tunnel is still up and the prompt shows,
        // and by 4500 ms it has gone.
        server.settings.put("time_wait_progress_new_dc", 4000);
        Dialog checker = connect();
        // No vpnNetworkUp here; the checker still closes within the 10 s.
        assertTrueWithin("checker closed", 10000, () -> !checker.isShowing());
        tapConnect();
        Dialog prompt = activity.disconnectDialog;
        assertTrue(prompt.isShowing());
        // Tapping No only closes the prompt and leaves the VPN connected.
        prompt.findViewById(R.id.bt_no).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(VpnStatus.isVPNConnected());

        run(3000);
        tapConnect();
        Dialog prompt2 = activity.disconnectDialog;
        prompt2.findViewById(R.id.bt_ok).performClick();
        run(3500);
        assertTrue(prompt2.isShowing());
        assertTrue(VpnStatus.isVPNConnected());
        assertTrueWithin("disconnected", 1000, () -> !VpnStatus.isVPNConnected());
        assertEquals("disconnected", activity.connectionState);
        assertFalse(prompt2.isShowing());
    }

    @Test
    public void failedConnectionCheckDisconnectsAndReportsServer() {
        // Turns on the post-connect check and points it at a path expected to fail, so the failure
        // path runs.
        server.settings.put("check_connection_after_connect", true);
        server.settings.put("url_connection_after_connect", "http://localhost:18080/missing");
        Dialog checker = connect();
        // The report is sent last, so once it arrives the VPN must already be down and the checker
        // closed.
        assertTrueWithin("error report", 15000,
                () -> server.received.stream().anyMatch(r -> "err_ip".equals(r.get("command"))));
        assertFalse(VpnStatus.isVPNConnected());
        assertEquals("disconnected", activity.connectionState);
        assertFalse(checker.isShowing());
        // The report carries the loopback address the test server sees.
        assertEquals("127.0.0.1", server.received.stream().filter(r -> "err_ip".equals(r.get("command"))).findFirst().get().get("ip"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xd_toast).getVisibility());
        assertEquals("ERROR", ((TextView) activity.findViewById(R.id.TXT_title)).getText().toString());
    }

    @Test
    public void disconnectStopsOpenVpnOnceTheScreenWasReopened() {
        // As on Android: unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Changing the language finishes this activity and starts a new one, so the next launch
        // builds a fresh screen.
        launchPlainOpenVpn();
        ScreenFlowTest.chooseLanguage(activity, "فارسی");
        ActivityController<MainActivity> old = controller.pause();
        launchToMain();
        // The old activity is stopped and destroyed only after the new one is up, so its unbind
        // happens while the new screen owns the connection.
        old.stop().destroy();

        Dialog checker = connectOnThisScreen();
        assertTrueWithin("checker closed", 10000, () -> !checker.isShowing());
        tapConnect();
        activity.disconnectDialog.findViewById(R.id.bt_ok).performClick();
        assertTrueWithin("disconnected", 10000, () -> activity.connectionState.equals("disconnected"));
        // One more second proves OpenVPN stays stopped after the state already reads disconnected.
        run(1000);
        assertFalse(VpnStatus.isVPNConnected());
    }
}
