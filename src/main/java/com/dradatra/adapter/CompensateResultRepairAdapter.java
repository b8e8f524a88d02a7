/*
 * Adapter over a JSONArray of objects that fills text1 and text2 of each row from ItemName and
 * ItemPrice. The public constructor fixes the repair layout, while subclasses pick their own
 * through the protected one, so any such layout must still contain text1 and text2.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repair work of a claim: name and price of each item.
 */
public class CompensateResultRepairAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflate;
	private JSONArray mData;
	private int layoutID;

	public CompensateResultRepairAdapter(Context ctx, JSONArray d) {
		this(ctx, d, R.layout.compensateresultrepairadapter);
	}

	protected CompensateResultRepairAdapter(Context ctx, JSONArray d, int layoutid) {
		mContext = ctx;
		inflate = LayoutInflater.from(mContext);
		mData = d;
		layoutID = layoutid;
	}

	public int getCount() {
		return mData.length();
	}

	public Object getItem(int position) {
		// optJSONObject yields null for an index whose entry is not an object, instead of
		// throwing.
		return mData.optJSONObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflate.inflate(layoutID, null);
		}
		try {
			// getJSONObject and getString throw when the entry or a key is missing; the exception
			// is only printed, so that row keeps whatever texts it already had.
			JSONObject json = mData.getJSONObject(position);
			((TextView) convertView.findViewById(R.id.text1)).setText(json.getString("ItemName"));
			((TextView) convertView.findViewById(R.id.text2)).setText(json.getString("ItemPrice"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
