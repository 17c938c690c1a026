package com.syrovio.studio.london.man.suit.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Store links, app sharing and ads for every screen. Each screen registers in
 * BaseActivity.onCreate; the calls act on the newest registered screen that is not finishing.
 */
public class AppFactory {
    private static final AppFactory INSTANCE = new AppFactory();
    private static final String PUBLISHER = "Syrovio Studio";
    private static final List<Activity> screens = new ArrayList<Activity>();

    public static AppFactory getInstance(Activity activity) {
        screens.remove(activity);
        screens.add(activity);
        return INSTANCE;
    }

    private static Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing())
                return screens.get(i);
            screens.remove(i);
        }
        return null;
    }

    /**
     * Opens the store's page of the maker's apps.
     */
    public static void moreOur() {
        Activity activity = current();
        if (activity != null)
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + PUBLISHER)));
    }

    /**
     * Sends the app's store link as text through a chooser.
     */
    public static void shareApps() {
        Activity activity = current();
        if (activity != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            activity.startActivity(Intent.createChooser(share, "Share app"));
        }
    }

    /**
     * Shows an interstitial ad.
     */
    public static void showMoreApps() {
        Activity activity = current();
        if (activity != null)
            StartAppAd.showAd(activity);
    }

    /**
     * Opens the app's store page.
     */
    public static void rateUs() {
        Activity activity = current();
        if (activity != null)
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void destroy() {
        screens.clear();
    }
}
