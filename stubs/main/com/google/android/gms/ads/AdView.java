/*
 * Stand-in for the ads SDK's banner view (the SDK would call the ad network, which a run can't
 * reach): it takes its size, unit and listener, loads and shows no ad, and takes no space.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad is ever served: the request is dropped and the listener is not called. */
    public void loadAd(AdRequest request) {
    }

    /**
     * These are empty here, whereas the SDK's AdView pauses, resumes and frees its ad in them.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
