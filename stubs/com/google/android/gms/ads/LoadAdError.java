// Stand-in for the mobile-ads SDK's LoadAdError: the ad error a failed load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
