package com.xd.vpn;

import android.widget.Toast;

import w1.a_2;

import y1.e_2;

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
    // Tunnel stop errors are swallowed so the state reset, toast and report below still run.
    activity.stopVpn();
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
    MainActivity.connectStartTime = null;
    activity.hostIndex = 0;
    // The error report is best effort: any exception while building or sending it is ignored.
    try {
      a_2.b(activity.getDomain(false))
          .s("auth", activity.buildAuthToken())
          .s("command", "err_ip")
          .s("package", activity.getPackageName())
          .s("version", String.valueOf(MainActivity.versionCode))
          .s("username", activity.getAndroidId())
          .s("ip", activity.currentIp)
          .u(e_2.LOW)
          .t()
          .o(new ConnectionErrorReportListener(this));
    } catch (Exception ignored) {
    }

    // Requires connectionCheckDialog to be non-null; there is no check here.
    activity.connectionCheckDialog.dismiss();
  }
}
