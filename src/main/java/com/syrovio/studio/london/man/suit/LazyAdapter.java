/*
 * Adapter that shows image files, given as path strings, as thumbnails. Picasso resizes and
 * center-crops each one to a size fixed once from the screen width.
 */
package com.syrovio.studio.london.man.suit;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater = null;
	private int targetWidth,targetHeight;
	private List<String> data;

	public LazyAdapter(Activity context, List<String> data) {
		activity = context;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		
		// With a 1080 px wide screen, 1080 / 3.2 = 337.5 truncates to 337, and the height becomes
		// 337 * 1.3 = 438.1, or 438.
		targetWidth=(int) (activity.getResources().getDisplayMetrics().widthPixels/3.2f);
			
		targetHeight=(int) (targetWidth*1.3f);
		
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position rather than the path; callers must index into the list themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows are reused, and only their image is reloaded for the new position.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.item, parent, false);
		}

		ImageView image = (ImageView) vi.findViewById(R.id.image);

		Picasso.with(activity)
		.load(new File(data.get(position)))
		.resize(targetWidth,targetHeight)
		.centerCrop()
		.into(image);

		return vi;
	}

}
