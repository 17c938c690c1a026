/*
 * Exercises HomeActivity under Robolectric; the StartApp calls are observed only through their log
 * lines. start() sets the activity up and drains the main looper, so posted work such as the
 * policy dialog has already run. click() is shared with the other test classes: it walks the
 * window's view tree depth first and clicks the first Button whose text matches exactly. The tests
 * cover startup effects on CaptureActivity.size and preferences, the policy dialog, each button's
 * outgoing intent, handling of the gallery pick result, and the ad shown on return from a screen.
 */
package com.syrovio.studio.london.man.suit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Draining the main looper runs work the activity posted during setup, including the
        // policy dialog that later tests look for.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static void click(Activity activity, String text) {
        // The search starts at the decor view, so it covers the activity's own window but not
        // views in a separate dialog window.
        clickIn(activity.getWindow().getDecorView(), text);
    }

    private static boolean clickIn(View view, String text) {
        // The match is exact and case-sensitive. The first matching button ends the search with
        // performClick's result, even when that result is false.
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickIn(((ViewGroup) view).getChildAt(i), text))
                    return true;
        // With no match the search returns false, and click() ignores that, so a wrong label
        // clicks nothing and only later assertions fail.
        return false;
    }

    @Test
    public void startSetsUpAdsStoresTextureLimitAndCountsTheLaunch() {
        // Seeding 2048 lets the assertion show that startup overwrote the static field with 1024.
        CaptureActivity.size = 2048;
        HomeActivity home = start();
        assertNotNull(home.findViewById(R.id.bottomImage));
        assertEquals(1024, CaptureActivity.size);
        // A fresh install's first start should store a launch count of 1.
        assertEquals(1, home.getSharedPreferences("pref", 0).getInt("launch_count", 0));
        String log = ShadowLog.getLogs().toString();
        // The log lines are the only evidence that the SDK init and splash calls happened.
        assertTrue(log.contains("init YOUR_STARTAPP_APP_ID"));
        assertTrue(log.contains("showSplash"));
    }

    @Test
    public void policyShowsUntilAgreedAndExitClosesTheApp() {
        HomeActivity home = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The policy text is expected as the first child of the dialog's custom view.
        View policy = ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(((TextView) policy).getText().toString().contains("uploads none of them"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        // Declining stores no "agree_checked" key, so the next start shows the dialog again.
        assertFalse(home.getSharedPreferences("pref", 0).contains("agree_checked"));

        // Resetting the shadow makes getLatestAlertDialog refer only to dialogs from the next
        // start.
        ShadowAlertDialog.reset();
        // The new activity shares the same "pref" file, so it still sees no agreement. That is why
        // `home` can be used below to read the stored value.
        start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSharedPreferences("pref", 0).getBoolean("agree_checked", false));

        ShadowAlertDialog.reset();
        start();
        // Once "agree_checked" is true, a later start shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cameraAndFolderButtonsOpenTheirScreens() {
        HomeActivity home = start();
        click(home, "Camera");
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
        // With no "filePath" extra, the capture screen gets no existing image to open.
        assertFalse(camera.hasExtra("filePath"));
        click(home, "Photos");
        Intent folder = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryViewActivity.class.getName(), folder.getComponent().getClassName());
        // The "direct" flag is what lets the gallery's "New" button open the camera.
        assertTrue(folder.getBooleanExtra("direct", false));
    }

    @Test
    public void galleryOpensThePickedImageOrSaysWhyNot() {
        HomeActivity home = start();
        click(home, "Gallery");
        // The pick is wrapped in a chooser. Results are delivered against that chooser intent,
        // because it is the intent that was started for a result.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Cancelling gives "Canceled"; any other non-OK code, for example RESULT_FIRST_USER, gives
        // the failure toast.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_FIRST_USER, null);
        assertEquals("Oops!! Failed to pick Image", ShadowToast.getTextOfLatestToast());
        // For a file: URI the path is passed on unchanged as "filePath".
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/a.jpg"))));
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("/sdcard/a.jpg", capture.getStringExtra("filePath"));

        // a content: URI resolves through the MediaStore's data column; one with no row opens nothing
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "b.jpg");
        image.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        // The insert creates a MediaStore row. The pattern below allows extra characters between
        // "b" and ".jpg" in the resolved path.
        Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("filePath").matches(".*/DCIM/b.*\\.jpg"));
        // A content URI with no matching row must start nothing.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/999")));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void ourAppsShareAppAndFacebookOpenTheirPages() {
        HomeActivity home = start();
        click(home, "Our apps");
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // "Our apps" opens a store search by publisher.
        assertTrue(store.getDataString().startsWith("market://search?q=pub:"));

        click(home, "Share app");
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the store page for this app's package.
        assertEquals("https://play.google.com/store/apps/details?id=com.syrovio.studio.london.man.suit",
                send.getStringExtra(Intent.EXTRA_TEXT));

        click(home, "Facebook");
        // With no app able to handle the fb: link, the button falls back to the web page.
        assertEquals("https://www.facebook.com/ExamplePage", shadowOf(home).getNextStartedActivity().getDataString());
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.pages";
        info.activityInfo.name = "PageActivity";
        // Registering a ResolveInfo makes the package manager report a handler, so the second
        // click uses the app link instead.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(app, info);
        click(home, "Facebook");
        assertEquals("fb://page/100000000000000", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void comingBackFromAScreenShowsAnAd() {
        HomeActivity home = start();
        click(home, "Camera");
        // Clearing the log first means only a showAd logged by the result below can pass the
        // check.
        ShadowLog.clear();
        // Even a cancelled result from the camera screen leads to an ad.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(ShadowLog.getLogsForTag("StartAppAd").toString().contains("showAd"));
    }
}
