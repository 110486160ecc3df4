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

public final class k_2 {
    private k_2() { }

    public static void f(VpnProfile profile, Context context) {
        l_2.H("CONNECTING", "", 0, l_2.c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (profile.remoteHost != null) {
                l_2.H("CONNECTED", profile.remoteHost + ":" + profile.remotePort, 0, l_2.c_2.LEVEL_CONNECTED);
            } else {
                l_2.H("AUTH_FAILED", "no remote", 0, l_2.c_2.LEVEL_AUTH_FAILED);
            }
        }, 500);
    }
}
