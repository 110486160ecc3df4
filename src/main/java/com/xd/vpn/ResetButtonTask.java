/*
 * Makes the connect button clickable and fully visible again by enabling it and setting alpha to
 * 1.0.
 */
package com.xd.vpn;

import it.versus.vpn.R;

/** Re-enables the connect button and restores its alpha. */
class ResetButtonTask implements Runnable {
  final MainActivity activity;

  ResetButtonTask(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    activity.findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
  }
}
