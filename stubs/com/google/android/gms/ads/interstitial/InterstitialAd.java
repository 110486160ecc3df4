// Stand-in for the mobile-ads SDK's InterstitialAd: no network, nothing displayed. Load and show
// follow StandInAds (failing unit ids, callback order, all on the main looper).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    public static void load(Context context, String unitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        final LoadAdError error = StandInAds.loadError(unitId);
        if (error != null) {
            StandInAds.post(() -> loadCallback.onAdFailedToLoad(error));
        } else {
            final InterstitialAd ad = new InterstitialAd();
            StandInAds.post(() -> loadCallback.onAdLoaded(ad));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        StandInAds.show(activity, shown, () -> callback, null);
        shown = true;
    }
}
