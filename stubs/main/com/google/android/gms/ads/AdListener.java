/* Stand-in for the ads SDK's listener (the SDK would call the ad network); the stand-in never calls it. */
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * This is the only callback kept; the SDK's AdListener also declares failure, open, click and
     * close callbacks.
     */
    public void onAdLoaded() {
    }
}
