/*
 * Stand-in for the OpenVPN engine's VPN profile (de.blinkt.openvpn): the engine is a whole VPN
 * device and is not rebuilt here. Only the fields the app sets, and the remote that
 * VpnBaseActivity.loadVpnConfig reads from a config text, are kept.
 */
package de.blinkt.openvpn;

public class VpnProfile {
    public String mName;
    /** Use the default route. */
    public boolean i0;
    /** Persist the tunnel across reconnects. */
    public boolean R;
    /** Block IPv4 outside the tunnel. */
    public boolean mXDBlockIPV4;
    /** Block IPv6 outside the tunnel. */
    public boolean mXDBlockIPV6;

    public String config;
    public String remoteHost;
    public int remotePort;
    public boolean useUdp;
}
