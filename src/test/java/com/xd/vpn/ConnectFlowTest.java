/*
 * Connects through MainActivity against the config server and checks the chosen server and the
 * http and icmp probe paths. It also covers the probe retry limit that ends in a restart, plain
 * OpenVPN with no probe, the timeout that reports the server with err_ip, and cancelling by a
 * second tap. Tests that need a stuck connect stop at the VPN permission prompt, which is never
 * answered.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import configserver.ConfigServer;

import de.blinkt.openvpn.core.VpnStatus;

import it.versus.vpn.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

/** Connect: server pick, http and shell probes, probe retries, plain OpenVPN, timeout and cancel. */
public class ConnectFlowTest extends AppTestBase {

    private View button() {
        return activity.findViewById(R.id.Connection_VPN_Manager);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString();
    }

    private void assertConnected() {
        assertTrueWithin("connected", 40000, () -> activity.connectionState.equals("connected"));
        // The activity's state alone isn't enough: the OpenVPN engine must report connected too.
        assertTrue(VpnStatus.isVPNConnected());
    }

    private void disableAllProtocols() {
        server.settings.put("global_enable_xd_tunnel", false);
        server.settings.put("global_enable_xd_sh", false);
        server.settings.put("global_enable_xd_ray", false);
    }

    /** Plain OpenVPN, connect tapped, then the VPN permission prompt stays open. */
    private void connectUntilPermissionPrompt() {
        disableAllProtocols();
        launchToMain();
        button().performClick();
        run(100);
        // From here VpnService.prepare returns an intent, so the OpenVPN start has to wait on a
        // permission prompt that no test answers.
        ShadowVpnService.setPrepareResult(new Intent());
        assertTrueWithin("permission prompt", 5000, VpnStatus::isWaitingForUserInput);
    }

    @Test
    public void connectPicksANormalServerAfterHttpPing() {
        List<Object> servers = new ArrayList<>((List<?>) server.settings.get("server_list"));
        Map<String, Object> splashOnly = ConfigServer.server(true, true);
        splashOnly.put("ip", "127.0.0.2");
        for (int i = 0; i < 20; i++) {
            servers.add(splashOnly);
        }
        server.settings.put("server_list", servers);
        launchToMain();
        button().performClick();
        assertConnected();
        assertEquals("127.0.0.1", activity.currentIp);
    }

    @Test
    public void failingPingRetriesUpToTheLimitThenRestarts() throws Exception {
        AtomicInteger pings = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            pings.incrementAndGet();
            // Each probe gets a 404 with no body, so every ping fails and is counted.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        try {
            // Points the ping url at the failing server's port, so every probe hits it.
            server.settings.put("ping_pattern", "http://localhost:" + failing.getAddress().getPort() + "/HOST_PING");
            launchToMain();
            button().performClick();
            assertTrueWithin("gave up", 30000, () -> exits > 0);
        } finally {
            failing.stop(0);
        }
        // Exactly 10 failed pings happen before the app gives up, shows Try Again and asks for one
        // exit, with the VPN never active.
        assertEquals(10, pings.get());
        assertEquals("Try Again", status());
        assertEquals(1, exits);
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void shellPingPathConnectsWithoutProbeWhenCheckPingIsOff() {
        List<Object> servers = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            servers.add(ConfigServer.server(i == 4, false));
        }
        server.settings.put("server_list", servers);
        // With ping_type icmp the shell ping path is taken, and connecting needs no http probe.
        server.settings.put("ping_type", "icmp");
        launchToMain();
        button().performClick();
        assertConnected();
    }

    @Test
    public void allProtocolsDisabledConnectsPlainOpenVpnWithoutProbe() {
        disableAllProtocols();
        // The url names a missing file, so any http probe would fail; reaching connected shows
        // that none is made.
        server.settings.put("ping_pattern", "http://HOST_PING/missing.jpg");
        launchToMain();
        assertEquals("openvpn", activity.languageHelper.prefs.getString("VpnType", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.XD_SH_RadioBtn).getVisibility());
        assertFalse(((RadioButton) activity.findViewById(R.id.XD_TUNNEL_RadioBtn)).isChecked());
        button().performClick();
        assertConnected();
    }

    @Test
    public void engineThatNeverAnswersTimesOutAndReportsTheServer() {
        connectUntilPermissionPrompt();
        long start = System.nanoTime();
        // The watcher measures wall-clock time (java.util.Date), so this waits 20 real seconds.
        assertTrueWithin("timeout report", 600000,
                () -> server.received.stream().anyMatch(r -> "err_ip".equals(r.get("command"))));
        // The wait really lasted at least 20 s of wall time, the watcher's limit.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 20000);
        assertEquals("disconnected", activity.connectionState);
        assertFalse(VpnStatus.isVPNActive());
        // The err_ip report names the server that timed out, 127.0.0.1.
        Map<String, String> report = server.received.stream().filter(r -> "err_ip".equals(r.get("command"))).findFirst().get();
        assertEquals("127.0.0.1", report.get("ip"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xd_toast).getVisibility());
        assertEquals("Try Again Click Connect", ((TextView) activity.findViewById(R.id.TXT_body)).getText().toString());
    }

    @Test
    public void secondTapWhileConnectingDisconnects() {
        connectUntilPermissionPrompt();
        // The button must be enabled again before the second tap can cancel.
        assertTrueWithin("button enabled", 5000, () -> button().isEnabled());
        assertEquals("connecting", activity.connectionState);
        // A second tap while connecting drops back to disconnected and stops the engine.
        button().performClick();
        run(100);
        assertEquals("disconnected", activity.connectionState);
        assertFalse(VpnStatus.isVPNActive());
    }
}
