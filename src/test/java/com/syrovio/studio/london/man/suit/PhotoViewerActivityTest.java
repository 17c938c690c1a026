/*
 * Drives PhotoViewerActivity with three photos saved through GalleryViewActivityTest.photos and
 * passed in as "images", plus a starting "index". Helpers find the pager page whose left edge
 * lines up with the scroll offset and wait for its image to be drawn. Further helpers build
 * touches: taps, a double tap 100 ms apart, leftward drags in 20 px steps, and two-finger pinches
 * via CaptureActivityTest.twoFingers. The main looper's clock is advanced by hand, so the tests
 * control the timing of bar hiding, tap detection and zoom. The tests cover the wrapping counter,
 * bar toggling, double-tap and pinch zoom limits, panning versus paging, share and back.
 */
package com.syrovio.studio.london.man.suit;

import static com.syrovio.studio.london.man.suit.CaptureActivityTest.await;
import static com.syrovio.studio.london.man.suit.HomeActivityTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syrovio.studio.london.man.suit.views.ExtendedViewPager;
import com.syrovio.studio.london.man.suit.views.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {
    /**
     * Kept from start() so the share test can compare the shared file with the path at a known
     * index.
     */
    private ArrayList<String> paths;

    private PhotoViewerActivity start(int index) throws Exception {
        // Each call saves three more photos into the shared folder; every test calls start() only
        // once.
        paths = GalleryViewActivityTest.photos(new File(Environment.getExternalStorageDirectory(), "LondonManSuit"), 3);
        Intent intent = new Intent().putExtra("index", index).putStringArrayListExtra("images", paths);
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        // Draining the looper lets the pager's posted setup run before the test reads the counter
        // or pages.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String count(PhotoViewerActivity activity) {
        return ((TextView) activity.findViewById(R.id.textCount)).getText().toString();
    }

    private static ExtendedViewPager pager(PhotoViewerActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    /** The photo on screen, once Picasso has loaded it. */
    private static TouchImageView photo(final PhotoViewerActivity activity) throws Exception {
        // A page counts as loaded only when it has a drawable and its enclosing switcher shows
        // child 0.
        await(() -> page(activity) != null && page(activity).getDrawable() != null
                && ((ViewSwitcher) page(activity).getParent()).getDisplayedChild() == 0);
        return page(activity);
    }

    private static TouchImageView page(PhotoViewerActivity activity) {
        ExtendedViewPager pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager keeps neighbouring pages as children, and the visible one sits at the
            // scroll offset. For example, with 480 px pages at item 1, that page's left is 480 and
            // scrollX is 480, so the difference is 0.
            if (page.getLeft() - pager.getScrollX() == 0)
                return page.findViewById(R.id.imgZoomView);
        }
        // Before layout no child matches, and photo() keeps polling.
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, with no meta state; only the action and position
        // change between events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    private static void doubleTap(View view) {
        tap(view);
        // Advancing the clock 100 ms between taps keeps the second tap close enough to count as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(view);
    }

    @Test
    public void counterAndArrowsWrapAroundThePhotos() throws Exception {
        PhotoViewerActivity activity = start(1);
        // The counter is 1-based: index 1 of three shows "2/3".
        assertEquals("2/3", count(activity));
        assertEquals(1, pager(activity).getCurrentItem());
        activity.findViewById(R.id.imgNext).performClick();
        assertEquals("3/3", count(activity));
        // "Next" on the last photo wraps to "1/3", and "Prev" on the first goes back to "3/3" with
        // the pager at item 2.
        activity.findViewById(R.id.imgNext).performClick();
        assertEquals("1/3", count(activity));
        activity.findViewById(R.id.imgPrev).performClick();
        assertEquals("3/3", count(activity));
        assertEquals(2, pager(activity).getCurrentItem());
    }

    @Test
    public void barsHideAfterTheirDelayAndASingleTapTogglesThem() throws Exception {
        PhotoViewerActivity activity = start(0);
        View top = activity.findViewById(R.id.relFullViewTop);
        ViewSwitcher bottom = activity.findViewById(R.id.linFullViewBottom);
        TouchImageView photo = photo(activity);
        // Three seconds is long enough for the initial hide delay: the top bar is gone and the
        // bottom switcher moves to child 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(1, bottom.getDisplayedChild());

        tap(photo);
        // Waiting 400 ms lets the tap settle as a single tap before the bars are shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(0, bottom.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, top.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The bars are still visible 2.9 s after the tap and gone by 3.5 s, so the hide delay
        // falls between those times.
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void doubleTapZoomsAndAZoomedPhotoPansBeforeThePageTurns() throws Exception {
        PhotoViewerActivity activity = start(0);
        ExtendedViewPager pager = pager(activity);
        TouchImageView photo = photo(activity);
        float[] fitted = new float[9], values = new float[9];
        photo.getImageMatrix().getValues(fitted);
        // At the fitted size the photo cannot scroll sideways, which is what lets the pager take
        // horizontal drags.
        assertFalse(photo.canScrollHorizontally(1));

        doubleTap(photo);
        photo.getImageMatrix().getValues(values);
        // Matrix entry 0 is the x scale; a double tap must triple the fitted value.
        assertEquals(fitted[0] * 3, values[0], 0.01f);
        assertTrue(photo.canScrollHorizontally(1));
        assertTrue(photo.canScrollHorizontally(-1));

        // With the photo zoomed, the drag pans the image: the page stays at 0 and the x
        // translation in entry 2 decreases.
        drag(pager, 250, 50);
        assertEquals(0, pager.getCurrentItem());
        float[] panned = new float[9];
        photo.getImageMatrix().getValues(panned);
        assertTrue(panned[2] < values[2]);

        // One second lets any zoom or pan motion settle, so the next taps are not merged with
        // earlier ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        doubleTap(photo);
        photo.getImageMatrix().getValues(values);
        // A second double tap restores both the fitted scale and the fitted translation.
        assertEquals(fitted[0], values[0], 0.01f);
        assertEquals(fitted[2], values[2], 0.01f);
        drag(pager, 250, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At the fitted size the same drag now turns the page to item 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pinchZoomStopsAtThreeTimesTheFittedSize() throws Exception {
        TouchImageView photo = photo(start(0));
        float[] fitted = new float[9], values = new float[9];
        photo.getImageMatrix().getValues(fitted);
        touch(photo, MotionEvent.ACTION_DOWN, 150, 200);
        // The second finger goes down at pointer index 1, starting a 20 px spread between x 150
        // and 170.
        photo.dispatchTouchEvent(CaptureActivityTest.twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 170, 200));
        // The spread grows from 40 to 700 px, 35 times the starting 20 px, so the final scale
        // shows the clamp at three times the fitted size.
        for (int spread = 40; spread <= 700; spread += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            photo.dispatchTouchEvent(CaptureActivityTest.twoFingers(MotionEvent.ACTION_MOVE, 150 - spread / 2f, 200, 150 + spread / 2f, 200));
        }
        photo.getImageMatrix().getValues(values);
        assertEquals(fitted[0] * 3, values[0], 0.01f);
    }

    private static void drag(View view, float fromX, float toX) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, 200);
        // A drag from 250 to 50 moves through 230, 210 and so on down to 70, then lifts at 50. The
        // 10 ms between moves gives velocity tracking elapsed time.
        for (float x = fromX - 20; x > toX; x -= 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(view, MotionEvent.ACTION_MOVE, x, 200);
        }
        touch(view, MotionEvent.ACTION_UP, toX, 200);
    }

    @Test
    public void shareSendsThePhotoOnScreenAndBackCloses() throws Exception {
        PhotoViewerActivity activity = start(0);
        // Moving to index 1 before sharing checks that the share uses the current photo, not the
        // starting one.
        activity.findViewById(R.id.imgNext).performClick();
        click(activity, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(paths.get(1))), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // "Back" only needs to finish the activity.
        click(activity, "Back");
        assertTrue(activity.isFinishing());
    }
}
