/*
 * Covers the start without a network, the language sheet with its restart into the chosen
 * language, and the protocol radio group with the VpnType preference it stores. network and
 * chooseLanguage set up state through Robolectric shadows and the real views; chooseLanguage is
 * static so ConnectedDialogsTest can use it on its own activity. assertRestarted checks how the
 * app applies a change: the current activity finishes and MainActivity is started anew. The
 * protocol tests show xd_sh as the choice when nothing else is set.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;

import it.versus.vpn.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Offline start, language choice and translation, protocol choice. */
public class ScreenFlowTest extends AppTestBase {

    /**
     * Empty string when the key is missing.
     */
    private String pref(String key) {
        return activity.languageHelper.prefs.getString(key, "");
    }

    private void assertRestarted() {
        assertTrue(activity.isFinishing());
        // The restart target must be MainActivity itself.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sets a network of the given type, named as Android names it (Robolectric leaves the name out). */
    private void network(int type, String name, boolean connected) {
        // The connected flag picks both the detailed state and the plain state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0,
                connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }

    @Test
    public void offlineStartOffersRetryThatRestarts() {
        // With both networks down the launch sends nothing in 3 s and shows a dialog that cannot
        // be cancelled.
        network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        launch();
        run(3000);
        assertTrue(server.received.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // The network comes back before the retry tap, so the restarted launch reaches the server
        // and its first request is initialize.
        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        dialog.findViewById(R.id.BTN_RetryVpn).performClick();
        assertFalse(dialog.isShowing());
        assertRestarted();
        launchToMain();
        assertEquals("initialize", server.received.get(0).get("command"));
    }

    /** Picks the language shown as name in the language sheet. */
    static void chooseLanguage(MainActivity activity, String name) {
        activity.findViewById(R.id.linearLayoutLanguage).performClick();
        // The language rows are the children of the scroll view's single child.
        ViewGroup list = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.scrollView)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Every row whose label matches is clicked; with no match nothing is clicked.
            if (((TextView) item.findViewById(R.id.TXT_body)).getText().toString().equals(name)) {
                item.performClick();
            }
        }
    }

    @Test
    public void choosingLanguageRestartsTranslated() {
        launchToMain();
        chooseLanguage(activity, "فارسی");
        assertEquals("fa", pref("lang"));
        assertRestarted();
        // Cleared so the first received request comes from the relaunch.
        server.received.clear();
        launch();
        assertEquals("دوباره تلاش کنید", ((TextView) activity.findViewById(R.id.BTN_TryAgain)).getText().toString());
        // runUntil returns false on timeout, which fails here.
        assertTrue(runUntil(() -> !server.received.isEmpty(), 5000));
        assertEquals("fa", server.received.get(0).get("lang"));
    }

    @Test
    public void choosingTheCurrentLanguageOnlyClosesTheSheet() {
        launchToMain();
        activity.findViewById(R.id.linearLayoutLanguage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scrollView)).getChildAt(0)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("en", pref("lang"));
    }

    @Test
    @Config(qualifiers = "fa")
    public void persianSystemLanguageIsTheFirstChoice() {
        // Persian digits in the default locale: the hourly auth token must still match the server's.
        launchToMain();
        // Both the stored choice and the first request use the Persian code taken from the system
        // locale.
        assertEquals("fa", pref("lang"));
        assertEquals("fa", server.received.get(0).get("lang"));
    }

    @Test
    public void protocolChoiceIsKeptForTheNextStart() {
        launchToMain();
        activity.findViewById(R.id.XD_RAY_RadioBtn).performClick();
        assertEquals("xd_ray", pref("VpnType"));
        launchToMain();
        assertEquals(R.id.XD_RAY_RadioBtn, ((RadioGroup) activity.findViewById(R.id.Choose_VpnType)).getCheckedRadioButtonId());
        assertEquals("xd_ray", pref("VpnType"));
    }

    @Test
    public void protocolChangeRefusedWhileVpnConnectingOrConnected() {
        launchToMain();
        // Sets the connecting state straight on VpnStatus, then runs 100 ms so the screen sees it.
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        run(100);
        activity.findViewById(R.id.XD_RAY_RadioBtn).performClick();
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
        // The refused click leaves both the stored protocol and the checked radio button as they
        // were.
        assertEquals("xd_sh", pref("VpnType"));
        assertTrue(((RadioButton) activity.findViewById(R.id.XD_SH_RadioBtn)).isChecked());

        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        run(100);
        // The second case starts V2ray directly while OpenVPN is idle, covering the other
        // protocol's running state.
        V2rayController.startV2ray(app, "World", "", "vmess://local", null);
        run(100);
        // Cleared so the next assertion cannot pass on the first toast.
        ShadowToast.reset();
        activity.findViewById(R.id.XD_TUNNEL_RadioBtn).performClick();
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals("xd_sh", pref("VpnType"));
        assertTrue(((RadioButton) activity.findViewById(R.id.XD_SH_RadioBtn)).isChecked());
    }

    @Test
    public void disabledForcedProtocolFallsBackToTheDefault() {
        // The forced protocol is disabled, so the choice falls back to the default xd_tunnel.
        server.settings.put("global_enable_xd_sh", false);
        server.settings.put("global_enable_xd_ray", false);
        server.settings.put("default_protocol", "xd_tunnel");
        server.settings.put("force_default_protocol", "xd_sh");
        launchToMain();
        assertEquals("xd_tunnel", pref("VpnType"));
        // Its radio button stays hidden even though it is the stored choice.
        assertEquals(View.GONE, activity.findViewById(R.id.XD_TUNNEL_RadioBtn).getVisibility());
    }
}
