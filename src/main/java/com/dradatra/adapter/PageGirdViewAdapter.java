/*
 * Reuses the parent's getView for inflation and the image, then sets the caption, so the layout
 * must hold both imageView1 and textView1.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Menu grid with a caption: as DefaultGirdViewAdapter, plus the text under "textView1".
 */
public class PageGirdViewAdapter extends DefaultGirdViewAdapter {
	public PageGirdViewAdapter(Context ctx, int layoutid, ArrayList<HashMap<String, Object>> d) {
		super(ctx, layoutid, d);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		TextView text = (TextView) convertView.findViewById(R.id.textView1);
		// toString accepts any value type, but a map without textView1 throws a
		// NullPointerException.
		text.setText(((HashMap<?, ?>) getItem(position)).get("textView1").toString());
		return convertView;
	}
}
