/*
 * Binds OpenVPN's service while the screen holds it and keeps the service from the in-process
 * binder in a static field shared by every instance. It also relays the engine's state reports to
 * registered StateListeners on the UI thread. onCreate binds and subscribes, and releaseService
 * undoes both. loadVpnConfig decrypts a server config with the subclass's decryptConfig, reads its
 * remote and proto lines and swaps in the result. Until then, getProfile hands out an empty
 * profile made on first use.
 */
package base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the VPN screen: binds the OpenVPN service while the activity lives, keeps the profile
 * that the next OpenVPN start uses and turns the engine's state reports into StateListener calls.
 */
public abstract class VpnBaseActivity extends AppCompatActivity {

    public interface StateListener {
        void onUnknown();
        void onConnected();
        void onPaused();
        void onReconnecting();
        void onAuthFailed();
        void onConnecting();
        void onConnectClose();
    }

    public static OpenVPNService openVpnService;

    private final List<StateListener> stateListeners = new ArrayList<>();
    private VpnProfile profile;
    /**
     * True only while a successful bind has not yet been released, so unbindService runs at most
     * once and never after a failed bind.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only OpenVPN's local binder exposes the service object; any other binder leaves the
            // field as it was.
            if (service instanceof OpenVPNService.LocalBinder) {
                openVpnService = ((OpenVPNService.LocalBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnService = null;
        }
    };

    /**
     * The engine may report from another thread, so only the level is posted to the UI thread; the
     * state text, message and resource id are dropped.
     */
    private final VpnStatus.StateListener engineListener = (state, message, resId, level) -> runOnUiThread(() -> dispatch(level));

    /** Decrypts a config text sent by the server. */
    public abstract String decryptConfig(String config);

    /** The intent that the VPN notification opens. */
    public abstract Intent getMainIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // The result is kept for releaseService; BIND_AUTO_CREATE creates the service if it is not
        // already running.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(engineListener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Lets go of the engine's state reports and unbinds this screen; openVpnService stays for a
     * newer screen bound meanwhile, and is cleared by onServiceDisconnected.
     */
    public void releaseService() {
        VpnStatus.removeStateListener(engineListener);
        if (bound) {
            bound = false;
            unbindService(connection);
        }
    }

    public VpnProfile getProfile() {
        if (profile == null) {
            profile = new VpnProfile();
        }
        return profile;
    }

    /** Reads the server's encrypted OpenVPN config text into the profile. */
    public void loadVpnConfig(String config) throws IOException {
        VpnProfile parsed = new VpnProfile();
        parsed.config = decryptConfig(config);
        BufferedReader reader = new BufferedReader(new StringReader(parsed.config));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Trimming first keeps indented lines. An empty line splits to one empty word and
            // matches neither keyword. "remote h 443" gives host h and port 443, "remote h" falls
            // back to 1194, and a later remote line overrides an earlier one.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length >= 2) {
                parsed.remoteHost = words[1];
                // A non-numeric port throws NumberFormatException out of this method, leaving the
                // previous profile in place.
                parsed.remotePort = words.length >= 3 ? Integer.parseInt(words[2]) : 1194;
            } else if (words[0].equals("proto") && words.length >= 2) {
                // Any proto word starting with udp, such as udp6, selects UDP; tcp-client or any
                // other value clears it.
                parsed.useUdp = words[1].startsWith("udp");
            }
        }
        if (parsed.remoteHost == null) {
            throw new IOException("config has no remote");
        }
        // The profile changes only after the whole text parsed and a remote was found, so a failed
        // load never leaves a half-filled profile.
        profile = parsed;
    }

    private void dispatch(ConnectionStatus level) {
        // Iterates over a copy, so a listener that registers another during its callback doesn't
        // break the loop; the new one hears only later reports.
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            switch (level) {
                case LEVEL_CONNECTED:
                    listener.onConnected();
                    break;
                case LEVEL_VPNPAUSED:
                    listener.onPaused();
                    break;
                case LEVEL_NONETWORK:
                    listener.onReconnecting();
                    break;
                case LEVEL_AUTH_FAILED:
                    listener.onAuthFailed();
                    break;
                case LEVEL_START:
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                case LEVEL_CONNECTING_SERVER_REPLIED:
                    listener.onConnecting();
                    break;
                case LEVEL_NOTCONNECTED:
                    listener.onConnectClose();
                    break;
                // No listener method is called for this level.
                case LEVEL_WAITING_FOR_USER_INPUT:
                    break;
                default:
                    listener.onUnknown();
                    break;
            }
        }
    }
}
