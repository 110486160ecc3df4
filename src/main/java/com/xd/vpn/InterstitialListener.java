/*
 * Receives interstitial load results from the Google Mobile Ads SDK and writes them into shared
 * MainActivity state. An adType of "Full_Spl" routes the ad into splashInterstitial, and any other
 * value routes it into interstitialAd. On failure the listener clears that slot, marks no ad
 * showing, reports "onUnavailable" and releases any queued ad actions. On success it stores the ad
 * and registers its callbacks. If the Max_Show_Ads preference allows, it then picks a placement
 * from whichever progress dialog is open and schedules the ad.
 */
package com.xd.vpn;

import android.util.Log;
import android.widget.Toast;

import com.skydoves.progressview.ProgressView;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import it.versus.vpn.R;

class InterstitialListener extends InterstitialAdLoadCallback {
  final MainActivity activity;
  /**
   * Selects which activity field this load fills, compared by exact string equality.
   */
  final String adType;

  InterstitialListener(final MainActivity activity, final String adType) {
    super();
    this.activity = activity;
    this.adType = adType;
  }

  @Override
  public void onAdFailedToLoad(LoadAdError error) {
    Log.d("====>", error.toString());
    if (adType.equals("Full_Spl")) {
      activity.splashInterstitial = null;
    } else {
      activity.interstitialAd = null;
    }
    activity.adShowing = false;
    if (activity.debugMode) {
      Toast.makeText(
          activity.getApplicationContext(),
          "+++> FairBid interstitial onUnavailable",
          Toast.LENGTH_SHORT)
          .show();
    }
    // Queued actions run only when all three pending fields are set, and progressRunning is
    // cleared before runPendingAdActions is called.
    activity.sendAdsCondition("onUnavailable");
    // Advance any queued ad actions.
    if (activity.pendingAdAction != null
        && activity.pendingHandlers.size() > 0
        && activity.pendingAdType != null) {
      activity.progressRunning = false;
      activity.runPendingAdActions();
    }
  }

  @Override
  public void onAdLoaded(InterstitialAd ad) {
    onAdAvailable(ad);
  }

  public void onAdAvailable(InterstitialAd ad) {
    if (adType.equals("Full_Spl")) {
      activity.splashInterstitial = ad;
      activity.registerSplashAdCallbacks();
    } else {
      activity.interstitialAd = ad;
      activity.registerAdCallbacks();
    }
    if (activity.debugMode) {
      Toast.makeText(
          activity.getApplicationContext(),
          "+++> FairBid interstitial onAvailable",
          Toast.LENGTH_SHORT)
          .show();
    }
    // The default is true when the preference is missing, so ads are scheduled unless it was
    // stored as false.
    if (activity.languageHelper.prefs.getBoolean("Max_Show_Ads", true)) {
      final int delayMs;
      String placement;
      // The open dialog decides the placement: connection check gives "Full_Ac" and disconnect
      // gives "Full_Dc". When neither is open the placement is "Full_Spl". If both are open, the
      // connection check is chosen.
      if (activity.connectionCheckDialog != null && activity.connectionCheckDialog.isShowing()) {
        // Drops queued progress ticks on uiHandler and pins the bar at 99%, then releases queued
        // ad actions as on failure.
        activity.uiHandler.removeCallbacksAndMessages(null);
        ((ProgressView) activity.connectionCheckDialog.findViewById(R.id.custom_progressbar))
            .setLabelText("%99");
        ((ProgressView) activity.connectionCheckDialog.findViewById(R.id.custom_progressbar))
            .setProgress(99);
        activity.uiHandler.removeCallbacksAndMessages(null);
        if (activity.pendingAdAction != null
            && activity.pendingHandlers.size() > 0
            && activity.pendingAdType != null) {
          activity.progressRunning = false;
          activity.runPendingAdActions();
        }
        delayMs = 0;
        placement = "Full_Ac";
      } else if (activity.disconnectDialog != null && activity.disconnectDialog.isShowing()) {
        activity.uiHandler.removeCallbacksAndMessages(null);
        ((ProgressView) activity.disconnectDialog.findViewById(R.id.custom_progressbar))
            .setLabelText("%99");
        ((ProgressView) activity.disconnectDialog.findViewById(R.id.custom_progressbar))
            .setProgress(99);
        activity.uiHandler.removeCallbacksAndMessages(null);
        if (activity.pendingAdAction != null
            && activity.pendingHandlers.size() > 0
            && activity.pendingAdType != null) {
          activity.progressRunning = false;
          activity.runPendingAdActions();
        }
        delayMs = 0;
        placement = "Full_Dc";
      } else {
        delayMs = 0;
        placement = "Full_Spl";
      }

      // delayMs is 0 in every branch, so scheduleAd always receives a zero delay.
      activity.scheduleAd(delayMs, placement, true);
    }
    Log.e(
        "==============>",
        activity.pendingAdAction
            + " | "
            + activity.pendingHandlers
            + " | "
            + activity.pendingAdType);
    // Reported whether or not Max_Show_Ads allowed the ad to be scheduled.
    activity.sendAdsCondition("onAvailable");
  }
}
