/*
 * Application-wide static state: the default SharedPreferences, three colors held in memory and
 * the library order read from preferences. onCreate initializes the image loader and then stores
 * the preferences. Until it has done so, getLibOrderVals returns the identity order 0 to 7. The
 * color setters only change static fields, so values reset when the process restarts.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;
import java.util.StringTokenizer;

public class MyApplication extends Application {

    private static SharedPreferences preferences;
    /**
     * All three colors start with the same value and are only changed through the setters below.
     */
    private static int primaryColor = 0xea2700;
    private static int circleImageColor = 0xea2700;
    private static int secondaryColor = 0xea2700;


   /**
    * Splits the comma-separated key_dragordr string into exactly eight ints. Missing tokens stay 0
    * and extra ones are ignored: "3,1" gives [3,1,0,0,0,0,0,0]. Any non-numeric token makes the
    * whole result the default order.
    */
   public static int[] getLibOrderVals(){

        if(preferences==null)
            return new int[]{0,1,2,3,4,5,6,7};
        try {
            StringTokenizer st = new StringTokenizer(preferences.getString("key_dragordr", "0,1,2,3,4,5,6,7"), ",");

            int ar[] = new int[8];
            for (int i = 0; i < 8; i++) {
                if (st.hasMoreTokens())
                    ar[i] = Integer.parseInt(st.nextToken());
            }
            return ar;
        }

        catch(Exception e){
            return new int[]{0,1,2,3,4,5,6,7};
        }
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static int getSecColor() {
        return secondaryColor;
    }
    /**
     * Sets "fa" as the JVM default locale and pushes it into the app resources. Because the
     * Configuration is new, its other fields are left at their defaults.
     */
    public static void setLocaleFa(Context context) {

        Locale locale = new Locale("fa");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Context ctx = context.getApplicationContext();
        ctx.getResources().updateConfiguration(config, null);

    }

    public static void setPrimColor(int col) {
        MyApplication.primaryColor = col;
    }
    public static void setCircleColor(int col) {
        MyApplication.circleImageColor = col;
    }

    public static int getCircleColor() {
        return circleImageColor;
    }

    public static void setSecColor(int col) {
        MyApplication.secondaryColor = col;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The image loader is set up once per process, at one step below normal thread priority,
        // before any screen can load images.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration
                .Builder(this)
                .defaultDisplayImageOptions(abyutils.options)
                .threadPriority(Thread.NORM_PRIORITY-1)
                .build());




        // Assigned after the loader, so getLibOrderVals returns the default order until this line
        // runs.
        preferences  = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
