// Stand-in for the consent SDK's (UMP) ConsentRequestParameters and their Builder; the stand-in only
// keeps the under-age flag the code sets.
package com.google.android.ump;

public class ConsentRequestParameters {
    final boolean underAge;

    ConsentRequestParameters(boolean underAge) {
        this.underAge = underAge;
    }

    /** Stand-in for the parameters builder. */
    public static class Builder {
        private boolean underAge;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAge);
        }
    }
}
