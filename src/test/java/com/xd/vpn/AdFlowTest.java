/*
 * Drives connects through plain OpenVPN against the config server and checks the ads_condition
 * reports that come back. It also covers the server's own full-screen ad after an interstitial,
 * the early end of the connection check when the ad unit id is "null", and the reward dialog's
 * success path. Each test changes server settings before it launches the app.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import android.widget.TextView;

import it.versus.vpn.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Interstitial and reward ad flows after connect, with their ads_condition reports. */
public class AdFlowTest extends AppTestBase {

    /** Replaces (never mutates) the shared admob settings map with a copy holding the given pairs. */
    private void admob(Object... pairs) {
        // Copies the first admob_list entry so the defaults map kept by AppTestBase stays
        // untouched. Pairs go key then value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> admob = new HashMap<>((Map<String, Object>) ((List<?>) server.settings.get("admob_list")).get(0));
        for (int i = 0; i < pairs.length; i += 2) {
            admob.put((String) pairs[i], pairs[i + 1]);
        }
        server.settings.put("admob_list", Collections.singletonList(admob));
    }

    private List<String> conditions() {
        // Reads under the list's lock, so a report added under the same lock from another thread
        // cannot change it while it streams.
        synchronized (server.received) {
            return server.received.stream().filter(r -> "ads_condition".equals(r.get("command")))
                    .map(r -> r.get("condition")).collect(Collectors.toList());
        }
    }

    private void connect() {
        // Turning all three protocols off leaves plain OpenVPN as the connection path.
        server.settings.put("global_enable_xd_tunnel", false);
        server.settings.put("global_enable_xd_sh", false);
        server.settings.put("global_enable_xd_ray", false);
        launchToMain();
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        assertTrueWithin("connected", 20000, () -> activity.connectionState.equals("connected"));
    }

    @Test
    public void connectedInterstitialIsRequestedLoadedAndShownWithReports() {
        admob("ShowIn_Connecting_AdmobInterstitial", true);
        connect();
        assertTrueWithin("shown", 10000, () -> conditions().contains("onShow"));
        assertTrue(conditions().toString(), conditions().containsAll(List.of("onRequestStart", "onAvailable")));
        assertFalse(conditions().contains("onUnavailable"));
    }

    @Test
    public void serverFullScreenAdFollowsTheShownInterstitialOncePerId() {
        admob("ShowIn_Connecting_AdmobInterstitial", true);
        server.settings.put("show_custom_ads", true);
        server.settings.put("CustomAds_full_id", "ad-1");
        server.settings.put("CustomAds_full_url", "https://example.org/offer");
        connect();
        // The custom ad is the latest showing dialog that is not a bottom sheet, which tells it
        // apart from the sheet dialogs.
        assertTrueWithin("custom ad shown", 10000, () -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog) && ShadowDialog.getLatestDialog().isShowing());
        Dialog customAd = ShadowDialog.getLatestDialog();
        ((ViewGroup) customAd.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(customAd.isShowing());
        assertEquals("https://example.org/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second start for id ad-1 finds it stored as shown, so no new dialog replaces the
        // latest one.
        new util.AdHelper().start(activity);
        assertEquals(customAd, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unitIdNullReportsUnavailableAndEndsTheWaitEarly() {
        admob("ShowIn_Connecting_AdmobInterstitial", true, "FairBidUnitId_ac", "null");
        // A 60 s wait means a checker close within 10 s can only come from the unavailable unit
        // ending it early.
        server.settings.put("time_wait_progress_new_ac", 60000);
        connect();
        Dialog checker = activity.connectionCheckDialog;
        assertTrueWithin("checker closed early", 10000, () -> !checker.isShowing());
        assertTrueWithin("reported", 2000, () -> conditions().contains("onUnavailable"));
        assertTrue(conditions().contains("onRequestStart"));
        assertFalse(conditions().contains("onShow"));
    }

    @Test
    public void rewardOkLoadsAndShowsRewardThenSuccess() {
        server.settings.put("enable_FairBid_reward", true);
        // At the app's default: a second show of the same ad would fail and end in "Try Again".
        server.settings.put("Max_Show_Ads", true);
        connect();
        // Reports the VPN network as up before the reward offer is awaited.
        ConnectedDialogsTest.vpnNetworkUp(app);
        assertTrueWithin("reward offer", 10000, () -> activity.rewardDialog != null && activity.rewardDialog.isShowing());
        Dialog offer = activity.rewardDialog;
        offer.findViewById(R.id.bt_ok).performClick();
        assertTrueWithin("rewarded", 5000, () -> activity.rewardTitleText.getText().toString()
                .equals("SUCCESS - Your Speed Increased"));
        // A second later the dialog must still show success, with the ok button gone so it can't
        // be tapped again.
        run(1000);
        assertTrue(offer.isShowing());
        assertEquals(View.GONE, offer.findViewById(R.id.bt_ok).getVisibility());
        assertEquals("SUCCESS - Your Speed Increased", ((TextView) offer.findViewById(R.id.del_title_txt)).getText().toString());
    }
}
