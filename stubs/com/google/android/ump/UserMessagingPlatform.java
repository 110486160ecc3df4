// Stand-in for the consent SDK's (UMP) UserMessagingPlatform entry point: getConsentInformation
// gives the one consent information; loadAndShowConsentFormIfRequired needs no form ever, so the
// listener gets null (no error) on the main looper, or an error (code 1) for a null/finishing activity.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static ConsentInformation info;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) {
            info = new ConsentInformation();
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        final FormError error = activity == null || activity.isFinishing()
                ? new FormError(1, "no activity to show the consent form") : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }
}
