/*
 * Lays one of 23 suit drawables over a live camera preview or a picked photo, then saves the
 * combined screen as a JPEG. Two fields drive everything. mMode records whether the picture came
 * from the camera or the gallery, and mState records whether the user is composing (CAPTURE) or on
 * the save/share panel (SAVE). The buttons check these fields before acting, and viewSwitcherState
 * shows child 0 or 1 to match mState. The camera path runs onResume, onCamera, onCapture,
 * autofocus, the JPEG callback and then onCaptureDone. The gallery path runs the system chooser or
 * a "filePath" extra into onGallery(String). Both paths end in onSave or onShare, which run
 * getSavedPath on MyThread and report back on the UI thread.
 */
package com.syrovio.studio.london.man.suit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.syrovio.studio.london.man.suit.utils.CameraPreview;
import com.syrovio.studio.london.man.suit.utils.CommonUtils;
import com.syrovio.studio.london.man.suit.utils.RealPathUtil;
import com.syrovio.studio.london.man.suit.views.ZoomRoateImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureActivity extends BaseActivity {
    /**
     * Static, so the value is shared across instances. onGallery only ever lowers it, to 1.2 times
     * the screen height.
     */
    public static int size = 2048;
    /**
     * Overlay choices cycled by onLeft and onRight through cIndex. Entry 0 is shown at create.
     */
    private static final int[] images = {R.drawable.psuit1, R.drawable.psuit2, R.drawable.psuit3, R.drawable.psuit4, R.drawable.psuit5, R.drawable.psuit6, R.drawable.psuit7, R.drawable.psuit8, R.drawable.psuit9, R.drawable.psuit10, R.drawable.psuit11, R.drawable.psuit12, R.drawable.psuit13, R.drawable.psuit14, R.drawable.psuit15, R.drawable.psuit16, R.drawable.psuit17, R.drawable.psuit18, R.drawable.psuit19, R.drawable.psuit20, R.drawable.psuit21, R.drawable.psuit22, R.drawable.psuit23};
    /**
     * The camera held while previewing. It is null after releaseCamera, or when openCamera finds
     * no camera of the wanted facing that opens.
     */
    private Camera mCamera;
    private CameraPreview mCameraPreview;
    /**
     * Screen size in pixels, read once in onCreate. onCaptureDone scales the JPEG to height by
     * width, swapped on purpose, before rotating it 90 degrees. Example: a 1080x1920 screen scales
     * the picture to 1920x1080, and the rotation turns it into 1080x1920.
     */
    private int height, width;
    private ImageView mImageOverlay;
    /**
     * The facing that openCamera looks for. onSwap flips it, and onCaptureDone mirrors pictures
     * taken while it is true.
     */
    private boolean isFront = false;
    private FrameLayout mMainPreview;
    private ZoomRoateImageView mImageHolder;
    /**
     * Index into images, kept within 0 to images.length - 1.
     */
    private int cIndex = 0;
    private MODE mMode = MODE.CAMERA;
    private STATE mState = STATE.CAPTURE;
    private ViewSwitcher mViewSwitcherState, mViewSwitcherMode;
    private MyThread mThread;
    /**
     * Camera handed to the picture callback. A finished save restarts its preview if it is still
     * set. releaseCamera, onCaptureDone, onGallery and the request-200 result all clear it.
     */
    private Camera camera;
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
            // success is ignored, so a picture is taken even when focusing failed. Only the JPEG
            // callback is passed; there is no shutter or raw callback.
            if (mCamera != null)
                mCamera.takePicture(null, null, cameraPictureCallbackJpeg);
			// Re-enables the capture button that onCapture disabled once no picture is pending:
			// here without a camera, else when the picture arrives or a camera is opened again.
			else
				findViewById(R.id.button_capture).setEnabled(true);
		}
	};
	Camera.PictureCallback cameraPictureCallbackJpeg = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
            CaptureActivity.this.camera = camera;
			if (camera != null)
				camera.stopPreview();
            // SAVE is set here as well as in onCaptureDone, so the state is SAVE even when data is
            // null and onCaptureDone does nothing.
            mState = STATE.SAVE;
			findViewById(R.id.button_capture).setEnabled(true);
			onCaptureDone(data);
            findViewById(R.id.btnFolder).setEnabled(false);
            mViewSwitcherState.setDisplayedChild(1);
		}
	};
    /**
     * Request code for the image chooser. Requests 200 and 210 are handled separately in
     * onActivityResult.
     */
    public final int GALLERY_PHOTO = 2;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        CommonUtils.checkStorageState(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_suit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        mMainPreview = (FrameLayout) findViewById(R.id.main_preview);
        mViewSwitcherMode = (ViewSwitcher) findViewById(R.id.viewSwitcherMode);
        mViewSwitcherState = (ViewSwitcher) findViewById(R.id.viewSwitcherState);
        mImageOverlay = (ImageView) findViewById(R.id.view);
        mImageOverlay.setImageResource(images[0]);
        mState = STATE.CAPTURE;
        // A filePath extra opens straight into gallery mode on that file. Either way the camera is
        // not opened here; onResume does that through onCamera(null).
        if (getIntent().getExtras() != null && getIntent().hasExtra("filePath"))
            onGallery(getIntent().getStringExtra("filePath"));
        else {
            mMode = MODE.CAMERA;
            mViewSwitcherState.setDisplayedChild(0);
            mViewSwitcherMode.setDisplayedChild(0);
        }
    }

    /**
     * Steps back one level. SAVE in gallery mode returns to composing the same image. SAVE in
     * camera mode reopens the camera. CAPTURE in gallery mode switches to the camera. Only CAPTURE
     * in camera mode leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mState == STATE.SAVE) {
            if (mMode == MODE.GALLERY) {
                if (mImageHolder != null)
                    mImageHolder.setEnabled(true);
                mState = STATE.CAPTURE;
                mViewSwitcherState.setDisplayedChild(0);
            } else {
                mState = STATE.CAPTURE;
                // mState must already be CAPTURE, because onCamera does nothing in any other
                // state.
                onCamera(null);
            }
        } else {
            if (mMode == MODE.GALLERY) {
                mMode = MODE.CAMERA;
                mState = STATE.CAPTURE;
                // mMode is set to CAMERA first, because onCamera with a null view acts only in
                // camera mode.
                onCamera(null);
            } else
                super.onBackPressed();
        }
    }

    public void onBack(View v) {
        onBackPressed();
    }

    public void onFolder(View v) {
        startActivityForResult(new Intent(this, GalleryViewActivity.class), 210);
    }

    public void onRate(View v) {
        rate();
    }

    /**
     * Wraps at the end of the list. With 23 images, index 22 plus one gives 23, and 23 % 23 gives
     * 0.
     */
    public void onRight(View v) {
        cIndex++;
        cIndex %= images.length;
        mImageOverlay.setImageResource(images[cIndex]);
    }

    public void onLeft(View v) {
        cIndex--;
        // Wraps from the start to the end. With 23 images, 0 minus one gives -1, which becomes 22.
        if (cIndex < 0) {
            cIndex = images.length - 1;
        } else
            cIndex %= images.length;
        mImageOverlay.setImageResource(images[cIndex]);
    }

    /**
     * The current camera is released before the other facing is opened. If nothing of the new
     * facing opens, mCamera stays null and the previous preview view is left in the frame.
     */
    public void onSwap(View v) {
        if (mState == STATE.CAPTURE || mMode == MODE.CAMERA) {
            releaseCamera();
            isFront = !isFront;
            mCamera = openCamera();
            if (mCamera != null) {
                if (mCameraPreview != null)
                    mMainPreview.removeView(mCameraPreview);
                mCameraPreview = new CameraPreview(this, mCamera);
                mMainPreview.addView(mCameraPreview);
            }
        }
    }

    public void onCapture(View v) {
        if ((mState == STATE.CAPTURE || mMode == MODE.CAMERA) && mCamera != null) {
            // Disabled until the picture arrives, so a second tap cannot start another autofocus.
            // The callbacks and openCamera enable it again.
            v.setEnabled(false);
            mCamera.autoFocus(autoFocusCB);
        }
    }

    public void onGallery(View v) {
        // The preview is stopped but the camera is kept open. When the chooser returns, onResume
        // calls onCamera(null), which reopens the camera if the mode is still CAMERA.
        if (mState == STATE.CAPTURE || mMode == MODE.CAMERA) {
            if (mCamera != null)
                mCamera.stopPreview();
            callGallery();
        }
    }

    public void onCamera(View v) {
        // A button tap (non-null view) may switch from gallery to camera. A null view, from
        // onResume or back, acts only in camera mode, so a picked image survives a pause. The
        // frame is emptied even when no camera opens.
        if (mState == STATE.CAPTURE && (v != null || mMode == MODE.CAMERA)) {
            releaseCamera();
            mCamera = openCamera();
            mMainPreview.removeAllViews();
            if (mCamera != null) {
                mState = STATE.CAPTURE;
                mMode = MODE.CAMERA;
                findViewById(R.id.btnFolder).setEnabled(true);
                mViewSwitcherState.setDisplayedChild(0);
                mViewSwitcherMode.setDisplayedChild(0);
                mCameraPreview = new CameraPreview(this, mCamera);
                mMainPreview.addView(mCameraPreview);
            }
        }
    }

    public void onDone(View v) {
        // Moves a gallery composition to the save panel. The image holder is disabled while on
        // that panel, and saving or going back enables it again.
        if ((mState == STATE.CAPTURE || mMode == MODE.GALLERY) && mImageHolder != null) {
            mImageHolder.setEnabled(false);
            mState = STATE.SAVE;
            mViewSwitcherState.setDisplayedChild(1);
        }
    }

    public void onRetake(View v) {
        // Opens the chooser again to replace the picked photo.
        if (mState == STATE.CAPTURE || mMode == MODE.GALLERY)
            callGallery();
    }

    public void onSave(View v) {
        // On success the screen returns to composing: a still-held camera restarts its preview,
        // and the holder, folder button and compose panel come back. A null path leaves the save
        // panel up so the user can try again.
        if (mState == STATE.SAVE)
            onSave(new ISaveListener() {
                @Override
                public void onSaveDone(String path) {
                    if (path != null) {
                        Toast.makeText(CaptureActivity.this, "File Saved to " + path, Toast.LENGTH_SHORT).show();
                        if (camera != null)
                            camera.startPreview();
                        camera = null;
                        if (mImageHolder != null)
                            mImageHolder.setEnabled(true);
                        findViewById(R.id.btnFolder).setEnabled(true);
                        mViewSwitcherState.setDisplayedChild(0);
                        mState = STATE.CAPTURE;
                        CommonUtils.shouldShowRateDialog(CaptureActivity.this);
                    }
                }
            });
    }

    private void onSave(final ISaveListener save) {
        // Only one save runs at a time. A tap while the thread is alive is ignored.
        if (mThread == null || !mThread.isAlive()) {
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Saving image, Please wait ...");
            mDialog.setCancelable(false);
            mDialog.setIndeterminate(true);
            // Called from a button handler on the UI thread, so the dialog is shown before the
            // thread starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });
            // The thread keeps the dialog, so it can dismiss it when done and onDestroy can
            // dismiss it early.
            mThread = new MyThread(save, mDialog);
            mThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismisses the progress dialog of a save still running, before the activity is
            // destroyed. Any exception here is ignored.
            if (mThread != null && mThread.isAlive()) {
                if (mThread.dialog != null) {
                    mThread.dialog.dismiss();
                }
                mThread.interrupt();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Runs on MyThread. Snapshots main_frame, the photo together with the suit overlay, and writes
     * it as JPEG at quality 100. Returns null outside the SAVE state, when the folder can't be
     * created or when the file can't be written.
     */
    public String getSavedPath() {
        String savedPath = null;
        if (mState == STATE.SAVE) {
            View frame = findViewById(R.id.main_frame);
            // Destroying the cache before building it forces a fresh snapshot of the current
            // screen instead of an earlier cached one.
            frame.setDrawingCacheEnabled(true);
            frame.destroyDrawingCache();
            frame.buildDrawingCache();
            Bitmap cameraBitmap = frame.getDrawingCache();
            Bitmap suitImage = cameraBitmap.copy(Bitmap.Config.ARGB_8888, true);

            File pictureFile = getOutputMediaFile();
            if (pictureFile != null) try {
                FileOutputStream out = new FileOutputStream(pictureFile);
                try {
                    // A false result from compress becomes an IOException, so the catch below
                    // handles it like a write error and nulls pictureFile.
                    if (!cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                        throw new IOException("Can't write " + pictureFile);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.d("In Saving File", "" + e);
                // A null pictureFile makes the method return null, which the listeners read as a
                // failed save.
                pictureFile = null;
            }
            suitImage.recycle();
            cameraBitmap.recycle();
            frame.setDrawingCacheEnabled(false);
            if (pictureFile != null)
                savedPath = pictureFile.getAbsolutePath();
        }
        return savedPath;
    }

    public void onShare(View v) {
        // Saves first and then shares the saved file. Unlike onSave, it stays on the save panel
        // afterwards.
        if (mState == STATE.SAVE)
            onSave(new ISaveListener() {
                @Override
                public void onSaveDone(String path) {
                    if (path != null) {
                        Toast.makeText(CaptureActivity.this, "File saved and ready to share using", Toast.LENGTH_SHORT).show();
                        CommonUtils.onSharePicture(CaptureActivity.this, path);
                    }
                }
            });
    }

    private void onCaptureDone(byte[] data) {
        if (data != null) {
            // Releases the camera, because the captured still now replaces the live preview in the
            // frame.
            releaseCamera();
            camera = null;
            // Set again here because releaseCamera turns SAVE back into CAPTURE in camera mode.
            mState = STATE.SAVE;
            if (mCameraPreview != null)
                mMainPreview.removeView(mCameraPreview);
            mCameraPreview = null;
            mMainPreview.removeAllViews();
            mImageHolder = new ZoomRoateImageView(this);
            try {
                Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                cameraBitmap = Bitmap.createScaledBitmap(cameraBitmap, height, width, false);
                Matrix matrix = new Matrix();
                if (isFront) {
                    Matrix matrixMirrorY = new Matrix();
                    // Scales x by -1, flipping a front-camera picture left to right. postConcat
                    // followed by postRotate applies the flip before the rotation.
                    matrixMirrorY.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
                    matrix.postConcat(matrixMirrorY);
                }
                matrix.postRotate(90);
                Bitmap resizedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
                mImageHolder.setImageBitmap(resizedBitmap);
            } catch (Exception e) {
                // On a decode failure the holder is never added, so the frame stays empty while
                // the state is SAVE.
                return;
            }
            mMainPreview.addView(mImageHolder);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
        camera = null;
        // In camera mode, a pause on the save panel goes back to composing: state CAPTURE lets
        // onResume's onCamera(null) reopen the preview.
        if (mState == STATE.SAVE && mMode == MODE.CAMERA)
            mState = STATE.CAPTURE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera after every pause, but only in camera mode with state CAPTURE.
        onCamera(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera on every pause. onResume reopens it.
        releaseCamera();              // release the camera immediately on pause event
    }

    public void callGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // A result for request 200 resets the screen to the compose panel with the folder
            // button enabled.
            mState = STATE.CAPTURE;
            camera = null;
            mViewSwitcherState.setDisplayedChild(0);
            findViewById(R.id.btnFolder).setEnabled(true);
        } else if (requestCode == GALLERY_PHOTO) {
            if (resultCode == RESULT_OK) {
                String realPath = RealPathUtil.getPath(this, data);
                // A null path from RealPathUtil is dropped without any message.
                if (realPath != null)
                    onGallery(realPath);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Oops!! Failed to pick Image", Toast.LENGTH_SHORT).show();
            }
        } else
            showAds();
    }

    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment
                .getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_name));
        // The folder is named by folder_name under the external storage root. The timestamp only
        // goes down to the second, so two saves in the same second get the same
        // IMG_yyyyMMdd_HHmmss.jpg name, and the second write replaces the first.
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date());
            return new File(
                    mediaStorageDir.getPath() + File.separator
                            + "IMG_" + timeStamp + ".jpg");
        } else
            Log.d("MyCameraApp", "failed to create directory");
        return null;
    }

    public void onGallery(String filePath) {
        // Drops the camera and any preview, switches the mode switcher to child 1, and puts a new
        // holder into the frame with the file's image.
        releaseCamera();
        camera = null;
        mMode = MODE.GALLERY;
        if (mCameraPreview != null)
            mMainPreview.removeView(mCameraPreview);
        mCameraPreview = null;
        mMainPreview.removeAllViews();
        mViewSwitcherMode.setDisplayedChild(1);
        mImageHolder = new ZoomRoateImageView(this);
        try {
            // The file is first decoded at full size. If it is too large, that bitmap is recycled
            // and Picasso loads the file again at the smaller target size.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // Images up to 20% larger than the screen are shown as decoded. Example: a 1080x1920
            // screen gives w 1296 and h 2304; a 3000x4000 photo has ratio 3000/1296, about 2.315,
            // and is loaded at 1296x1728.
            int w = (int) (width * 1.2f), h = (int) (height * 1.2f);
            if (size > h) size = h;
            // The side that is furthest over its limit sets the ratio, so both fit and the aspect
            // ratio is kept.
            if (bitmap.getWidth() > w || bitmap.getHeight() > h) {
                float ratio = Math.max(bitmap.getWidth() * 1.0f / w, bitmap.getHeight() * 1.0f / h);
                int targetW = (int) (bitmap.getWidth() / ratio), targetH = (int) (bitmap.getHeight() / ratio);
                Log.e("sizes" + bitmap.getWidth() + "," + bitmap.getHeight(), ratio + " /" + targetW + "/" + targetH);
                bitmap.recycle();
                // Picasso scales and crops the image to exactly targetW by targetH and loads it
                // into the holder.
                Picasso.with(this).load(new File(filePath)).centerCrop().resize(targetW, targetH).into(mImageHolder);
            } else
                mImageHolder.setImageBitmap(bitmap);
        } catch (Exception e) {
            // Any failure falls back to Picasso sized to the holder's own layout. This includes a
            // null bitmap from decodeFile, which fails at getWidth.
            Picasso.with(this).load(new File(filePath)).fit().centerCrop().into(mImageHolder);
            e.printStackTrace();
        }
        mMainPreview.addView(mImageHolder);
    }

    /**
     * Checks each camera in index order and opens the first one that matches isFront and does not
     * throw. Returns null if none opens. The swap button is enabled only when there is more than
     * one camera, and the capture button is always enabled again, undoing onCapture.
     */
    private Camera openCamera() {
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; cam == null && camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            // The search stops at the first camera of the wanted facing that opens, so no other
            // stays held.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && isFront) {
                try {
                    cam = Camera.open(camIdx);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !isFront) {
                try {
                    cam = Camera.open(camIdx);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        findViewById(R.id.btnSwap).setEnabled(cameraCount > 1);
        findViewById(R.id.button_capture).setEnabled(true);
        return cam;
    }

    private enum STATE {
        /**
         * CAPTURE means composing; SAVE means the save/share panel is showing.
         */
        CAPTURE, SAVE;
    }

    private enum MODE {
        CAMERA, GALLERY;
    }

    /**
     * Runs getSavedPath off the UI thread. Back on the UI thread it dismisses the dialog and gives
     * the listener the path, or null on failure.
     */
    private class MyThread extends Thread {
        private final ISaveListener saveListener;
        private ProgressDialog dialog;

        MyThread(ISaveListener save, ProgressDialog dialog) {
            this.saveListener = save;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            final String path = getSavedPath();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null)
                        dialog.dismiss();
                    dialog = null;
                    saveListener.onSaveDone(path);
                }
            });

        }

    }

    /**
     * Called on the UI thread with the absolute path of the saved JPEG, or null when saving
     * failed.
     */
    private interface ISaveListener {
        public void onSaveDone(String path);
    }
}
