/*
 * Shows every file in one directory as a 100x100 grid cell, followed by an add-picture tile unless
 * the reporter state is 2. loadData builds the list of absolute paths at construction, and
 * reLoadData rebuilds it and returns the new count. getView decodes each photo in two passes. The
 * first pass reads only the image size, and the second decodes with a sample size from
 * G.computeSampleSize for a 70*70 pixel target, so full-size photos are never loaded into memory.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dradatra.SelfMobileCheck.R;
import com.dradatra.global.G;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GirdViewAdapter extends BaseAdapter {
	/**
	 * Marker entry in files; getView draws the add-picture drawable for it instead of decoding it
	 * as a path.
	 */
	public static String ADDPICTURE = "ADDPICTURE";
	private Context mContext;
	private List<String> files;
	private String _path = "";
	private int ReporterState = 0;
	private int currentStep = 0;

	public GirdViewAdapter(Context c, int step, String path, int rState) {
		mContext = c;
		currentStep = step;
		_path = path;
		ReporterState = rState;
		loadData();
	}

	public int getCount() {
		return files.size();
	}

	public Object getItem(int position) {
		return files.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
			imageView.setBackgroundResource(R.drawable.gridview_selector);
			imageView.setPadding(3, 3, 3, 3);
		} else {
			imageView = (ImageView) convertView;
		}
		if (!files.get(position).equals(ADDPICTURE)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(files.get(position), options);
			options.inSampleSize = G.computeSampleSize(options, -1, 70 * 70);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(files.get(position),
					options);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.addpic_selected);
		}

		return imageView;
	}

	private int loadData() {
		String path = _path;
		// listFiles returns null when the path is missing or not a directory, so the list then
		// holds only the marker, or nothing when the state is 2.
		File[] fs = new File(path).listFiles();
		files = new ArrayList<String>();
		if (fs != null) {
			for (File f : fs) {
				files.add(f.getAbsolutePath());
			}
		}
		// The add tile is appended last so it always follows the photos; state 2 leaves it out.
		if (ReporterState != 2) {
			files.add(ADDPICTURE);
		}

		return files.size();
	}

	public int reLoadData() {
		return loadData();
	}
}
