package com.dradatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Menu grid with a caption: each map gives the drawable id under "imageView1" and the text under
 * "textView1".
 */
public class PageGirdViewAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflate;
	private int layoutID;
	private ArrayList<HashMap<String, Object>> data;

	public PageGirdViewAdapter(Context ctx, int layoutid, ArrayList<HashMap<String, Object>> d) {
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
		HashMap<String, Object> map = data.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
		image.setImageResource((Integer) map.get("imageView1"));
		TextView text = (TextView) convertView.findViewById(R.id.textView1);
		text.setText(map.get("textView1").toString());
		return convertView;
	}
}
