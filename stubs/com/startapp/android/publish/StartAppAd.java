/*
 * Stand-in for the StartApp ad SDK, which no registry serves: it shows no ad and only logs the
 * call, so the app's code runs without the ad service.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd {
    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        Log.i("StartAppAd", "showSplash");
    }

    public static void showAd(Context context) {
        Log.i("StartAppAd", "showAd");
    }
}
