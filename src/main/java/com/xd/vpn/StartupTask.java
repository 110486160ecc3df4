package com.xd.vpn;

/** Ends the forced v2ray takeover of startPostAdFlow and hands its status to the startup callback. */
class StartupTask implements Runnable {
  final MainActivity activity;
  final MainActivity.StartupCallback callback;

  StartupTask(final MainActivity activity, final MainActivity.StartupCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  /** The status is true when this start took over another app's VPN, which keeps splash mode off. */
  @Override
  public void run() {
    boolean tookOver = activity.v2rayStarting;
    activity.v2rayStarting = false;
    callback.onResult(tookOver);
  }
}
