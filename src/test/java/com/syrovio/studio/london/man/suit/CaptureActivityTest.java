/*
 * Drives CaptureActivity under Robolectric with native graphics, shadow cameras and shadowed
 * external storage. Synthetic pictures that are red on the left and blue on the right show how a
 * shot was turned or mirrored. Helpers start the activity and drain the main looper. await handles
 * work finished elsewhere by sleeping and idling the looper in turns. capture fires the shutter
 * and autofocus, then hands the activity's JPEG callback a fixed picture and reads back the bitmap
 * shown in the preview frame. Tests cover suits, camera swap, capture, picked photos, saving,
 * sharing, the rating prompt, back navigation and the top buttons.
 */
package com.syrovio.studio.london.man.suit;

import static com.syrovio.studio.london.man.suit.HomeActivityTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.syrovio.studio.london.man.suit.utils.CameraPreview;
import com.syrovio.studio.london.man.suit.views.ZoomRoateImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
    private static final int RED = Color.RED, BLUE = Color.BLUE;

    @Before
    public void setUp() {
        // Every test starts with one back camera and mounted storage. Single tests add a front
        // camera or change the storage state or directory before starting the activity.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static CaptureActivity start(Intent intent) {
        // setup runs the activity through create, start, resume and visible. idle then runs
        // whatever those steps posted to the main looper.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and waits for threads until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // This allows at most 200 rounds of a 25 ms sleep plus 100 ms of looper time, about 5 s of
        // real time. After that the assert fails if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Camera camera(CaptureActivity activity) {
        // This reads the private field mCamera by name, so renaming that field breaks these
        // helpers.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    private static FrameLayout preview(CaptureActivity activity) {
        return activity.findViewById(R.id.main_preview);
    }

    private static int shown(Activity activity, int switcher) {
        return ((ViewSwitcher) activity.findViewById(switcher)).getDisplayedChild();
    }

    /** A picture, red on its left half and blue on its right. */
    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        // Columns from width/2 on are blue. For an odd width such as 5, the blue half gets 3
        // columns and the red half 2.
        for (int x = width / 2; x < width; x++)
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, BLUE);
        return bitmap;
    }

    static File save(Bitmap bitmap, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Takes a shot through the capture button; the device hands the callback this JPEG. */
    private static Bitmap capture(CaptureActivity activity) {
        Camera camera = camera(activity);
        activity.findViewById(R.id.button_capture).performClick();
        // This completes the autofocus the shutter click started, reporting success.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The frame is 40x30 and landscape, with red on the left and blue on the right. The
        // orientation assertions depend on those halves.
        picture(40, 30).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        activity.cameraPictureCallbackJpeg.onPictureTaken(jpeg.toByteArray(), camera);
        // Advancing the looper 100 ms lets any work the callback posted to the main thread run
        // before the shown bitmap is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView holder = (ImageView) preview(activity).getChildAt(0);
        return ((BitmapDrawable) holder.getDrawable()).getBitmap();
    }

    private static int overlay(CaptureActivity activity) {
        // getCreatedFromResId tells which drawable resource the suit overlay was loaded from.
        return shadowOf(((ImageView) activity.findViewById(R.id.view)).getDrawable()).getCreatedFromResId();
    }

    private static boolean near(int expected, int actual) {
        // Each channel may differ by less than 40 of 255, because JPEG compression and scaling
        // blur the colours.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40;
    }

    @Test
    public void previewShowsUnderTheSuitAndArrowsWrapThroughTheSuits() {
        CaptureActivity activity = start(null);
        CameraPreview cameraPreview = (CameraPreview) preview(activity).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraPreview).getFakeSurfaceHolder();
        // Firing surfaceCreated on every registered callback makes CameraPreview set the portrait
        // orientation and start previewing.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals(90, shadowOf(camera(activity)).getDisplayOrientation());
        // With only the back camera registered, swapping is disabled.
        assertFalse(activity.findViewById(R.id.btnSwap).isEnabled());

        assertEquals(R.drawable.psuit1, overlay(activity));
        // Left from the first suit wraps round to psuit23, and right from there comes back to
        // psuit1.
        activity.onLeft(null);
        assertEquals(R.drawable.psuit23, overlay(activity));
        activity.onRight(null);
        assertEquals(R.drawable.psuit1, overlay(activity));
        activity.onRight(null);
        assertEquals(R.drawable.psuit2, overlay(activity));
    }

    @Test
    public void swapOpensTheOtherCameraOnlyWhenThereAreTwo() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CaptureActivity activity = start(null);
        // The back camera, id 0, opens first. The swap click opens id 1 and leaves a single new
        // CameraPreview in the frame.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.findViewById(R.id.btnSwap).performClick());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, preview(activity).getChildCount());
        assertTrue(preview(activity).getChildAt(0) instanceof CameraPreview);
    }

    @Test
    public void captureShowsTheShotTurnedToTheScreenAndMirroredForTheFrontCamera() {
        CaptureActivity activity = start(null);
        Bitmap shot = capture(activity);
        // The 40x30 landscape frame comes back as 320x470 portrait, with red at the top and blue
        // at the bottom. So the shot was turned a quarter clockwise and scaled to the screen.
        assertEquals(320, shot.getWidth());
        assertEquals(470, shot.getHeight());
        assertTrue(near(RED, shot.getPixel(160, 20)));
        assertTrue(near(BLUE, shot.getPixel(160, 450)));
        // Child 1 of the state switcher is the save step. There the folder button is off and
        // capture is on again.
        assertEquals(1, shown(activity, R.id.viewSwitcherState));
        assertFalse(activity.findViewById(R.id.btnFolder).isEnabled());
        assertTrue(activity.findViewById(R.id.button_capture).isEnabled());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        activity = start(null);
        activity.onSwap(null);
        Bitmap front = capture(activity);
        // For the front camera the halves swap, with blue at the top, because the shot is also
        // mirrored before it is turned.
        assertTrue(near(BLUE, front.getPixel(160, 20)));
        assertTrue(near(RED, front.getPixel(160, 450)));
    }

    /** A camera whose picture is still on its way after focusing. */
    @Implements(Camera.class)
    public static class SlowCamera extends ShadowCamera {
        /**
         * takePicture does nothing here, so no picture callback ever comes and the shot stays
         * pending.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        }
    }

    @Test
    @Config(shadows = SlowCamera.class)
    public void captureStaysDisabledWhileThePictureIsPending() {
        CaptureActivity activity = start(null);
        View button = activity.findViewById(R.id.button_capture);
        Camera camera = camera(activity);
        button.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // While the picture is pending the button stays off. A pause and resume turn it on again.
        assertFalse(button.isEnabled());
        activity.onPause();
        activity.onResume();
        assertTrue(button.isEnabled());
    }

    @Test
    public void pickedPhotoIsScaledDownOnlyWhenLargeAndMovesByTouchUntilDone() throws Exception {
        File small = save(picture(100, 100), "small.png");
        CaptureActivity activity = start(new Intent().putExtra("filePath", small.getPath()));
        assertEquals(1, shown(activity, R.id.viewSwitcherMode));
        // A 100 px wide picture is shown at its own width, not scaled.
        assertEquals(100, ((BitmapDrawable) ((ImageView) preview(activity).getChildAt(0)).getDrawable()).getBitmap().getWidth());

        ImageView holder = retake(activity, save(picture(800, 1200), "large.png"));
        Bitmap shown = ((BitmapDrawable) holder.getDrawable()).getBitmap();
        // 1.2 x the 470 px screen is 564 px high; the width keeps the ratio
        assertEquals(564, shown.getHeight());
        // The width follows from the ratio: 800/1200 of 564 is 376.
        assertEquals(376, shown.getWidth());

        touch(holder, MotionEvent.ACTION_DOWN, 10, 10);
        // A drag by (50, 30) shows up as the matrix translation, where values[2] is x and
        // values[5] is y.
        touch(holder, MotionEvent.ACTION_MOVE, 60, 40);
        touch(holder, MotionEvent.ACTION_UP, 60, 40);
        float[] values = new float[9];
        holder.getImageMatrix().getValues(values);
        assertEquals(50f, values[2], 0.01f);
        assertEquals(30f, values[5], 0.01f);

        // After Done the photo no longer follows touches: a further drag leaves the x translation
        // at 50.
        click(activity, "Done");
        assertEquals(1, shown(activity, R.id.viewSwitcherState));
        touch(holder, MotionEvent.ACTION_DOWN, 10, 10);
        touch(holder, MotionEvent.ACTION_MOVE, 100, 100);
        holder.getImageMatrix().getValues(values);
        assertEquals(50f, values[2], 0.01f);

        // Back leaves the save step, and the Camera button returns the mode switcher to the live
        // preview.
        activity.onBackPressed();
        click(activity, "Camera");
        assertEquals(0, shown(activity, R.id.viewSwitcherMode));
        assertTrue(preview(activity).getChildAt(0) instanceof CameraPreview);

        Bitmap wide = ((BitmapDrawable) retake(activity, save(picture(1200, 300), "panorama.png")).getDrawable()).getBitmap();
        // 1200 px is 3.125 x the 384 px width limit, so the 300 px height goes down to 96
        assertEquals(384, wide.getWidth());
        assertEquals(96, wide.getHeight());
    }

    /** Picks the file through the retake button and waits for the photo shown under the suit. */
    private static ImageView retake(CaptureActivity activity, File file) throws InterruptedException {
        activity.onRetake(null);
        // onRetake starts a chooser, and its result is answered with a file: URI to the saved
        // picture.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final ImageView holder = (ImageView) preview(activity).getChildAt(0);
        await(() -> holder.getDrawable() != null);
        return holder;
    }

    @Test
    public void twoFingersZoomAndRotateThePickedPhoto() throws Exception {
        File small = save(picture(100, 100), "small.png");
        CaptureActivity activity = start(new Intent().putExtra("filePath", small.getPath()));
        ZoomRoateImageView holder = (ZoomRoateImageView) preview(activity).getChildAt(0);
        touch(holder, MotionEvent.ACTION_DOWN, 100, 100);
        // The second pointer goes down at index 1, 100 px to the right, so the gesture starts with
        // distance 100 and angle 0.
        holder.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // Finger 1 moves to 200 px straight below finger 0, giving twice the distance and a 90
        // degree turn.
        holder.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        float[] values = new float[9];
        holder.getImageMatrix().getValues(values);
        // twice the distance, turned a quarter to the right: scale x goes to 0, skew y to 2
        assertEquals(0f, values[0], 0.01f);
        assertEquals(2f, values[3], 0.01f);
    }

    private static void touch(View view, int action, float x, float y) {
        // This is a single-pointer event with down time and event time 0; only its action and
        // position matter to the views tested.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        long now = android.os.SystemClock.uptimeMillis();
        // The two pointers have ids 0 and 1. The trailing arguments give no meta or button state,
        // unit precision, and zero device, edge flags, source and flags.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static String saveThrough(CaptureActivity activity, String button) throws Exception {
        // Toasts are reset first, so the await sees only the toast from this save.
        ShadowToast.reset();
        click(activity, button);
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void saveWritesPhotoAndSuitTogetherAndReturnsToCapture() throws Exception {
        CaptureActivity activity = start(null);
        capture(activity);
        String toast = saveThrough(activity, "Save");
        // Saved images land in LondonManSuit under external storage, named IMG_ followed by an
        // 8-digit and a 6-digit group.
        File folder = new File(Environment.getExternalStorageDirectory(), "LondonManSuit");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("File Saved to " + saved[0].getAbsolutePath(), toast);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue(near(RED, image.getPixel(160, 20)));
        // Lower in the image the pixel is no longer pure red, which shows the suit was drawn over
        // the shot.
        assertTrue(near(Color.rgb(153, 45, 45), image.getPixel(160, 400)));
        assertEquals(0, shown(activity, R.id.viewSwitcherState));
        assertTrue(activity.findViewById(R.id.btnFolder).isEnabled());
    }

    @Test
    public void saveWithoutAFolderClosesTheDialogAndSavesNothing() throws Exception {
        File blocked = new File(Environment.getExternalStorageDirectory(), "blocked");
        // A plain file stands where the storage directory's parent should be, so the save folder
        // cannot be created there.
        assertTrue(blocked.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(new File(blocked, "storage").toPath());
        CaptureActivity activity = start(null);
        capture(activity);
        ShadowToast.reset();
        click(activity, "Save");
        // The progress dialog closes with no toast, and the save step stays shown.
        await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, shown(activity, R.id.viewSwitcherState));
    }

    @Test
    public void shareSavesThenSendsTheImage() throws Exception {
        CaptureActivity activity = start(null);
        capture(activity);
        saveThrough(activity, "Share");
        // The started intent is the chooser, and the ACTION_SEND it wraps sits in its
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(image.getPath()).isFile());
        assertEquals("LondonManSuit", new File(image.getPath()).getParentFile().getName());
    }

    @Test
    public void rateIsAskedAfterASaveOnceLaunchedOftenUntilRated() throws Exception {
        CaptureActivity activity = start(null);
        capture(activity);
        saveThrough(activity, "Save");
        // Below the launch threshold, the latest dialog is still the save progress dialog, not the
        // rating prompt.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // A count of 3 meets the rating threshold. onResume turns capture back on for the next
        // shot.
        activity.getSharedPreferences("pref", 0).edit().putInt("launch_count", 3).commit();
        activity.onResume();
        capture(activity);
        saveThrough(activity, "Save");
        // Rate now sets rate_done and opens this package's store page, so the third save shows
        // only the progress dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.syrovio.studio.london.man.suit", shadowOf(activity).getNextStartedActivity().getDataString());

        ShadowAlertDialog.reset();
        activity.onResume();
        capture(activity);
        saveThrough(activity, "Save");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void backStepsOutOfSaveThenGalleryModeThenCloses() throws Exception {
        CaptureActivity activity = start(null);
        capture(activity);
        activity.onBackPressed();
        assertEquals(0, shown(activity, R.id.viewSwitcherState));
        assertTrue(preview(activity).getChildAt(0) instanceof CameraPreview);

        // In gallery mode, back first leaves the save step, then leaves gallery mode, and only the
        // next back finishes the activity.
        activity.onGallery((View) null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(save(picture(100, 100), "small.png"))));
        click(activity, "Done");
        activity.onBackPressed();
        assertEquals(0, shown(activity, R.id.viewSwitcherState));
        assertEquals(1, shown(activity, R.id.viewSwitcherMode));
        activity.onBackPressed();
        assertEquals(0, shown(activity, R.id.viewSwitcherMode));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topButtonsWarnRateAndOpenTheGrid() {
        // With storage removed, starting the activity shows the storage warning toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CaptureActivity activity = start(null);
        assertEquals("External storage is not available: photos can't be saved", ShadowToast.getTextOfLatestToast());
        click(activity, "Rate");
        assertEquals("market://details?id=com.syrovio.studio.london.man.suit", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "Photos");
        assertEquals(GalleryViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
