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
 * Replaced parts of a claim: name, price and count of each item.
 */
public class CompensateResultPartAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflate;
	private JSONArray mData;

	public CompensateResultPartAdapter(Context ctx, JSONArray d) {
		mContext = ctx;
		inflate = LayoutInflater.from(mContext);
		mData = d;
	}

	public int getCount() {
		return mData.length();
	}

	public Object getItem(int position) {
		return mData.optJSONObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.compensateresultpartadapter, null);
		}
		try {
			JSONObject json = mData.getJSONObject(position);
			((TextView) convertView.findViewById(R.id.text1)).setText(json.getString("ItemName"));
			((TextView) convertView.findViewById(R.id.text2)).setText(json.getString("ItemPrice"));
			((TextView) convertView.findViewById(R.id.text3)).setText(json.getString("ItemCount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
