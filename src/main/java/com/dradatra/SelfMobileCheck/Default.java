/*
 * Serves as the home screen: a grid of six icon items, each carrying a tagid that the click
 * listener maps to a screen. On creation it sets the request address in G, fills the grid and
 * starts NetService; exit stops NetService and clears G.ISLOGIN. While G.ISLOGIN is false, the
 * survey, claim and progress-search items open Login instead of their target and pass the target
 * class as the "classname" extra. The options menu offers a version log read from a raw JSON
 * resource and the exit action.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dradatra.adapter.DefaultGirdViewAdapter;
import com.dradatra.global.G;
import com.dradatra.location.ServiceActivity;
import com.dradatra.service.NetService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Default extends Activity {
	private Context mContext;
	private GridView mGridView;
	/**
	 * Stored as "tagid" in each grid item map, and the click listener switches on them. Each must
	 * stay distinct and match an item added in setGridViewAdapter.
	 */
	final private int GIRDITEM_REPORT = 1;
	final private int GIRDITEM_SURVERY = 2;
	final private int GIRDITEM_COMPENSATE = 3;
	final private int GIRDITEM_OTHER = 4;
	final private int GIRDITEM_STOREFRONTS = 5;
	final private int GIRDITEM_RESEARCH = 6;
	/**
	 * MENU_EXIT is one above Menu.FIRST so the two menu ids stay distinct.
	 */
	final protected int MENU_VERSIONLOG = Menu.FIRST;
	final protected int MENU_EXIT = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.defaultlayout);
		mContext = this;
		// Must run before any grid click, because the storefront item builds its URL from
		// G.RequestAddress.
		G.setRequestAddress(this);
		mGridView = (GridView) findViewById(R.id.mGridView);
		mGridView.setOnItemClickListener(mGridViewOnItemClickListener);
		setGridViewAdapter();
		// The service started here is stopped only in exit.
		Intent intent = new Intent(this, NetService.class);
		startService(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 按下菜单键时会调用，用来创建菜单选项内容
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_VERSIONLOG, 0, R.string.menu_versionlog);
		// Placed in group 1 with order 1, after the version log item at order 0.
		menu.add(1, MENU_EXIT, 1, R.string.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 选择菜单项后触发的事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_VERSIONLOG:
			showVersionLog();
			break;
		case MENU_EXIT:
			exit();
			break;
		}
		// The base class call also runs for handled items, and its result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	public void setGridViewAdapter() {
		// Items appear in the grid in the order added. Each map gives the adapter its "imageView1"
		// drawable and gives the listener its "tagid".
		ArrayList<HashMap<String, Object>> meumData = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("imageView1", R.drawable.report_selector);
		map1.put("tagid", GIRDITEM_REPORT);
		meumData.add(map1);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("imageView1", R.drawable.survery_selector);
		map2.put("tagid", GIRDITEM_SURVERY);
		meumData.add(map2);
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("imageView1", R.drawable.compensate_selector);
		map3.put("tagid", GIRDITEM_COMPENSATE);
		meumData.add(map3);
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("imageView1", R.drawable.other_selector);
		map4.put("tagid", GIRDITEM_OTHER);
		meumData.add(map4);
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("imageView1", R.drawable.storefronts_selector);
		map5.put("tagid", GIRDITEM_STOREFRONTS);
		meumData.add(map5);
		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("imageView1", R.drawable.research_selector);
		map6.put("tagid", GIRDITEM_RESEARCH);
		meumData.add(map6);
		DefaultGirdViewAdapter gvAdapter = new DefaultGirdViewAdapter(mContext,
				R.layout.default_gridview_adapter, meumData);
		mGridView.setAdapter(gvAdapter);
	}

	/**
	 * 显示版本更新日志
	 */
	public void showVersionLog() {
		String aboutMsg = "";
		InputStream is = getResources().openRawResource(R.raw.updatelog);
		if (is != null) {
			try {
				// Reads the raw file as GBK text and joins its lines with no separator between
				// them.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "GBK"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// Each backslash is doubled before parsing, so backslashes in the file reach the
				// text as literal characters instead of starting JSON escapes.
				JSONObject verInfo = new JSONObject(sb.substring(0).replace(
						"\\", "\\\\"));
				is.close();
				aboutMsg = "";
				JSONArray jsons = verInfo.getJSONArray("versionInfo");
				// The last array entry is shown first as the current version, and the rest follow
				// in reverse order. With three entries, index 2 appears as current, followed by 1
				// and then 0.
				if (jsons.length() > 0) {
					JSONObject info = jsons.getJSONObject(jsons.length() - 1);
					aboutMsg += "当前版本编号:" + info.getString("version") + "\n";
					aboutMsg += "版本日期:" + info.getString("date") + "\n";
					aboutMsg += "更新内容:" + info.getString("content") + "\n";
					aboutMsg += "\n\n";
				}
				for (int i = jsons.length() - 2; i >= 0; i--) {
					JSONObject info = jsons.getJSONObject(i);
					aboutMsg += "版本编号:" + info.getString("version") + "\n";
					aboutMsg += "版本日期:" + info.getString("date") + "\n";
					aboutMsg += "更新内容:" + info.getString("content") + "\n";
					aboutMsg += "\n\n";
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.menu_versionlog_dialogTitle);
		dialog.setMessage(aboutMsg);
		dialog.setPositiveButton("确定", null);
		dialog.show();
	}

	AdapterView.OnItemClickListener mGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DefaultGirdViewAdapter adapter = (DefaultGirdViewAdapter) parent
					.getAdapter();
			HashMap<String, Object> map = (HashMap<String, Object>) adapter
					.getItem(position);
			// Going through toString and Integer.valueOf accepts any stored value whose text is an
			// integer.
			int tagid = Integer.valueOf(map.get("tagid").toString());
			switch (tagid) {
			case GIRDITEM_REPORT:
				Intent REPORTIntent = new Intent(mContext, ReportCase.class);
				startActivity(REPORTIntent);
				break;
			case GIRDITEM_SURVERY:
				Intent SURVERIntent = new Intent();
				SURVERIntent.putExtra("TaskFlowType", "VIP查勘");
				// The target class travels as "classname" whether or not the user is logged in;
				// only the destination activity depends on G.ISLOGIN.
				SURVERIntent.putExtra("classname", Main.class);
				if (G.ISLOGIN) {
					SURVERIntent.setClass(mContext, Main.class);
				} else {
					SURVERIntent.setClass(mContext, Login.class);
				}
				startActivity(SURVERIntent);
				break;
			case GIRDITEM_COMPENSATE:
				Intent COMPENSATEIntent = new Intent();
				COMPENSATEIntent.putExtra("TaskFlowType", "VIP理赔");
				COMPENSATEIntent.putExtra("classname", Main.class);
				if (G.ISLOGIN) {
					COMPENSATEIntent.setClass(mContext, Main.class);
				} else {
					COMPENSATEIntent.setClass(mContext, Login.class);
				}
				startActivity(COMPENSATEIntent);
				break;
			case GIRDITEM_OTHER:
				Intent OTHERIntent = new Intent(mContext,
						ServiceActivity.class);
				startActivity(OTHERIntent);
				break;
			case GIRDITEM_STOREFRONTS:
				// Built at click time from the address set in onCreate.
				String url  = "http://" + G.RequestAddress + "/InsuranceService/Store.aspx";
				Intent STOREFRONTSIntent = new Intent(mContext, StorefrontSearch.class);
				STOREFRONTSIntent.putExtra("url", url);
				STOREFRONTSIntent.putExtra("title", getString(R.string.default_item_storefronts));
				startActivity(STOREFRONTSIntent);
				break;
			case GIRDITEM_RESEARCH:
				Intent RESEARCHIntent = new Intent();
				RESEARCHIntent.putExtra("classname",
						com.dradatra.SelfMobileCheck.ProgressSearch.class);
				if (G.ISLOGIN) {
					RESEARCHIntent.setClass(mContext,
							com.dradatra.SelfMobileCheck.ProgressSearch.class);
				} else {
					RESEARCHIntent.setClass(mContext,
							com.dradatra.SelfMobileCheck.Login.class);
				}
				startActivity(RESEARCHIntent);
				break;
			}
		}
	};

	/**
	 * Stops the service and clears the login flag through exit, then finishes this activity.
	 */
	View.OnClickListener rightBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exit();
			finish();
		}
	};

	/**
	 * 退出系统
	 */
	public void exit() {
		Intent intent = new Intent(this, NetService.class);
		stopService(intent);
		// Clearing the flag makes the next survey, claim or search tap go through Login again.
		G.ISLOGIN = false;
		finish();
	}
}
