/*
 * Stand-in for the StartApp ad SDK, which no registry serves: it configures nothing and only logs
 * the call, so the app's code runs without the ad service.
 */
package com.startapp.android.publish.splash;

import android.util.Log;

public class SplashConfig {
    public enum Theme {
        GLOOMY
    }

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    public void setTheme(Theme theme) {
        Log.i("SplashConfig", "setTheme " + theme);
    }
}
