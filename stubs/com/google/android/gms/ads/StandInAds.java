// Shared behaviour of the ad stand-ins (InterstitialAd, RewardedAd); not part of the mobile-ads SDK.
// No network, no ad is displayed. Every callback is posted to the Android main looper, in order:
// - load: unit id null, "", "null" or "empty" fails with LoadAdError (code 3, "no fill"); any other loads.
// - show: shown, impression, [reward], dismissed; clicked comes only from a tap on a real ad, which
//   this stand-in never shows. Showing an ad a second time, or on a null or finishing activity,
//   reports a failure to show.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class StandInAds {
    private StandInAds() {
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static LoadAdError loadError(String unitId) {
        if (unitId == null || unitId.isEmpty() || unitId.equals("null") || unitId.equals("empty")) {
            return new LoadAdError(3, "no fill for ad unit '" + unitId + "'");
        }
        return null;
    }

    /** Posts the show sequence; the holder is asked at each step, so a callback set later is used. */
    public static void show(Activity activity, boolean alreadyShown,
                            final Holder holder, final Runnable reward) {
        if (alreadyShown || activity == null || activity.isFinishing()) {
            final AdError error = new AdError(alreadyShown ? 1 : 0,
                    alreadyShown ? "the ad has already been shown" : "no activity to show the ad");
            post(() -> { FullScreenContentCallback cb = holder.callback(); if (cb != null) cb.onAdFailedToShowFullScreenContent(error); });
            return;
        }
        post(() -> { FullScreenContentCallback cb = holder.callback(); if (cb != null) cb.onAdShowedFullScreenContent(); });
        post(() -> { FullScreenContentCallback cb = holder.callback(); if (cb != null) cb.onAdImpression(); });
        if (reward != null) {
            post(reward);
        }
        post(() -> { FullScreenContentCallback cb = holder.callback(); if (cb != null) cb.onAdDismissedFullScreenContent(); });
    }

    /** The ad whose content callback the show sequence reports to. */
    public interface Holder {
        FullScreenContentCallback callback();
    }
}
