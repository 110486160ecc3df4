/*
 * Connects with each of three protocols against the local tunnel servers and checks that traffic
 * reaches the config server through the tunnel's local port, then covers failures: an SSH port
 * with no listener and a second tap while a slow SSH handshake is under way. connect selects a
 * protocol by its radio button, checks the stored VpnType and waits up to 40 s for the connected
 * state. The slow-handshake test runs its own delaying proxy on loopback threads and closes every
 * socket it made in finally.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import configserver.ConfigServer;

import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import it.versus.vpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Connects with each protocol through the local sshd and stunnel4 servers. */
public class TunnelConnectTest extends AppTestBase {

    /** The tunnel's local port reaches the config server behind it. */
    private static int pingThrough(int localPort) throws IOException {
        // A 200 from ping.jpg shows the local port reached the config server behind the tunnel.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + localPort + "/ping.jpg").openConnection();
        try {
            // getResponseCode makes the request and throws IOException if the port does not
            // answer.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private void connect(String protocol, int radioButton) {
        launchToMain();
        activity.findViewById(radioButton).performClick();
        // The radio click must have stored the protocol before connect is tapped.
        assertEquals(protocol, activity.languageHelper.prefs.getString("VpnType", ""));
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        assertTrueWithin(protocol + " connected", 40000, () -> activity.connectionState.equals("connected"));
    }

    @Test
    public void sshTunnelCarriesTheVpn() throws IOException {
        connect("xd_sh", R.id.XD_SH_RadioBtn);
        assertTrue(VpnStatus.isVPNConnected());
        // Both the OpenVPN state and traffic through the SSH tunnel's port are checked.
        assertEquals(200, pingThrough(18585));
    }

    @Test
    public void stunnelCarriesOpenVpn() throws IOException {
        connect("xd_tunnel", R.id.XD_TUNNEL_RadioBtn);
        assertTrue(VpnStatus.isVPNConnected());
        assertEquals(200, pingThrough(18586));
    }

    @Test
    public void stunnelCarriesV2ray() throws IOException {
        connect("xd_ray", R.id.XD_RAY_RadioBtn);
        // The ray protocol reports through V2rayController, not VpnStatus.
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        assertEquals(200, pingThrough(18587));
        // Its status broadcast is taken from this app alone.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver -> receiver.intentFilter
                .hasAction("V2RAY_SERVICE_STATICS_INTENT") && receiver.flags == Context.RECEIVER_NOT_EXPORTED));
    }

    @Test
    public void rayWithoutItsTunnelEntryStartsV2rayOnce() {
        // A server list with a single entry built by ConfigServer.server replaces the default
        // list.
        server.settings.put("server_list", List.of(ConfigServer.server(false, true, 2222, false)));
        connect("xd_ray", R.id.XD_RAY_RadioBtn);
        ConnectedDialogsTest.vpnNetworkUp(app);
        assertTrueWithin("checker closed", 10000, () -> !activity.connectionCheckDialog.isShowing());
        // Three more seconds give a second V2ray start time to raise its dialogs.
        run(3000);
        // One open counted means the checker closed only once.
        assertEquals(1, activity.languageHelper.prefs.getInt("open_app", 0));
        // Exactly one dialog with a close button and a progress bar but no OK button, so a second
        // start would show up as a second such dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.close_dialog) != null
                && dialog.findViewById(R.id.custom_progressbar) != null && dialog.findViewById(R.id.bt_ok) == null).count());
    }

    @Test
    public void sshThatNeverConnectsStartsNoVpnAndTheTimeoutReportsIt() throws IOException {
        int closedPort;
        // Binds a free loopback port and releases it at once, leaving a port with no listener for
        // the server entry.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        server.settings.put("server_list", List.of(ConfigServer.server(false, true, closedPort, true)));
        launchToMain();
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        // The VPN must stay down for all 20 s, and the screen asks for another connect tap.
        assertFalse(runUntil(VpnStatus::isVPNConnected, 20000));
        assertEquals("Try Again Click Connect", ((TextView) activity.findViewById(R.id.TXT_body)).getText().toString());
    }

    /** Copies one direction of a proxied connection on its own thread. */
    private static void pipe(InputStream in, OutputStream out) {
        // Each direction runs on its own thread and ends when its stream ends or fails.
        new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (IOException ignored) {
                // the other side closed
            }
        }).start();
    }

    @Test
    public void tapWhileSshIsStillConnectingCancelsTheTunnel() throws Exception {
        // A slow SSH server: the local sshd behind a proxy that waits 5 s before passing anything on.
        List<Socket> clients = new CopyOnWriteArrayList<>();
        List<Socket> forwarded = new CopyOnWriteArrayList<>();
        // The proxy listens on a free loopback port with a backlog of 50.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        clients.add(client);
                        new Thread(() -> {
                            try {
                                // Holds each client for 5 s before opening the link to port 2222,
                                // so the SSH handshake stalls.
                                Thread.sleep(5000);
                                Socket sshd = new Socket(InetAddress.getLoopbackAddress(), 2222);
                                forwarded.add(sshd);
                                pipe(client.getInputStream(), sshd.getOutputStream());
                                pipe(sshd.getInputStream(), client.getOutputStream());
                            } catch (IOException | InterruptedException closed) {
                                // the client gave up
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            // The server entry points at the proxy's port so the SSH connect goes through the
            // delay.
            server.settings.put("server_list", List.of(ConfigServer.server(false, true, proxy.getLocalPort(), true)));
            launchToMain();
            activity.findViewById(R.id.Connection_VPN_Manager).performClick();
            // The tap must land while a client reached the proxy, the state reads connecting and
            // the button is enabled again.
            assertTrueWithin("SSH handshake under way, button back", 20000, () -> !clients.isEmpty()
                    && activity.connectionState.equals("connecting") && activity.findViewById(R.id.Connection_VPN_Manager).isEnabled());
            // The second tap during the handshake cancels the tunnel.
            activity.findViewById(R.id.Connection_VPN_Manager).performClick();
            // Waits until the delayed link opens so the handshake could now finish; the VPN must
            // still stay down for 30 s.
            assertTrueWithin("handshake passed on", 60000, () -> !forwarded.isEmpty());
            assertFalse(runUntil(VpnStatus::isVPNConnected, 30000));
            assertEquals("disconnected", activity.connectionState);
        } finally {
            // Closing both socket lists ends the pipe threads, and closing the proxy makes accept
            // throw so the accept loop ends.
            for (Socket socket : clients) {
                socket.close();
            }
            for (Socket socket : forwarded) {
                socket.close();
            }
        }
    }
}
