/*
 * Shows a list of banks from a JSON array, one row per entry, with the bank's icon in each row.
 * The constructor keeps the array, the context and the row layout id. getView reads the entry's
 * "bank_icon" string, lowercases it and looks it up as a drawable by name in the app's own
 * package.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class BankListAdapter extends BaseAdapter {
	JSONArray mData=null;
	private Context mContext = null;
	private int mResourceID = 0;
	LayoutInflater mInflate = null;

	public BankListAdapter(Context ctx, JSONArray _data, int resId) {
		mContext = ctx;
		mData = _data;
		mResourceID = resId;
		mInflate = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			o = mData.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflate.inflate(mResourceID, null);
		}
		// The cast requires the row layout's root to be a LinearLayout whose first child is the
		// ImageView; any other layout throws ClassCastException here.
		ImageView image = (ImageView) ((LinearLayout) convertView).getChildAt(0);
		try {
			String imageName = mData.getJSONObject(position).getString("bank_icon").toLowerCase();
			String PackageName = mContext.getPackageName();
			
			// The lookup goes by name, so "bank_icon" must match a drawable file name once
			// lowercased.
			final int imageId = mContext.getResources().getIdentifier(imageName, "drawable", PackageName);
			image.setImageResource(imageId);			
		} catch (JSONException e) {
			e.printStackTrace();			
		}
		return convertView;
	}
}
