/*
 * Stand-in for the OpenVPN engine's launch helper (de.blinkt.openvpn.core): the engine is a whole
 * VPN device and is not rebuilt here. A start reports connecting, then connected when the profile
 * names a remote and auth failure when it does not.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public final class VPNLaunchHelper {
    private VPNLaunchHelper() { }

    public static void startOpenVpn(VpnProfile profile, Context context) {
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (profile.remoteHost != null) {
                VpnStatus.updateStateString("CONNECTED", profile.remoteHost + ":" + profile.remotePort, 0, ConnectionStatus.LEVEL_CONNECTED);
            } else {
                VpnStatus.updateStateString("AUTH_FAILED", "no remote", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
            }
        }, 500);
    }
}
