// Stand-in for the consent SDK's (UMP) ConsentForm: only its form-dismissed listener (error null =
// no error) is used.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {

        void onConsentFormDismissed(FormError error);
    }
}
