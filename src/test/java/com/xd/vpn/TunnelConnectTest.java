package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.blinkt.openvpn.core.l_2;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import it.versus.vpn.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Connects with each protocol through the local sshd and stunnel4 servers. */
public class TunnelConnectTest extends AppTestBase {

    /** The tunnel's local port reaches the config server behind it. */
    private static int pingThrough(int localPort) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + localPort + "/ping.jpg").openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private void connect(String protocol, int radioButton) {
        launchToMain();
        activity.findViewById(radioButton).performClick();
        assertEquals(protocol, activity.languageHelper.prefs.getString("VpnType", ""));
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        assertTrueWithin(protocol + " connected", 40000, () -> activity.connectionState.equals("connected"));
    }

    @Test
    public void sshTunnelCarriesTheVpn() throws IOException {
        connect("xd_sh", R.id.XD_SH_RadioBtn);
        assertTrue(l_2.i());
        assertEquals(200, pingThrough(18585));
    }

    @Test
    public void stunnelCarriesOpenVpn() throws IOException {
        connect("xd_tunnel", R.id.XD_TUNNEL_RadioBtn);
        assertTrue(l_2.i());
        assertEquals(200, pingThrough(18586));
    }

    @Test
    public void stunnelCarriesV2ray() throws IOException {
        connect("xd_ray", R.id.XD_RAY_RadioBtn);
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        assertEquals(200, pingThrough(18587));
    }
}
