package com.xd.vpn;

import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

/** Listener of the err_ip report sent by {@link ConnectionErrorTask}; the report is best effort. */
class ConnectionErrorReportListener implements StringRequestListener {
  final ConnectionErrorTask task;

  ConnectionErrorReportListener(final ConnectionErrorTask task) {
    this.task = task;
  }

  @Override
  public void onError(ANError error) {
    Log.e("====>", "err_ip report failed: " + error);
  }

  @Override
  public void onResponse(String body) {
    Log.e("====>", "err_ip reported: " + body);
  }
}
