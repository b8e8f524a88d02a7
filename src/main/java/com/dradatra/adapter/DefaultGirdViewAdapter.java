/*
 * Grid adapter over a list of maps. Each cell is inflated from the layout id the caller gives,
 * reused when recycled, and shows the drawable whose id is stored in its map; PageGirdViewAdapter
 * builds on this getView.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dradatra.SelfMobileCheck.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Menu grid of the home screen: each map gives the drawable id under "imageView1".
 */
public class DefaultGirdViewAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflate;
	private int layoutID;
	private ArrayList<HashMap<String, Object>> data;

	public DefaultGirdViewAdapter(Context ctx, int layoutid, ArrayList<HashMap<String, Object>> d) {
		mContext = ctx;
		layoutID = layoutid;
		inflate = LayoutInflater.from(mContext);
		data = d;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflate.inflate(layoutID, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
		// The value under imageView1 must be an Integer resource id; another type throws
		// ClassCastException, and a missing one fails on unboxing.
		image.setImageResource((Integer) data.get(position).get("imageView1"));
		return convertView;
	}
}
