// Stand-in for the mobile-ads SDK's AdRequest (built by AdRequest.Builder): no network and no
// targeting; it only exists so the code can pass a request to the stand-in loaders.
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    /** Stand-in for the request builder. */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
