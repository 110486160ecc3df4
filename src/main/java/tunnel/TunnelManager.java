package tunnel;

import android.content.Context;
import android.content.Intent;

import com.xd.vpn.XD_TUNNEL;

/** Stops the tunnel service, whose onDestroy closes the SSH or stunnel tunnel. */
public final class TunnelManager {
    private TunnelManager() { }

    public static void stop(Context context) {
        context.stopService(new Intent(context, XD_TUNNEL.class));
    }
}
