/*
 * Drives GalleryViewActivity under Robolectric against emulated external storage that is marked as
 * mounted. photos() fills the folder with saved pictures and returns their absolute paths in
 * reverse listing order; the tests compare that list with what the grid hands to
 * PhotoViewerActivity, and PhotoViewerActivityTest reuses the helper. start() builds the activity
 * and polls until the progress switcher shows its second child, so every test reads the grid only
 * after loading has finished. The tests cover the grid and its item click, the empty hint, the
 * long-press menu (view, delete, share) and how the "New" button depends on the "direct" extra.
 */
package com.syrovio.studio.london.man.suit;

import static com.syrovio.studio.london.man.suit.CaptureActivityTest.await;
import static com.syrovio.studio.london.man.suit.CaptureActivityTest.picture;
import static com.syrovio.studio.london.man.suit.HomeActivityTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewActivityTest {
    private File folder;

    @Before
    public void mount() {
        // This must run before any activity starts, so the code under test finds external storage
        // usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The name must match the folder the activity lists, because photos() builds each file's
        // relative path from getName().
        folder = new File(Environment.getExternalStorageDirectory(), "LondonManSuit");
    }

    /** Saves photos into the app's folder and returns their paths in the order the grid lists them. */
    static ArrayList<String> photos(File folder, int count) throws Exception {
        folder.mkdirs();
        // The loop index is part of the file name, so each pass writes a separate file.
        for (int i = 0; i < count; i++)
            CaptureActivityTest.save(picture(60, 80), folder.getName() + "/IMG_2026121" + i + "_120000.jpg");
        ArrayList<String> paths = new ArrayList<String>();
        for (File file : folder.listFiles())
            paths.add(file.getAbsolutePath());
        // If listFiles returns a, b, c, the result is c, b, a. The first test's equality check
        // against the viewer's "images" extra relies on this order.
        Collections.reverse(paths);
        return paths;
    }

    private static GalleryViewActivity start(Intent intent) throws Exception {
        final GalleryViewActivity activity = Robolectric.buildActivity(GalleryViewActivity.class, intent).setup().get();
        // Loading finishes asynchronously, so the helper polls until the switcher shows child 1,
        // which the tests treat as loading done. Reading the adapter earlier could give a partial
        // or empty count.
        await(() -> ((ViewSwitcher) activity.findViewById(R.id.progressCenter)).getDisplayedChild() == 1);
        return activity;
    }

    private static GridView grid(GalleryViewActivity activity) {
        return activity.findViewById(R.id.gridVphoto);
    }

    @Test
    public void gridListsSavedPhotosReversedWithThumbnails() throws Exception {
        List<String> paths = photos(folder, 3);
        final GalleryViewActivity activity = start(null);
        GridView grid = grid(activity);
        assertEquals(3, grid.getCount());
        // Cells and their thumbnails appear only after layout and image decoding, so the test
        // waits for the third cell's drawable before clicking it.
        await(() -> grid(activity).getChildCount() == 3
                && ((ImageView) grid(activity).getChildAt(2).findViewById(R.id.image)).getDrawable() != null);
        // Position 2 should reach the viewer as "index" 2, together with the full path list.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("index", -1));
        assertEquals(paths, viewer.getStringArrayListExtra("images"));
    }

    @Test
    public void emptyOrUnlistableFolderEndsOnTheEmptyHint() throws Exception {
        GalleryViewActivity activity = start(null);
        assertEquals(0, grid(activity).getCount());
        assertTrue(activity.findViewById(R.id.textEmpty).isShown());

        // a file where the folder should be can't be listed
        assertTrue(folder.delete() && folder.createNewFile());
        activity = start(null);
        assertEquals(0, grid(activity).getCount());
    }

    @Test
    public void longPressOffersViewDeleteAndShare() throws Exception {
        List<String> paths = photos(folder, 3);
        GalleryViewActivity activity = start(null);
        GridView grid = grid(activity);

        // The listener is called directly with a null view. The dialog items used here are 0 for
        // view, 1 for delete and 2 for share.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Deleting removes the file from disk and from the adapter, so both counts drop from 3 to
        // 2.
        assertFalse(new File(paths.get(1)).exists());
        assertEquals(2, grid.getCount());
        assertEquals(2, folder.listFiles().length);

        // After the delete, position 1 holds the former third photo, which is why the shared
        // stream is expected to be paths.get(2).
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Sharing goes through a chooser, so the actual send intent is unwrapped from
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(paths.get(2))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void newPhotoOpensTheCameraOnlyWhenCameFromHome() throws Exception {
        // Only with "direct" set does "New" start CaptureActivity; in both cases the gallery
        // finishes itself.
        GalleryViewActivity fromHome = start(new Intent().putExtra("direct", true));
        click(fromHome, "New");
        assertEquals(CaptureActivity.class.getName(), shadowOf(fromHome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromHome.isFinishing());

        GalleryViewActivity fromCapture = start(null);
        click(fromCapture, "New");
        assertNull(shadowOf(fromCapture).getNextStartedActivity());
        assertTrue(fromCapture.isFinishing());
    }
}
