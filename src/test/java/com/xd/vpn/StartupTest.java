/*
 * Checks app start against the local config server: a normal initialize that stores a JSON array
 * as the server list, the retry path when the reply cannot be used, and how the start reacts when
 * another VPN is already up.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import it.versus.vpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

/** App start: initialize against the config server, and the splash's error path. */
public class StartupTest extends AppTestBase {

    @Test
    public void startInitializesFromServerAndShowsMainScreen() {
        launchToMain();
        assertTrue(activity.languageHelper.prefs.getString("server_list", "").startsWith("["));
        assertEquals("initialize", server.received.get(0).get("command"));
    }

    @Test
    public void unusableInitializeTriesEachDomainSixTimesThenOffersRetry() {
        // A server list that is not JSON makes every initialize reply unusable.
        server.settings.put("server_list", "not a list");
        launch();
        assertTrueWithin("Try Again shown", 60000,
                () -> activity.findViewById(R.id.BTN_TryAgain).getVisibility() == View.VISIBLE);
        // Ten more seconds prove no request follows the sixth.
        run(10000);
        assertEquals(6, server.received.size());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_main).getVisibility());
        activity.findViewById(R.id.BTN_TryAgain).performClick();
        // The Try Again tap counts one exit.
        assertEquals(1, exits);
    }

    @Test
    public void startTakesOverAnotherAppsVpnByAskingForItsOwnV2ray() {
        // Sets the takeover flag and a VPN network as up, and the non-null prepare result means
        // the app must ask for VPN permission.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("force_stop_other_vpn", true).commit();
        ConnectedDialogsTest.vpnNetworkUp(app);
        ShadowVpnService.setPrepareResult(new Intent());
        launch();
        assertTrueWithin("VPN permission asked", 30000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The permission request must use request code 71.
        assertEquals(71, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
