/*
 * Stand-in for the OpenVPN engine's status registry (de.blinkt.openvpn.core): it holds the engine's
 * current level and tells its listeners, on the main looper, each time it changes. No VPN device is
 * driven; VPNLaunchHelper and OpenVPNManagement report through it.
 */
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnStatus {

    public interface StateListener {
        void updateState(String state, String message, int resId, ConnectionStatus level);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() { }

    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Records a new state; listeners hear of it only when the level changes. */
    public static void updateStateString(String state, String message, int resId, ConnectionStatus newLevel) {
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
    public static void logError(int resId) {
        Log.e("OpenVPN", "error, resource " + resId);
    }

    public static boolean isVPNConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** The engine is starting or connecting. */
    public static boolean isVPNConnecting() {
        return level == ConnectionStatus.LEVEL_START || level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
    }

    /** The tunnel is up but paused or without network. */
    public static boolean isVPNPaused() {
        return level == ConnectionStatus.LEVEL_VPNPAUSED || level == ConnectionStatus.LEVEL_NONETWORK;
    }

    /** The engine waits for the user, such as the VPN permission prompt. */
    public static boolean isWaitingForUserInput() {
        return level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** The engine is running at any level short of disconnected. */
    public static boolean isVPNActive() {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED && level != ConnectionStatus.LEVEL_AUTH_FAILED && level != ConnectionStatus.UNKNOWN_LEVEL;
    }
}
