/*
 * Shows the damage bill for one case. onCreate reads the case number and task flow type from the
 * starting intent, builds the views, and requests the case's damage bill content through a NetWork
 * built with this activity. The response arrives in afterRequest, which forwards it to
 * requestHandler so the views are updated on the thread that created the handler.
 * receivegetCaseDamageBillContent then parses the JSON, splits the repair items into a part list
 * and a repair list, and fills the case header fields. init must run before any response is
 * handled, because the binders write into the views it looks up.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.adapter.CompensateResultPartAdapter;
import com.dradatra.adapter.CompensateResultRepairAdapter;
import com.dradatra.global.G;
import com.dradatra.network.NetWork;
import com.dradatra.network.RequestThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompensateResult extends Activity implements
		RequestThread.IRequestThreadListeners {
	/**
	 * These match the ItemType values in the response, where 1 marks a replaced part;
	 * REPAIR_REPAIR is also used as the handler's message code.
	 */
	private static final int REPAIR_PART = 1;
	private static final int REPAIR_REPAIR = 2;
	private TextView mCarNumTxt;
	private TextView mReportTimeTxt;
	private TextView mCaseNoTxt;
	private TextView mGarageNameTxt;
	private TextView mTotalamountTxt;
	private TextView mtotalamountFlowTypeTxt;
	private ListView mPartList;
	private ListView mRepairList;
	private Context mContext;
	private String mCaseno;
	private String mTaskFlowType;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Created on the thread that constructs the activity, so messages sent from afterRequest are
	 * handled there; only REPAIR_REPAIR messages are acted on.
	 */
	Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case REPAIR_REPAIR:
				receivegetCaseDamageBillContent(msg.obj);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compensateresult);
		mContext = this;
		// Both extras are read with no default value, and init compares mTaskFlowType directly, so
		// the starting intent must supply taskflowtype.
		mCaseno = getIntent().getStringExtra("caseno");
		mTaskFlowType = getIntent().getStringExtra("taskflowtype");
		initTitleBar();
		init();

		NetWork netWork = new NetWork(this);
		netWork.getCaseDamageBillContent(mCaseno);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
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
		titlebarCenterTxt.setText(R.string.compensateresult_titlebar_centerTxt_Text);
	}

	public void init() {
		mPartList = (ListView) this.findViewById(R.id.partList);
		mRepairList = (ListView) this.findViewById(R.id.repairList);
		mTotalamountTxt = (TextView) this.findViewById(R.id.compensateresult_totalamountTxt);
		mCarNumTxt = (TextView) this.findViewById(R.id.compensateresult_CarNum);
		mReportTimeTxt = (TextView) this.findViewById(R.id.compensateresult_ReportTime);
		mCaseNoTxt = (TextView) this.findViewById(R.id.compensateresult_CaseNo);
		mGarageNameTxt = (TextView) this.findViewById(R.id.compensateresult_GarageName);
		mtotalamountFlowTypeTxt = (TextView) this.findViewById(R.id.compensateresult_totalamountFlowTypeTxt);
		// The total-amount label is replaced only for this one flow type string; any other value
		// keeps the layout's default text.
		if (mTaskFlowType.equals("VIP\u67e5\u52d8")) {
			mtotalamountFlowTypeTxt.setText(R.string.compensateresult_totalamountFlowTypeTxt_tsurveyText);
		}
	}

	/**
	 * Fills the header from the first taskinfo object and shows the AuditMount value through a
	 * format string. A missing key stops binding at that point, and the exception is caught with
	 * no action, so later fields keep their previous text.
	 */
	public void taskInfoDataBind(JSONObject taskinfo, String totalamount) {
		try {
			mCarNumTxt.setText(taskinfo.getString("CarNum"));
			mReportTimeTxt.setText(taskinfo.getString("ReportTime"));
			mCaseNoTxt.setText(mCaseno);
			mGarageNameTxt.setText(taskinfo.getString("GarageName"));

			String format = getString(R.string.compensateresult_totalamountTxt_amount);
			String AuditMount = String.format(format,
					taskinfo.getString("AuditMount"));
			mTotalamountTxt.setText(AuditMount);
		} catch (Exception e) {
		}
	}

	public void setListAdapter(JSONArray repairitems) {
		JSONArray partJsonArray = new JSONArray();
		JSONArray repairJsonArray = new JSONArray();
		try {
			// 换件=1 维修=2
			for (int i = 0; i < repairitems.length(); i++) {
				JSONObject json = repairitems.getJSONObject(i);
				if (json.getInt("ItemType") == REPAIR_PART) {
					partJsonArray.put(json);
				} else {
					repairJsonArray.put(json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setPartListAdapter(partJsonArray);
		setRepairListAdapter(repairJsonArray);
	}

	public void setPartListAdapter(JSONArray array) {
		// The header is inflated from the same row layout as the rows, so its columns line up with
		// them. It is added before setAdapter, which older Android versions require for header
		// views.
		View partListHead = LayoutInflater.from(mContext).inflate(R.layout.compensateresultpartadapter, null);
		((TextView) partListHead.findViewById(R.id.text1))
				.setText(R.string.compensateresult_partName);
		((TextView) partListHead.findViewById(R.id.text2))
				.setText(R.string.compensateresult_partPrice);
		((TextView) partListHead.findViewById(R.id.text3))
				.setText(R.string.compensateresult_partCount);
		
		CompensateResultPartAdapter partAdater = new CompensateResultPartAdapter(
				mContext, array);
		mPartList.addHeaderView(partListHead);
		mPartList.setAdapter(partAdater);
		G.setListViewHeightBasedOnChildren(mPartList);

	}

	public void setRepairListAdapter(JSONArray array) {
		View repairListHead = LayoutInflater.from(mContext).inflate(R.layout.compensateresultrepairadapter, null);
		((TextView) repairListHead.findViewById(R.id.text1)).setText(R.string.compensateresult_repairNmae);
		((TextView) repairListHead.findViewById(R.id.text2)).setText(R.string.compensateresult_repairPrice);
		CompensateResultRepairAdapter repairListAdapter = new CompensateResultRepairAdapter(mContext, array);
		mRepairList.addHeaderView(repairListHead);
		mRepairList.setAdapter(repairListAdapter);
		G.setListViewHeightBasedOnChildren(mRepairList);
	}

	@Override
	public void afterRequest(Object obj, int connectId) {
		// Only GETCASEDAMAGEBILLCONTENT is handled; responses with other ids are dropped.
		switch (connectId) {
		case NetWork.GETCASEDAMAGEBILLCONTENT:
			// obtainMessage returns a Message already targeted at requestHandler, so sendToTarget
			// delivers it to the handler's thread.
			Message msgMessage = requestHandler.obtainMessage();
			msgMessage.what = REPAIR_REPAIR;
			msgMessage.obj = obj;
			msgMessage.sendToTarget();
			break;
		default:
			break;
		}
	}

	// 接收到受损记录事件
	public void receivegetCaseDamageBillContent(Object obj) {
		try {
			// The response must be a JSON object whose msg field is a JSON-encoded string holding
			// taskinfo, repairitems and totalamount; when success is false nothing is shown.
			JSONObject json = new JSONObject(obj.toString());
			boolean result = json.getBoolean("success");
			if (result) {
				String msg = json.getString("msg");
				JSONObject msgJson = new JSONObject(msg);
				// Only the first taskinfo entry is used; an empty array throws here and skips all
				// binding.
				JSONObject taskinfo = msgJson.getJSONArray("taskinfo").getJSONObject(0);
				JSONArray repairitems = msgJson.getJSONArray("repairitems");
				String totalamount = msgJson.getString("totalamount");

				// The lists are filled before the header, and any JSON error above aborts both.
				setListAdapter(repairitems);
				taskInfoDataBind(taskinfo, totalamount);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
