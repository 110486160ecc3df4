package com.xd.vpn;

/** Finishes the activity and exits the process. */
class ExitTask implements Runnable {
  final MainActivity activity;

  ExitTask(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // finish() alone leaves the process alive; System.exit(0) ends it, and errors are ignored.
    try {
      activity.finish();
      System.exit(0);
    } catch (Exception ignored) {
    }
  }
}
