package com.xd.vpn;

import android.util.Log;

import a2.a_2;

import c2.e_2;

/** Listener of the err_ip report sent by {@link ConnectionErrorTask}; the report is best effort. */
class ConnectionErrorReportListener implements e_2 {
  final ConnectionErrorTask task;

  ConnectionErrorReportListener(final ConnectionErrorTask task) {
    this.task = task;
  }

  @Override
  public void a(a_2 error) {
    Log.e("====>", "err_ip report failed: " + error);
  }

  @Override
  public void b(String body) {
    Log.e("====>", "err_ip reported: " + body);
  }
}
