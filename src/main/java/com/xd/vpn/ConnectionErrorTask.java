/*
 * Recovers from a failed VPN connection. It stops the VPN and the tunnel, marks the activity
 * disconnected and shows a retry warning. It then resets the connection timer and host index,
 * reports the current IP to the server with command "err_ip", and closes the connection-check
 * dialog.
 */
package com.xd.vpn;

import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;

/** Handles a failed connection: stops the VPN, resets state and reports the error. */
class ConnectionErrorTask implements Runnable {
  final MainActivity activity;

  ConnectionErrorTask(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    if (activity.debugMode) {
      Toast.makeText(
          activity.getApplicationContext(),
          "+++> connection error",
          Toast.LENGTH_SHORT)
          .show();
    }
    activity.stopVpn();
    // Errors from stopping the tunnel are swallowed so the UI reset below still runs.
    try {
      XD_TUNNEL.getInstance().stopTunnel();
    } catch (Exception ignored) {
    }
    activity.setDisconnected();
    activity.showToast(
        "warning",
        5000,
        activity.languageHelper.translate("ERROR"),
        activity.languageHelper.translate(
            "Try Again Click Connect"));
    // Clearing the start time and returning hostIndex to 0 makes the next attempt begin from the
    // first host.
    MainActivity.connectStartTime = null;
    activity.hostIndex = 0;
    try {
      // Sent at low priority, and any exception while building the request is ignored, so a failed
      // report cannot stop the dialog from being dismissed.
      AndroidNetworking.post(activity.getDomain(false))
          .addBodyParameter("auth", activity.buildAuthToken())
          .addBodyParameter("command", "err_ip")
          .addBodyParameter("package", activity.getPackageName())
          .addBodyParameter("version", String.valueOf(MainActivity.versionCode))
          .addBodyParameter("username", activity.getAndroidId())
          .addBodyParameter("ip", activity.currentIp)
          .setPriority(Priority.LOW)
          .build()
          .getAsString(new ConnectionErrorReportListener(this));
    } catch (Exception ignored) {
    }

    activity.connectionCheckDialog.dismiss();
  }
}
