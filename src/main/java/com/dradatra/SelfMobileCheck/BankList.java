/*
 * Shows the bank list read from the raw bank JSON resource and returns the user's choice to the
 * activity that started it. onCreate builds the title bar, the list and its adapter. Tapping a row
 * copies that JSON object's name and code into a bundle, sets RESULT_OK and finishes;
 * BankInfo.bankNameResult reads that bundle. The title bar's back button and the hardware back key
 * both leave without a selection.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.adapter.BankListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankList extends Activity {
	private String TAG = getClass().getSimpleName();

	private ListView mListView;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because requesting a window feature after the
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_banklist);
		mContext = this;
		initView();
	}

	public void initView() {
		initTitleBar();
		mListView = (ListView) this.findViewById(R.id.main_banklist_listView);
		mListView.setOnItemClickListener(mListViewOnItemClickListener);
		setListAdapter();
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
		titlebarCenterTxt.setText(R.string.banklist_titlebar_centerTxt_Text);
	}

	public void setListAdapter() {
		// If reading or parsing failed, data is null and is passed to the adapter as it is.
		JSONArray data = getJSONArrayData();
		BankListAdapter adapter = new BankListAdapter(mContext, data, R.layout.main_banklist_list_item);
		mListView.setAdapter(adapter);
	}
	
	AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject json;
			try {
				// Each adapter item is cast to a JSONObject. A missing name or code key throws
				// JSONException, which is only logged, so the activity stays open with no result
				// set.
				json = (JSONObject)parent.getAdapter().getItem(position);
				Bundle bundle = new Bundle();			
				bundle.putString(Bank.BANK_TYPE_NAME, json.getString(Bank.BANK_TYPE_NAME));
				bundle.putString(Bank.BANK_TYPE_CODE, json.getString(Bank.BANK_TYPE_CODE));
				Intent intent = new Intent();
				intent.putExtras(bundle);		
				setResult(Activity.RESULT_OK, intent);
				finish();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Lines are joined with no separator before parsing, so the whole resource must form one JSON
	 * array; on a read or parse failure this returns null.
	 */
	private JSONArray getJSONArrayData() {
		JSONArray json = null;
		InputStream is=  getResources().openRawResource(R.raw.bank);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();  
		String line;
		try {
			while ((line = reader.readLine()) != null) {    //循环从流中读取
			    sb.append(line);      //将读取的字符串累加存放在缓存中
			}
			reader.close();

			json = new JSONArray(sb.toString());
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is marked canceled before the default handling closes the activity, so
			// the caller receives no bank extras.
			setResult(Activity.RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}
}
