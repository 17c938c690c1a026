/*
 * Base for the screens. onCreate drops the window title, which works because subclasses call
 * super.onCreate before setContentView, and hands this activity to AppFactory.getInstance. The
 * protected helpers forward to AppFactory's static calls.
 */
package com.syrovio.studio.london.man.suit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.syrovio.studio.london.man.suit.utils.AppFactory;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppFactory.getInstance(this);
    }

    protected void showOurApps(){
        AppFactory.moreOur();
    }

    protected void shareApps(){
        AppFactory.shareApps();
    }

    protected void showAds(){
        AppFactory.showMoreApps();
    }

    protected void rate(){
        AppFactory.rateUs();
    }
}
