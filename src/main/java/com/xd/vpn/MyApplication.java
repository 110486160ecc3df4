/*
 * Runs once at process start. It updates the security provider through Play services, then records
 * whether the app version differs from the one stored at the last launch. Finally it initializes
 * MMKV storage.
 */
package com.xd.vpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.security.ProviderInstaller;

import com.tencent.mmkv.MMKV;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class MyApplication extends Application {

    private static MyApplication instance;

    String versionKey = "pref_last_version";
    /**
     * This is true when the stored version differs from 296, including a fresh install where the
     * stored default is 0.
     */
    boolean versionChanged = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        try {
            // If Play services cannot install or repair the provider, the error is logged and
            // startup continues.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int currentVersion = 296;
        int lastVersion = prefs.getInt(versionKey, 0);

        versionChanged = (lastVersion != currentVersion);

        if (versionChanged) {
            // The current version is saved, so the next launch of the same build sees
            // versionChanged as false.
            prefs.edit().putInt(versionKey, currentVersion).apply();
        }


        MMKV.initialize(this);

    }

}
