/*
 * Stand-in for the OpenVPN engine's status registry (de.blinkt.openvpn.core): it holds the engine's
 * current level and tells its listeners, on the main looper, each time it changes. No VPN device is
 * driven; k_2 and OpenVPNService report through it.
 */
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class l_2 {

    /** Connection levels. */
    public enum c_2 {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String message, int resId, c_2 level);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile c_2 level = c_2.LEVEL_NOTCONNECTED;

    private l_2() { }

    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Records a new state; listeners hear of it only when the level changes. */
    public static void H(String state, String message, int resId, c_2 newLevel) {
        if (level == newLevel) {
            return;
        }
        level = newLevel;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener listener : listeners) {
                listener.updateState(state, message, resId, newLevel);
            }
        });
    }

    /** Logs an error given by a string resource. */
    public static void n(int resId) {
        Log.e("OpenVPN", "error, resource " + resId);
    }

    /** The tunnel is connected. */
    public static boolean i() {
        return level == c_2.LEVEL_CONNECTED;
    }

    /** The engine is starting or connecting. */
    public static boolean h() {
        return level == c_2.LEVEL_START || level == c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || level == c_2.LEVEL_CONNECTING_SERVER_REPLIED;
    }

    /** The tunnel is up but paused or without network. */
    public static boolean k() {
        return level == c_2.LEVEL_VPNPAUSED || level == c_2.LEVEL_NONETWORK;
    }

    /** The engine waits for the user, such as the VPN permission prompt. */
    public static boolean j() {
        return level == c_2.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** The engine is running at any level short of disconnected. */
    public static boolean l() {
        return level != c_2.LEVEL_NOTCONNECTED && level != c_2.LEVEL_AUTH_FAILED && level != c_2.UNKNOWN_LEVEL;
    }
}
