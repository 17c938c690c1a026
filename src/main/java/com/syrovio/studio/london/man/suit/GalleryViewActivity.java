/*
 * Shows the files of the app's folder on external storage as a grid. A background thread lists the
 * paths, and on the UI thread they are copied into mImagePaths, the list LazyAdapter reads, before
 * the grid is refreshed. A tap opens PhotoViewerActivity at that position with the whole list. A
 * long press offers view, delete or share for the same position.
 */
package com.syrovio.studio.london.man.suit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.syrovio.studio.london.man.suit.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryViewActivity extends BaseActivity{
	private GridView myGrid;
	private LazyAdapter adapter;
	/**
	 * Shared with the adapter. It is only changed on the UI thread, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<String> mImagePaths = new ArrayList<String>();
	private File mDirectory;
	private Thread mThread;
	private ViewSwitcher mSwitcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery);
		mSwitcher = (ViewSwitcher) findViewById(R.id.progressCenter);
		myGrid = (GridView) findViewById(R.id.gridVphoto);
		adapter = new LazyAdapter(this, mImagePaths);
		// The switcher serves as the grid's empty view, so it shows whenever the list is empty.
		myGrid.setEmptyView(mSwitcher);
		myGrid.setLongClickable(true);
		myGrid.setAdapter(adapter);
		myGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				viewImage(position);
			}

		});
		myGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showOption(position);
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}

		});
        loadImages();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including from request 300 in viewImage, ends in showAds.
        showAds();
    }

    public void onNew(View v){
        // CaptureActivity is started only when this screen was opened with extras. Either way the
        // screen closes.
        if(getIntent().getExtras()!=null)
            startActivity(new Intent(this,CaptureActivity.class));
        finish();
    }

    @Override
	protected void onDestroy() {
		try {
			if (mThread != null && mThread.isAlive()) {
				// Interrupts a listing still in progress when the screen is destroyed.
				mThread.interrupt();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void loadImages() {
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Filled here and handed to the adapter's list on the UI thread; it stays empty
				// when loading fails.
				final List<String> paths = new ArrayList<String>();
				try {
                    // The folder is created when missing. listFiles returns null on an I/O error;
                    // the resulting NullPointerException lands in the catch, the list stays empty
                    // and the empty hint shows.
                    mDirectory = new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.folder_name));
					if (!mDirectory.exists())
						mDirectory.mkdirs();
					if (!mDirectory.canRead())
						throw new Exception("Can't read this path");
					if (!mDirectory.isDirectory())
						throw new Exception("Path is a not a directory");

					File[] files = mDirectory.listFiles();
					for (int i = 0; i < files.length; i++) {
						paths.add(files[i].getAbsolutePath());
					}
                    // Reverses the order that listFiles gave.
                    Collections.reverse(paths);
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Moves the empty view to its second child once loading ends, whether or
						// not any files were found.
						mSwitcher.setDisplayedChild(1);
						mImagePaths.clear();
						mImagePaths.addAll(paths);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		mThread.start();
	}

	public void showOption(final int current) {
		// The order of these labels must match the case numbers below.
		String[] popUpContents = { "View", "Delete", "Share" };
		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		builder.setItems(popUpContents, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					viewImage(current);
					break;
				case 1:
					deleteFile(current);
					break;
				case 2:
					sharePhoto(current);
					break;
				}
			}

		});
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				builder.create().show();
			}
		});
	}

	private void viewImage(int id) {
		Intent intent = new Intent(this, PhotoViewerActivity.class);
		intent.putExtra("index", id);
		// The cast holds because mImagePaths is created as an ArrayList.
		intent.putStringArrayListExtra("images", (ArrayList<String>) mImagePaths);
		startActivityForResult(intent, 300);
	}

	public void deleteFile(final int id) {
		if (adapter != null) {
			// The entry is removed from the list only when the file was actually deleted, so the
			// grid and the folder stay in step.
			if (new File(mImagePaths.get(id)).delete()) {
				mImagePaths.remove(id);
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void sharePhoto(final int id) {
		try {
			// Any error while sharing is swallowed without a message.
			CommonUtils.onSharePicture(this, mImagePaths.get(id));
		} catch (Exception e) {
		}
	}

}
