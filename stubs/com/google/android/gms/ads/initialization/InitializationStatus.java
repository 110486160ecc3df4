// Stand-in for the mobile-ads SDK's InitializationStatus: the stand-in has no adapters, so it
// carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
