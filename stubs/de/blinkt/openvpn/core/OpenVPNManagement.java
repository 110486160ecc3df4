/*
 * Stand-in for the OpenVPN engine's management interface (de.blinkt.openvpn.core): stopping the
 * VPN reports the disconnected level.
 */
package de.blinkt.openvpn.core;

public class OpenVPNManagement {
    /** Stops the VPN; replaceConnection is true when another connection follows at once. */
    public boolean stopVPN(boolean replaceConnection) {
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }
}
