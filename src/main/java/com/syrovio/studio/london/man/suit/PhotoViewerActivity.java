/*
 * Full-screen pager over image paths received in the "images" extra, opening at the "index" extra.
 * The top bar and bottom switcher form one control set: mRunnable hides it after a delay, single
 * taps toggle it, and on API 14+ the window's low-profile flag is kept in step with it. Next and
 * previous buttons wrap around the list, and every button press restarts the hide timer. cIndex
 * tracks the selected page so that sharing acts on the image being shown.
 */
package com.syrovio.studio.london.man.suit;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syrovio.studio.london.man.suit.utils.CommonUtils;
import com.syrovio.studio.london.man.suit.views.ExtendedViewPager;
import com.syrovio.studio.london.man.suit.views.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewerActivity extends BaseActivity implements
		GestureDetector.OnDoubleTapListener {

	private ExtendedViewPager pager;
	private MyPagerAdapter adapter;
	private List<String> items = new ArrayList<String>();
	/**
	 * Updated by the page listener, so it always names the page shown; onShare depends on it.
	 */
	private int cIndex = 0;
	private ImageButton imgNext, imgPrev;
	private ViewSwitcher linBottom;
	private RelativeLayout relTop;
	private TextView tvCount;

	private View.OnClickListener clicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgNext) {
				// With 5 items, Next on page 4 gives 5, which wraps to 0; Prev on page 0 gives -1,
				// which wraps to 4.
				int index = pager.getCurrentItem() + 1;
				if (index >= adapter.getCount()) {
					index = 0;
				}
				pager.setCurrentItem(index, true);
			} else if (v.getId() == R.id.imgPrev) {
				int index = pager.getCurrentItem();

				if (--index < 0) {
					index = adapter.getCount() - 1;
				}
				pager.setCurrentItem(index, true);

			}

			// Clearing any pending hide before posting a new one keeps the controls visible for 2
			// s after the last press.
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, 2000);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_viewer);
		items = getIntent().getStringArrayListExtra("images");
		cIndex = getIntent().getIntExtra("index", 0);
		pager = (ExtendedViewPager) findViewById(R.id.pager);
		linBottom = (ViewSwitcher) findViewById(R.id.linFullViewBottom);
		relTop = (RelativeLayout) findViewById(R.id.relFullViewTop);
		imgNext = (ImageButton) findViewById(R.id.imgNext);
		imgPrev = (ImageButton) findViewById(R.id.imgPrev);
		tvCount = (TextView) findViewById(R.id.textCount);
		adapter = new MyPagerAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				cIndex = position;
				tvCount.setText((position + 1) + "/" + adapter.getCount());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The counter is set directly for the starting page, because the listener updates it only
		// on page changes.
		tvCount.setText((cIndex + 1) + "/" + adapter.getCount());
		pager.setCurrentItem(cIndex);
		imgPrev.setOnClickListener(clicked);
		imgNext.setOnClickListener(clicked);
		final View decorView = getWindow().getDecorView();
		// Below API 14 no hide is scheduled here, so the controls stay until a tap or button
		// press.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			hideNavigationBar();
			mHandler.postDelayed(mRunnable, 3000);

			decorView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// If the low-profile flag was cleared, the controls are shown and
							// hidden again after 2 s. If it is set, they are hidden at once and
							// the flag is reapplied.
							if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
								linBottom.setDisplayedChild(0);
								relTop.setVisibility(View.VISIBLE);
								mHandler.removeCallbacks(mRunnable);
								mHandler.postDelayed(mRunnable, 2000);
							} else {
								mHandler.removeCallbacks(mRunnable);
								linBottom.setDisplayedChild(1);
								relTop.setVisibility(View.GONE);
								hideNavigationBar();
							}
						}
					});

		}

	}

	/**
	 * Created during construction on the main thread, so the posted runnable touches views on that
	 * thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Hides only when the top bar is visible, so running it more than once is harmless.
	 */
	Runnable mRunnable = new Runnable() {

		public void run() {
			if (relTop.getVisibility() == View.VISIBLE) {
				linBottom.setDisplayedChild(1);
				relTop.setVisibility(View.GONE);
			}

		}
	};

	public void onBack(View v) {
		finish();
	}

	public void onShare(View v) {
		String path = items.get(cIndex);
		Log.e("path" + cIndex, path);
		CommonUtils.onSharePicture(this, path);
	}

	/**
	 * Each page's key object is its own view, which lets isViewFromObject compare by identity and
	 * destroyItem remove the view directly.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Passing a root with attach defaulting to true makes inflate return that new
			// LinearLayout wrapper, which becomes the page view.
			View view = getLayoutInflater().inflate(R.layout.layout_image,
					new LinearLayout(PhotoViewerActivity.this));
			final ViewSwitcher mvSwitcher = (ViewSwitcher) view
					.findViewById(R.id.viewSwicher);
			TouchImageView img = (TouchImageView) view
					.findViewById(R.id.imgZoomView);
			img.setOnDoubleTapListener(PhotoViewerActivity.this);
			// Child 1 stays displayed until Picasso reports success, and it remains if loading
			// fails.
			mvSwitcher.setDisplayedChild(1);

			Picasso.with(PhotoViewerActivity.this)
					.load(new File(items.get(position))).into(img,new Callback() {
					
					@Override
					public void onSuccess() {
						
						mvSwitcher.setDisplayedChild(0);
					}
					
					@Override
					public void onError() {
					}
				});

			((ViewPager) container).addView(view,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;

		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no adapter state.
			return null;
		}

	}

	/**
	 * Sets only the low-profile flag, which dims the system bars rather than removing them, and
	 * replaces any other visibility flags.
	 */
	private void hideNavigationBar() {
		try {
			final View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		} catch (Exception e) {
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Returning false leaves double taps unhandled by this activity.
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Toggles the controls. Hiding cancels the timer, and showing arms a 3 s auto-hide. Returning
	 * true consumes the tap.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (relTop.getVisibility() == View.VISIBLE) {
			linBottom.setDisplayedChild(1);
			relTop.setVisibility(View.GONE);
			mHandler.removeCallbacks(mRunnable);
		} else {
			mHandler.removeCallbacks(mRunnable);
			linBottom.setDisplayedChild(0);
			relTop.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mRunnable, 3000);
		}
		return true;

	}

}
