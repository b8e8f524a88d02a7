/*
 * Extends the repair adapter: its protected constructor supplies the part layout, the parent's
 * getView fills the name and price, and this class then adds the item count to text3.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaced parts of a claim: name and price as repair items, plus the count.
 */
public class CompensateResultPartAdapter extends CompensateResultRepairAdapter {
	public CompensateResultPartAdapter(Context ctx, JSONArray d) {
		super(ctx, d, R.layout.compensateresultpartadapter);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		// optString gives an empty string when ItemCount is absent, so a missing count blanks the
		// field instead of throwing.
		JSONObject json = (JSONObject) getItem(position);
		((TextView) convertView.findViewById(R.id.text3)).setText(json.optString("ItemCount"));
		return convertView;
	}
}
