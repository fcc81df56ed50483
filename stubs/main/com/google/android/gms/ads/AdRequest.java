/* Stand-in for the ads SDK's ad request (the SDK would call the ad network). */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        /**
         * The id is dropped, whereas the SDK's builder records it so that device is served test
         * ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
