/*
 * Lets the user pick a city from a comma-separated raw resource and returns it under the key
 * "bankarea" for BankInfo.bankAreaResult. The full list is loaded once into mCityList. Typing in
 * the search box is debounced on a Handler: after 500 ms with no further edits, the runnable
 * filters mCityList by substring and swaps the result into the adapter. Tapping a row sets
 * RESULT_OK with the chosen string and finishes.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.adapter.CityListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CityList extends Activity {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	private List<String> mCityList;
	private ListView mCityListView;
	private CityListAdapter clAdapter;
	private EditText mSearchEdit;
	private Handler mHandler = new Handler();
	/**
	 * Set to false at the start of each edit and to true at its end; the runnable filters only
	 * while it is true.
	 */
	private boolean isTextChangeFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.citylist);
		initView();
	}


	public void initTitleBar() {
		RelativeLayout titlebar = (RelativeLayout) this.findViewById(R.id.titleBar);
		Button titleBackBtn = (Button) titlebar.findViewById(R.id.leftBtn);
		titleBackBtn.setVisibility(View.VISIBLE);
		titleBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titlebarCenterTxt = (TextView) titlebar.findViewById(R.id.txt);
		titlebarCenterTxt.setText(R.string.citylist_titlebar_centerTxt_Text);
	}

	public void initView() {
		initTitleBar();
		
		// Loaded once; each filter run starts from this full list, never from the previously
		// filtered one.
		mCityList = getData();
		mSearchEdit = (EditText)findViewById(R.id.citylist_searchEdit);
		mSearchEdit.addTextChangedListener(mSearchEditTextWatcher);
		mCityListView = ((ListView) this.findViewById(R.id.citylist_cityListView));
		clAdapter = new CityListAdapter(mContext, mCityList);
		mCityListView.setAdapter(clAdapter);
		mCityListView.setOnItemClickListener(mCityListViewOnItemClickListener);
	}

	AdapterView.OnItemClickListener mCityListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The item's toString is returned, so the picked text is whatever the adapter holds at
			// that position, which may be a filtered list.
			String bankArea = parent.getAdapter().getItem(position).toString();
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("bankarea",bankArea);
			data.putExtras(bundle);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};

	TextWatcher mSearchEditTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			isTextChangeFinish=false;
			// Cancels any pending filter run, so a burst of keystrokes leads to a single run.
			mHandler.removeCallbacks(updateListRunnable);
		}

		@Override
		public void afterTextChanged(Editable s) {
			isTextChangeFinish = true;
			// Restarts the 500 ms debounce. For example, with three characters typed 200 ms apart,
			// each post is cancelled by the next edit, and the list is filtered once, 500 ms after
			// the third.
			mHandler.postDelayed(updateListRunnable,500);
		}
	};

	Runnable updateListRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (isTextChangeFinish) {
				String key = mSearchEdit.getText().toString().trim();
				// An empty or whitespace-only query restores the full list.
				if (!key.equals("")) {
					List<String> newList = new ArrayList<String>();
					
					for (String str : mCityList) {
						// Plain case-sensitive substring match against the trimmed query.
						if (str.contains(key)) {
							newList.add(str);
						}
					}
					
					clAdapter.updateData(newList);
					
				} else {
					clAdapter.updateData(mCityList);
				}
				Log.d(TAG,"isTextChangeFinish:"+key);
			}
		}
	};

	/**
	 * Joins all lines with no separator and then splits on commas, so a line break inside the file
	 * does not start a new entry. Arrays.asList returns a fixed-size list backed by the split
	 * array. Returns null if reading throws.
	 */
	public List<String> getData() {
		InputStream is = getResources().openRawResource(R.raw.city);
		try {
			if (is != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				while (null != (line = br.readLine())) {
					sb.append(line);
				}
				is.close();
				return Arrays.asList(sb.toString().split(","));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
