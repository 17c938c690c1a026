/*
 * Stand-in for the StartApp ad SDK, which no registry serves: it sets up nothing and only logs
 * the call, so the app's code runs without the ad service.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("StartAppSDK", "init " + appId);
    }
}
