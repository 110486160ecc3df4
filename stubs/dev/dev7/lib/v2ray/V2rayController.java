/*
 * Stand-in for the v2ray core library's controller (dev.dev7.lib.v2ray): the core is a whole VPN
 * device and is not rebuilt here. It keeps the connection state and broadcasts each change on
 * V2RAY_SERVICE_STATICS_INTENT with CONNECTION_STATE_EXTRA, as the app's receiver expects.
 */
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;

import java.util.ArrayList;

public class V2rayController {
    private static volatile CONNECTION_STATES state = CONNECTION_STATES.DISCONNECTED;

    public static void init(Context context, int iconResource, String appName) {
        state = CONNECTION_STATES.DISCONNECTED;
    }

    public static CONNECTION_STATES getConnectionState() {
        return state;
    }

    /** Connects with a v2ray link config; an empty config leaves it disconnected. */
    public static void startV2ray(Context context, String remark, String routing, String config, ArrayList<String> blockedApps) {
        if (config == null || config.isEmpty()) {
            return;
        }
        setState(context, CONNECTION_STATES.CONNECTING);
        setState(context, CONNECTION_STATES.CONNECTED);
    }

    public static void stopV2ray(Context context) {
        setState(context, CONNECTION_STATES.DISCONNECTED);
    }

    private static void setState(Context context, CONNECTION_STATES newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = new Intent("V2RAY_SERVICE_STATICS_INTENT");
        intent.putExtra("CONNECTION_STATE_EXTRA", newState);
        context.sendBroadcast(intent);
    }
}
