/*
 * Handles rewarded-ad load results. The loaded ad, or null on failure, is stored in
 * activity.rewardAd, and UI updates run only while activityActive is true. On failure it drops
 * rewardHandler tasks and turns an open reward dialog into a "Try Again" prompt. On success it
 * registers callbacks, shows the ad at once and hides the dialog's progress bar.
 */
package com.xd.vpn;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import it.versus.vpn.R;

class RewardListener extends RewardedAdLoadCallback {
  final MainActivity activity;

  RewardListener(final MainActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onAdFailedToLoad(LoadAdError error) {
    Log.d("===>", error.toString());
    // The ad is cleared before the activity check, so a failed load never leaves an old ad stored
    // even when the UI is inactive.
    activity.rewardAd = null;
    if (!activity.activityActive) return;
    if (activity.debugMode) {
      Toast.makeText(
          activity.getApplicationContext(),
          "+++> FairBid reward onUnavailable",
          Toast.LENGTH_SHORT)
          .show();
    }
    activity.rewardHandler.removeCallbacksAndMessages(null);
    Log.e("------>", "FairBid onUnavailable [RW]");
    // The dialog is only changed while it is showing: the OK button is re-enabled at full opacity
    // and the progress bar is hidden.
    if (activity.rewardDialog != null && activity.rewardDialog.isShowing()) {
      activity.rewardOkButton.setEnabled(true);
      activity.rewardOkButton.setAlpha(1.0f);
      activity.rewardOkButton.setText(activity.languageHelper.translate("Try Again"));
      activity.rewardTitleText.setText(activity.languageHelper.translate("Ads Not Found - Try Again"));
      activity.rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
    }
  }

  @Override
  public void onAdLoaded(RewardedAd ad) {
    onRewardAvailable(ad);
  }

  public void onRewardAvailable(RewardedAd ad) {
    activity.rewardAd = ad;
    // Callbacks are attached before the activity check, so the stored ad has them even when it is
    // not shown now.
    activity.registerRewardCallbacks();
    if (!activity.activityActive) return;
    Log.e("------>", "FairBid onAvailable [RW]");
    if (activity.debugMode) {
      Toast.makeText(
          activity.getApplicationContext(),
          "+++> FairBid reward onAvailable",
          Toast.LENGTH_SHORT)
          .show();
    }
    activity.showRewardAd();
    Toast.makeText(
        activity.getApplicationContext(),
        activity.languageHelper.translate("Wait until Ads are finished"),
        Toast.LENGTH_LONG)
        .show();
    // Queued rewardHandler tasks are dropped only after the ad has been shown.
    activity.rewardHandler.removeCallbacksAndMessages(null);
    if (activity.rewardDialog != null && activity.rewardDialog.isShowing()) {
      activity.rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
    }
  }
}
