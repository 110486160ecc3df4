/*
 * Wraps the activity's exit handler as a Runnable so it can be posted or scheduled.
 */
package com.xd.vpn;

/** Runs {@link MainActivity#handleAppExit}. */
class AppExitTask implements Runnable {
  final MainActivity activity;

  AppExitTask(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.handleAppExit();
  }
}
