// Stand-in for the mobile-ads SDK's RewardedAd: no network, nothing displayed. Load and show follow
// StandInAds; a show grants the reward (1 "reward") after the impression and before the dismissal,
// all on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAds;

public class RewardedAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    public static void load(Context context, String unitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
        final LoadAdError error = StandInAds.loadError(unitId);
        if (error != null) {
            StandInAds.post(() -> loadCallback.onAdFailedToLoad(error));
        } else {
            final RewardedAd ad = new RewardedAd();
            StandInAds.post(() -> loadCallback.onAdLoaded(ad));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        StandInAds.show(activity, shown, () -> callback,
                () -> rewardListener.onUserEarnedReward(new RewardItem("reward", 1)));
        shown = true;
    }
}
