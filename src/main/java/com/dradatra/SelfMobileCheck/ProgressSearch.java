/*
 * Lists the cases for the car number stored in user preferences, and lets the user open the payout
 * result of finished cases. onCreate sets up the title bar and the list, then asks
 * NetWork.getCaseLl for the cases. The reply comes back through afterRequest and is handed to
 * requestHandler. receiveGetCaseLl then parses it into rows, which setListAdapter gives to
 * ProgressSearchAdapter. Each row map carries display texts under text1 to text5 plus every raw
 * field of the case as a string, and the item click listener reads these back.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.adapter.ProgressSearchAdapter;
import com.dradatra.global.G;
import com.dradatra.network.NetWork;
import com.dradatra.network.RequestThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名: ProgressSearch.java 
 * 描述: 进度查询界面
 */
public class ProgressSearch extends Activity implements RequestThread.IRequestThreadListeners {
	private Context mContext;
	private ListView mListView;
	/*
	 * 列表的onclick监听器
	 */
	AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
			// setListAdapter stored every raw field as a string, so the state is parsed from text
			// here. Only a value of 1 (TASKSTAGE_FINISH) opens CompensateResult with the case
			// number and flow type; any other value shows the tips dialog.
			HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			//只有已结案的时候才能查看赔付结果, 否则提示信息
			if(Integer.valueOf(map.get("BackOperatorState").toString()) == TASKSTAGE_FINISH){
				//跳转到赔付结果页面
				Intent intent = new Intent(mContext, CompensateResult.class);
				//传参案件号和案件的类型, 跳转到展示结果页面调取网络
				intent.putExtra("caseno", map.get("CaseNo").toString());
				intent.putExtra("taskflowtype",map.get("TaskFlowType").toString());
				startActivity(intent);
			}else{
				TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT, R.string.tipsdialog_progresssearch_adapter_message);
			}
		}
	};
	final private int TASKSTAGE_PROCESS = 0;// 进行中
	final private int TASKSTAGE_FINISH = 1;// 已结案

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.progresssearch);
		initTitleBar();
		init();
		// The case list is requested with the car number saved in preferences, and the reply
		// arrives later through afterRequest.
		String carnum = G.LoadUserPreferences(mContext).getString("CarNum");
		//调用网络查询进度查询列表
		NetWork netWork = new NetWork(this);
		netWork.getCaseLl(carnum);
	}

	protected void onStart() {
		super.onStart();
	}

	public void initTitleBar() {

		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titleBar);
		// 标题栏左按钮
		Button titleBackBtn = (Button) titlebar.findViewById(R.id.leftBtn);
		titleBackBtn.setVisibility(View.VISIBLE);
		titleBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});
		// 标题栏文字
		TextView titleTxt = (TextView) titlebar.findViewById(R.id.txt);
		titleTxt.setText(R.string.progresssearch_titlebar_centerTxt_Text);

	}

	//初始化程序
	public void init() {
		
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(listOnItemClickListener);
		registerForContextMenu(mListView);

		// Placeholder the list shows while its adapter is absent or empty. It is added as an extra
		// full-screen content view so that setEmptyView can switch between it and the list.
		TextView tv = new TextView(this);
		tv.setText(R.string.default_list_emptyview_text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(getResources().getColor(R.color.titlecolor));
		tv.setTextSize(20);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		this.addContentView(tv, params);
		mListView.setEmptyView(tv);
	}

	/**
	 * 给list设置adapter
	 * @param data
	 */
	public void setListAdapter(JSONArray data) {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		JSONObject json;
		try {
			// A case may lack a field or have a non-integer state. The JSONException then ends the
			// loop at that case: rows built so far are kept, and the adapter is still set with
			// them.
			for (int i = 0; i < data.length(); i++) {
				json = data.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("text1", json.getString("CaseNo") );
				map.put("text2", json.getString("CarNum") );
				map.put("text3", json.getString("CaseAddress") );
				map.put("text4", json.getString("ReportTime") );
				// The status text is the stage word plus a flow suffix. State 1 with TaskFlowType
				// "VIP查勘" gives the finished text followed by the survey suffix. State 0 with any
				// other flow type gives the in-progress text followed by the compensate suffix.
				String TaskStageText = getTaskStageText(json.getInt("BackOperatorState"));
				if(json.getString("TaskFlowType").equals("VIP查勘")){
					TaskStageText += getString(R.string.progresssearcha_taskflowtype_survey);
				}else{
					TaskStageText += getString(R.string.progresssearcha_taskflowtype_compensate);
				}
				map.put("text5", TaskStageText );
				//将json另外属性存入map中，适配器根据相关数据
				Iterator<?> it = json.keys();
				while(it.hasNext()){
					String key = it.next().toString();
					map.put(key, json.get(key).toString());
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ProgressSearchAdapter adapter = new ProgressSearchAdapter(mContext,list);

		mListView.setAdapter(adapter);
	}
	//后台办事处状态
	public String getTaskStageText(int stage){
		String stageTextString = null;
		// Any stage other than 1 counts as in progress, including unknown values.
		if(stage == TASKSTAGE_FINISH){
			stageTextString  = getString(R.string.progresssearcha_taskstage_finish);
		}else{
			stageTextString  = getString(R.string.progresssearcha_taskstage_progress);
		}
		
		return stageTextString;
	}
	/*
	 * 网络请求后执行的任务，将结果放入handler中执行
	 */
	public void afterRequest(Object others, int connectId) {
		// Only the case-list reply is forwarded. The message goes to requestHandler, which was
		// created with the activity, so the list is updated on that thread rather than the
		// caller's.
		if(connectId == NetWork.GETCASELL){
			
			Message msgMessage = requestHandler.obtainMessage();
			msgMessage.what = NetWork.GETCASELL;
			msgMessage.obj = others;
			msgMessage.sendToTarget();
		}
	}

	Handler requestHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NetWork.GETCASELL:
				// callBack,适配器
				receiveGetCaseLl(msg.obj);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 该方法接收getCaseLl请求的返回值
	 */
	public void receiveGetCaseLl(Object obj) {

		try {
			// When success is true, the reply's msg field holds the case list as a JSON array
			// string. Otherwise msg is an error text and is shown as it is. Malformed JSON is only
			// logged, which leaves the list on its empty view.
			JSONObject json = new JSONObject(obj.toString());
			if (json.getBoolean("success")) {
				String array = json.getString("msg");
				JSONArray jarray = new JSONArray(array);
				setListAdapter(jarray);
			} else {
				TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT, json.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
