/*
 * Home screen that starts the ad SDK and its splash, then waits until the bottom image view is
 * laid out before reading the GL maximum texture size into CaptureActivity.size and showing the
 * privacy dialog. The dialog appears on each launch until the user agrees, which stores
 * "agree_checked" in the "pref" preferences; choosing Exit finishes the activity. Button handlers
 * open camera capture, the system image picker, the folder gallery or sharing. A picked image is
 * turned into a file path and passed to CaptureActivity, and returning from any other launched
 * screen calls showAds.
 */
package com.syrovio.studio.london.man.suit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.studio.london.man.suit.utils.AppFactory;
import com.syrovio.studio.london.man.suit.utils.CommonUtils;
import com.syrovio.studio.london.man.suit.utils.RealPathUtil;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class HomeActivity extends BaseActivity {

	public static String APP_ID = "YOUR_STARTAPP_APP_ID";

	/**
	 * Only this request code gets its own result handling; the codes 10, 12 and 13 used below fall
	 * through to showAds in onActivityResult.
	 */
	public final int GALLERY_PHOTO = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		 SplashConfig conf = SplashConfig.getDefaultSplashConfig();
		 conf.setTheme(SplashConfig.Theme.GLOOMY);
		 StartAppSDK.init(this, APP_ID, false);
		super.onCreate(savedInstanceState);
		StartAppAd.showSplash(this, savedInstanceState, conf);
		setContentView(R.layout.activity_home);

	// Posting to the view delays the texture query until the view has been attached and runs it on
	// the UI thread.
	findViewById(R.id.bottomImage).post(new Runnable() {
	
			@Override
			public void run() {
	
				// largest texture size the GL driver supports, used to limit bitmap sizes
				int[] maxSize = new int[1];
				GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
				// When the query yields nothing above zero, for example 0, the size falls back to
				// 1024.
				CaptureActivity.size = maxSize[0] > 0 ? maxSize[0] : 1024;
				showAlert();
	}
	});

	}

	/**
	 * Builds the dialog from the raw policy resource, read line by line and rendered as HTML with
	 * clickable links inside a scroll view. If reading fails, the dialog still opens with only its
	 * title and buttons.
	 */
	private void showAlert() {
		
		
		
		if (!getSharedPreferences("pref", MODE_PRIVATE).getBoolean("agree_checked", false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Privacy Policy");
			try{
				InputStream	 is = getResources().openRawResource(
						R.raw.policy);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder responseBuilder = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				responseBuilder.append(line).append("\n");
			}
			reader.close();

			ScrollView sView=new ScrollView(this);
			TextView tv=new TextView(this);
			tv.setPadding(32, 10, 32, 10);
			tv.setMovementMethod(LinkMovementMethod
					.getInstance());
			tv.setText(Html
					.fromHtml(responseBuilder.toString()));
			
			
			sView.addView(tv);
			
			builder.setView(sView);
			
			}catch (Exception e) {
			}
			
			builder.setPositiveButton("I Agree",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							// commit writes synchronously, so the flag is stored before the dialog
							// closes and the dialog is skipped on later launches.
							getSharedPreferences("pref", MODE_PRIVATE)
									.edit()
									.putBoolean(
											"agree_checked",
											true)
									.commit();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("Exit",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							HomeActivity.this.finish();
						}
					});
			// showAlert is already called on the UI thread, so this runs right away.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					builder.create().show();
				}
			});

		}

		
	}

	@Override
	protected void onDestroy() {
		AppFactory.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		CommonUtils.launchedApp(this);
	}

	public void onFbClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The app URI is used only if some installed activity resolves it; otherwise the web
		// address replaces it.
		intent.setData(Uri.parse("fb://page/100000000000000"));
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		boolean isIntentSafe = activities.size() > 0;
		if (!isIntentSafe) {
			intent.setData(Uri.parse("https://www.facebook.com/ExamplePage"));
		}
		startActivity(intent);
	}

	public void onCameraClick(View view) {
		startActivityForResult(new Intent(this, CaptureActivity.class), 10);
	}

	public void onGalleryClick(View view) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				GALLERY_PHOTO);
	}

	public void onFolderClick(View view) {
		Intent in = new Intent(this, GalleryViewActivity.class);
		in.putExtra("direct", true);
		startActivityForResult(in, 12);
	}

	public void onOurAppClick(View view) {
		showOurApps();
	}

	public void onShareAppClick(View view) {
		shareApps();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GALLERY_PHOTO) {
			if (resultCode == RESULT_OK) {
				// The picker returns a content URI, which RealPathUtil converts to a file path;
				// onGallery ignores a null result.
				String realPath = RealPathUtil.getPath(this, data);
				onGallery(realPath);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Canceled",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						"Oops!! Failed to pick Image", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			showAds();
		}
	}

	/**
	 * CaptureActivity is opened with "filePath" only when a path was resolved; otherwise nothing
	 * happens.
	 */
	private void onGallery(String filePath) {
		if (filePath != null) {
			Intent in = new Intent(this, CaptureActivity.class);
			in.putExtra("filePath", filePath);
			startActivityForResult(in, 13);
		}
	}
}
