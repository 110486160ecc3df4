/*
 * Makes the connect button usable again by enabling it and restoring full opacity (alpha 1.0).
 */
package com.xd.vpn;

import it.versus.vpn.R;

/** Re-enables {@link R.id#Connection_VPN_Manager}. */
class EnableButtonTask implements Runnable {
  final MainActivity activity;

  EnableButtonTask(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    activity.findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
  }
}
