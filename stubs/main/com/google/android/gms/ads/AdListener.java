/* Stand-in for the ads SDK's listener (an ad service, not served here); the stand-in never calls it. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
