/* Stand-in for the ads SDK's banner sizes (the SDK would call the ad network). */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdSize, this one offers no getters or pixel conversions.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
