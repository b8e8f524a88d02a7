/*
 * Binds task rows, one HashMap per task, to a list layout with four text fields and an upload
 * progress bar. getView reads "text1" to "text3", "ID" and "FrontOperatorState" from each map. For
 * every bind it also queries TaskStack through getProgressInfo to count the task's total rows and
 * the rows whose IsRequest is '2'. Those counts drive the progress bar and the action label. The
 * list is the caller's own object, so removeItem changes it for the caller as well.
 */
package com.dradatra.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;
import com.dradatra.SelfMobileCheck.SQLite_Manager;
import com.dradatra.global.G;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflate;
	private int layoutID;
	private ArrayList<HashMap<String, Object>> data;

	public TaskAdapter(Context ctx, int layoutid, ArrayList<HashMap<String, Object>> d) {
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

	/**
	 * Removes from the list passed to the constructor; the view only changes once the adapter is
	 * notified.
	 */
	public void removeItem(int position){
		data.remove(position);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder caches the child views on the recycled row so findViewById runs only when a
		// row is first inflated.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflate.inflate(layoutID, null);
			
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.text3 = (TextView) convertView.findViewById(R.id.text3);
			holder.text4 = (TextView) convertView.findViewById(R.id.text4);
			
			holder.progressLayout =  convertView.findViewById(R.id.progressLayout);
			holder.progress =  (ProgressBar) convertView.findViewById(R.id.progress);
			holder.progressTxt =  (TextView) convertView.findViewById(R.id.progressTxt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> map = data.get(position);
		// Each of text1, text2, text3, FrontOperatorState and ID must be present and non-null, or
		// toString throws NullPointerException.
		holder.text1.setText(map.get("text1").toString());
		holder.text2.setText(map.get("text2").toString());
		String text3 = map.get("text3").toString();
		// An empty location is replaced with a message saying no location information was
		// obtained.
		if (G.IsNullOrEmpty(text3)) {
			holder.text3.setText("没有获取到位置信息");
		}else{
			holder.text3.setText(text3);
		}
		
		// Reset on every bind because a recycled row may still show the bar from an earlier task.
		holder.progressLayout.setVisibility(View.GONE);
		String fo = map.get("FrontOperatorState").toString();
		String id = map.get("ID").toString();
		// A null progress map counts as 0 total and 0 uploaded.
		HashMap progressMap = getProgressInfo(id);
		int TotalConnt = progressMap == null ? 0 : Integer.valueOf(progressMap.get("TotalConnt")
				.toString());
		int UploadConnt = progressMap == null ? 0 : Integer.valueOf(progressMap.get("UploadConnt")
				.toString());
		int FrontOperatorState = Integer.valueOf(fo);
		// The bar appears only for state 2 and only when the query returned a cursor.
		if (FrontOperatorState == 2) {
			if (progressMap != null) {
				holder.progressLayout.setVisibility(View.VISIBLE);
				this.modifyProgress(holder, TotalConnt, UploadConnt);
			}
		}

		// State 1 shows "continue". Any state other than 1 or 2 shows "start". For state 2 the
		// label depends on the counts: 5 of 5 uploaded shows "completed" and 3 of 5 shows
		// "upload". A null progress map gives 0 == 0, which also shows "completed".
		switch (FrontOperatorState) {
		case 1: {
			holder.text4.setText("继续");
			holder.text4.setBackgroundResource(R.drawable.tasklist_img_bg1);
		}
			break;
		case 2: {
			if (TotalConnt == UploadConnt) {
				holder.text4.setText("已完成");
				holder.text4.setBackgroundResource(R.drawable.tasklist_img_bg2);
			} else {
				holder.text4.setText("上传");
				holder.text4.setBackgroundResource(R.drawable.tasklist_img_bg3);
			}
		}
			break;
		default: {
			holder.text4.setText("开始");
			holder.text4.setBackgroundResource(R.drawable.tasklist_img_bg0);
		}
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public ProgressBar progress;
		public TextView progressTxt;
		public View progressLayout;
	}

	private void modifyProgress(ViewHolder holder, int progressMax,
			int progress) {
		// With counts 5 and 3 the bar is set to 3 of 5 and the text reads "3/5".
		holder.progress.setMax(progressMax);
		holder.progress.setProgress(progress);
		holder.progressTxt.setText(new StringBuilder(String.valueOf(progress))
				.append("/").append(progressMax).toString());
	}

	/**
	 * Both subqueries are aggregates, so the cursor holds exactly one row and moveToFirst always
	 * lands on it. The counts come back as strings and the caller parses them. The method returns
	 * null only when rawQuery returns null, and the database is closed in either case.
	 */
	private HashMap getProgressInfo(String id) {
		HashMap map = null;
		SQLite_Manager mySQLManager = new SQLite_Manager(mContext);
		String sql = "select (select count(*) from TaskStack where [ID] = ? ) as TotalConnt,"
				+ "(select count(*) from TaskStack where [ID] = ? and IsRequest = '2' ) as UploadConnt";
		Cursor cur = mySQLManager.rawQuery(sql, new String[] { id, id });
		if (cur != null) {
			cur.moveToFirst();
			String TotalConnt = cur.getString(cur.getColumnIndex("TotalConnt"));
			String UploadConnt = cur.getString(cur
					.getColumnIndex("UploadConnt"));
			cur.close();
			map = new HashMap();
			map.put("TotalConnt", TotalConnt);
			map.put("UploadConnt", UploadConnt);
		}
		mySQLManager.Close();
		return map;
	}

}
