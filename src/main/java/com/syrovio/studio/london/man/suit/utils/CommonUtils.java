/*
 * Counts app launches and remembers the rating answer in the private "pref" preferences, and gives
 * screens a storage warning and an image share. shouldShowRateDialog reads the count that
 * launchedApp writes and the rate_done flag that its own buttons set. Its rate button goes through
 * AppFactory.rateUs, so the store page opens from the newest registered screen that is not
 * finishing, not necessarily the activity passed in.
 */
package com.syrovio.studio.london.man.suit.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class CommonUtils {
    /**
     * Launches after which a save asks for a rating.
     */
    private static final int RATE_AFTER_LAUNCHES = 3;

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("pref", Activity.MODE_PRIVATE);
    }

    public static void launchedApp(Activity activity) {
        SharedPreferences pref = prefs(activity);
        // This reads, adds one and writes with commit, which writes at once. Nothing in this class
        // resets the count, so once it reaches 3 it stays at 3 or more.
        pref.edit().putInt("launch_count", pref.getInt("launch_count", 0) + 1).commit();
    }

    /**
     * Asks for a rating once the app has been launched often enough, until the user rates or
     * declines.
     */
    public static void shouldShowRateDialog(final Activity activity) {
        final SharedPreferences pref = prefs(activity);
        // With launch_count 2 this returns early. With 3 or more the dialog shows on each call
        // until rate_done is set.
        if (pref.getBoolean("rate_done", false) || pref.getInt("launch_count", 0) < RATE_AFTER_LAUNCHES)
            return;
        DialogInterface.OnClickListener answered = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons set the flag, so declining ends the prompt just as rating does.
                // Cancelling the dialog with back calls neither button's listener, so the prompt
                // stays due.
                pref.edit().putBoolean("rate_done", true).commit();
                if (which == DialogInterface.BUTTON_POSITIVE)
                    AppFactory.rateUs();
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("Rate now", answered)
                .setNegativeButton("No, thanks", answered)
                .show();
    }

    /**
     * Photos are saved to external storage, so the user is told when it is not mounted.
     */
    public static void checkStorageState(Activity activity) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            Toast.makeText(activity, "External storage is not available: photos can't be saved", Toast.LENGTH_LONG).show();
    }

    public static void onSharePicture(Activity activity, String path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        // Uri.fromFile builds a file: URI from the path as given, and the path is not checked
        // here.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(share, "Share image"));
    }
}
