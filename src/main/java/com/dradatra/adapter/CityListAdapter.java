/*
 * List adapter that binds one string per row to text1 of an inflated citylist_adapter row, reusing
 * recycled rows.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;

import java.util.List;

/**
 * One city name per row.
 */
public class CityListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflate;
	private List<String> data;

	public CityListAdapter(Context ctx, List<String> d) {
		mContext = ctx;
		inflate = LayoutInflater.from(mContext);
		data = d;
	}

	/** Shows the given list instead of the current one. */
	public void updateData(List<String> d) {
		// The list is replaced by reference, and notifyDataSetChanged makes the attached list view
		// rebuild its rows from it.
		data = d;
		notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different city after updateData.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is rewritten; a new row is inflated without a
		// parent.
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.citylist_adapter, null);
		}
		((TextView) convertView.findViewById(R.id.text1)).setText(data.get(position));
		return convertView;
	}
}
