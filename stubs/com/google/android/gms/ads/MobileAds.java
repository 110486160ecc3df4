// Stand-in for the mobile-ads SDK's MobileAds entry point: no network, no adapters; initialize
// reports completion to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import m2.b_2;
import m2.c_2;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final c_2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(new b_2()));
    }
}
