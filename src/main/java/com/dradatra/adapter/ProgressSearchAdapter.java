/*
 * Adapter for progress rows. Each row is a progresssearchadapter layout with five text views, and
 * each view shows a fixed label string followed by the matching map value.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Case progress rows: text1..text5 of each map, each after its label.
 */
public class ProgressSearchAdapter extends BaseAdapter {
	/**
	 * The two arrays are parallel: index i pairs view text(i+1), label (i+1) and map key
	 * "text"+(i+1), so their order and length must match.
	 */
	private static final int[] TEXT_IDS = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 };
	private static final int[] LABEL_IDS = { R.string.progresssearchadapter_text1,
			R.string.progresssearchadapter_text2, R.string.progresssearchadapter_text3,
			R.string.progresssearchadapter_text4, R.string.progresssearchadapter_text5 };

	private Context mContext;
	private LayoutInflater inflate;
	private ArrayList<HashMap<String, Object>> data;

	public ProgressSearchAdapter(Context ctx, ArrayList<HashMap<String, Object>> d) {
		mContext = ctx;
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
			convertView = inflate.inflate(R.layout.progresssearchadapter, null);
		}
		HashMap<String, Object> map = data.get(position);
		for (int i = 0; i < TEXT_IDS.length; i++) {
			TextView text = (TextView) convertView.findViewById(TEXT_IDS[i]);
			// String concatenation turns a missing key into the word null after the label; e.g. i
			// = 2 reads key text3 into R.id.text3.
			text.setText(mContext.getString(LABEL_IDS[i]) + map.get("text" + (i + 1)));
		}
		return convertView;
	}
}
