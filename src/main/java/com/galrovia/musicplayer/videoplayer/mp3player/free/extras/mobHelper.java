/*
 * Builds a new smart-banner AdView on each call and places it as the only child of the activity's
 * ad container. The banner stays hidden until an ad loads, and any exception is printed instead of
 * propagated.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class mobHelper{
    /**
     * GINGERBREAD_MR1 is API 10, so banners load only on API 11 and later; older devices get
     * nothing.
     */
    private static final boolean smartBannerSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;

    private static String bannerHome = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    
    public static void loadad(final Context activity, final AdView adView1) {
    	try{
			
			if (smartBannerSupported && bannerHome != null) {

					final AdView adView = new AdView(activity);
		            adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(bannerHome);
					// The context is cast to Activity, and without the container the method
					// returns before loading.
					LinearLayout linearLayout = (LinearLayout) ((Activity) activity).findViewById(R.id.linearlayout_ad);
					if(linearLayout==null){
						return;
					}
					linearLayout.removeAllViews();
					linearLayout.addView(adView);
						
					AdRequest adRequest = new AdRequest.Builder().addTestDevice("").build();
					adView.loadAd(adRequest);
	
					// Stays GONE until onAdLoaded shows it, so the container shows nothing until
					// an ad arrives.
					adView.setVisibility(View.GONE);
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							if (adView != null) {
								adView.setVisibility(View.VISIBLE);
							} 						
						}
					});
				
			}
    	}catch(Exception e){
			// A cast failure when the context is not an Activity lands here as well.
			e.printStackTrace();
		}
	}
    
}
