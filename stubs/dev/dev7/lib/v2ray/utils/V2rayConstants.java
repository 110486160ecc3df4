/*
 * Stand-in for the v2ray core library's constants (dev.dev7.lib.v2ray): the core is a whole VPN
 * device and is not rebuilt here.
 */
package dev.dev7.lib.v2ray.utils;

public class V2rayConstants {
    public enum CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }
}
