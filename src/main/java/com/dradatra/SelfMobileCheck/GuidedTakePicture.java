/*
 * Shows a task's photo steps as swipeable pages in a ScrollLayout, one page per step reached so
 * far, with the last step being an upload page. Photo pages hold a grid of pictures; tapping the
 * add item starts the camera, and tapping a picture opens the gallery. Results from those screens
 * refresh the current grid and may append the next step's page. The upload page either starts the
 * upload at once, or in the "VIP理赔" flow first sends the bank details and uploads only after the
 * server reports success. CURRENT_STEP, mStepCount and taskMap are shared by all of these paths.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.adapter.GirdViewAdapter;
import com.dradatra.androidcamera.PreviewImage;
import com.dradatra.global.G;
import com.dradatra.network.NetWork;
import com.dradatra.network.RequestThread;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：引导拍照
 */
public class GuidedTakePicture extends Activity implements ScrollLayout.OnViewChangeListener, RequestThread.IRequestThreadListeners{
	
	private final String TAG = getClass().getSimpleName();
	// 标题栏
	private Button backBtn;
	private TextView titleTxt;
	private ScrollLayout mScrollLayout;
	private Button nextStepBtn,backStepBtn;
	private TextView stepUploadtipsTxt;
	/**
	 * Number of pages added to mScrollLayout, refreshed from its child count after each addView;
	 * checkCurrentStep starts appending from this index.
	 */
	private int mStepCount;
	private Context mContext;
	/**
	 * Task row passed in the intent extra "map"; notifyGridView replaces it with a fresh copy from
	 * TaskManager.
	 */
	private HashMap<String, Object> taskMap;
	/** 请求码 **/
	private final int RESULT_START_CAPTURE = 101;
	private final int RESULT_START_PHOTO = 102;
	/**
	 * Index of the page being shown; changed only in onCreate and OnViewChange, so the step
	 * buttons never set it themselves.
	 */
	private int CURRENT_STEP = 0;
	/**
	 * Step descriptors from TaskManager.getStepData; the entry at size()-1 is the upload step and
	 * has no photo page.
	 */
	private List<HashMap<String, Object>> STEPDATA;
	/**
	 * Created only when the upload page of the "VIP理赔" flow is built, so it is null in other flows
	 * and before that page exists.
	 */
	private BankInfo mBankInfo;
	

	
	/** 上传到账信息页面事件 */
	View.OnTouchListener stepuploadCompensateOnTouchListener = new View.OnTouchListener(){
		
		final int isMoveAction_none = -1; 		// 没有滑动事件
		final int isMoveAction_X = 1;   		// 左右滑动事件
		final int isMoveAction_Y = 2;			// 上下滑动事件

		int isMoveAction = isMoveAction_none;	// 默认
		float downX = 0;
		float downY = 0;
		
		final int moveActionPXBig = 10;
		final int moveActionPXSmall = -10;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes touches on the bank form page to the layout so a drag started there can still
			// change pages; returning false lets the view handle the event as well.
			mScrollLayout.onTouchEvent(event);
			return false;
		}
	};
	
	/** 上传事件 **/
	View.OnClickListener stepUploadBtnOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int dialogMessage = R.string.stepSurveyUploadContentMsg;
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			// In the "VIP理赔" flow an invalid account returns before any dialog is shown, and
			// confirming sends the bank details first; other flows upload as soon as the user
			// confirms.
			if(taskMap.get("TaskFlowType").toString().equals("VIP理赔")){
				// 检查银行账号是否符合格式要求
				if(!mBankInfo.verifyBankAccount())
					return;
				dialog.setPositiveButton(R.string.tipsdialog_positive, compensateDialogOnClickListener);
				dialogMessage = R.string.stepCompensateUploadContentMsg;
			}else{
				dialog.setPositiveButton(R.string.tipsdialog_positive, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which){
	                	uploadTask();
	                }
	            });
			}
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.tipsdialog_title);
			dialog.setMessage(dialogMessage);
			dialog.setCancelable(false);
			// A null listener means the negative button only closes the dialog.
			dialog.setNegativeButton(R.string.tipsdialog_Negative, null);
			dialog.show();
		} 
	};
	
	/**
	 * 赔付理赔提醒对话框的事件
	 * 
	 */
	DialogInterface.OnClickListener compensateDialogOnClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String taskid = taskMap.get("TaskID").toString();
			// Spaces are stripped from the card number, e.g. "1234 5678" becomes "12345678".
			String cardnum = mBankInfo.mCardNum.getText().toString().trim().replace(" ", "");
			String bankarea = mBankInfo.mBankArea.getText().toString();
			String bankname = mBankInfo.mBankName.getText().toString();
			String accountname = mBankInfo.mAccountName.getText().toString();
			
			NetWork mNetWork = new NetWork(GuidedTakePicture.this);
			mNetWork.setProgressCancelable(false);
			mNetWork.setProgressText(R.string.network_setbankaccountinfo_loading);
			// The server's reply arrives through afterRequest with the connect id
			// NetWork.SETBANKACCOUNTINFO, and uploadTask runs only if it reports success.
			mNetWork.setBankAccountInfo(taskid, cardnum, bankarea, bankname, accountname);
		}
	};
	
	/** 标题栏回退事件 **/
	View.OnClickListener backBtnOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/** 上一步点击事件 **/
	View.OnClickListener backStepBtnOnClickListener = new View.OnClickListener(){
		public void onClick(View v){
			// Does nothing on the first page.
			if(CURRENT_STEP > 0){
				mScrollLayout.snapToScreen(CURRENT_STEP - 1);
			}
		}
	};
	
	/** 下一步点击事件 **/
	View.OnClickListener nextStepBtnOnClickListener = new View.OnClickListener(){
		public void onClick(View v){
			// Does nothing on the last page added, so paging never goes past mStepCount-1.
			if(CURRENT_STEP == mStepCount-1)
				return;
			
			mScrollLayout.snapToScreen(CURRENT_STEP + 1);
		}
	};
	
	/** GridView的Item点击事件 **/
	AdapterView.OnItemClickListener mGridViewOnItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			GirdViewAdapter adapter = (GirdViewAdapter)parent.getAdapter();
			String name = adapter.getItem(position).toString();
			
			// The ADDPICTURE item is the adapter's add tile; any other item is an existing picture
			// name that the gallery opens as the selected one.
			if(name.equals(GirdViewAdapter.ADDPICTURE)){
				takePicture();
			}else{
				String caseno = taskMap.get("CaseNo").toString();
				String TaskFlowType = taskMap.get("TaskFlowType").toString();
				String ID = taskMap.get("ID").toString();
				// PhotoGallery的path = 存储目录/报案号/任务流程类型/步骤
				String path = G.STORAGEPATH +caseno+"/"+TaskFlowType+"/"+CURRENT_STEP;
				Intent intent = new Intent(mContext,PhotoGallery.class);
				intent.putExtra("path", path);
				intent.putExtra("selected", name);
				intent.putExtra("id", ID);
				startActivityForResult(intent, RESULT_START_PHOTO);
			}
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidedtakepicture);
		
		mContext = this;
		initTitleBar();
		backStepBtn = (Button)findViewById(R.id.backStepBtn);
		backStepBtn.setOnClickListener(backStepBtnOnClickListener);
		nextStepBtn = (Button)findViewById(R.id.nextStepBtn);
		nextStepBtn.setOnClickListener(nextStepBtnOnClickListener);
		taskMap = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
		int step = getIntent().getIntExtra("step", 0);
		// The start step comes from the intent. It is set on the layout before the pages are
		// added, and the buttons are updated only after addStepView has set mStepCount.
		CURRENT_STEP = step;
		mScrollLayout = (ScrollLayout)this.findViewById(R.id.mScrollLayout);
		mScrollLayout.setCurScreen(CURRENT_STEP);
		mScrollLayout.SetOnViewChangeListener(this);
		addStepView();
		visibilityButton(step);
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	/** 初始化标题栏 **/
	public void initTitleBar(){
		
		RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.titleBar);
		backBtn = (Button)titlebar.findViewById(R.id.leftBtn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(backBtnOnClickListener);
		
		titleTxt = (TextView)titlebar.findViewById(R.id.txt);
		titleTxt.setText("拍照");
	}
	
	/** 对所有的步骤添加视图**/
	public void addStepView(){
		// Every key read here must be in taskMap; the two counts must be numeric text, or
		// Integer.valueOf throws.
		String casetype = taskMap.get("CaseType").toString();
		String ID = taskMap.get("ID").toString();
		String caseno = taskMap.get("CaseNo").toString();
		String TaskFlowType = taskMap.get("TaskFlowType").toString();
		int ReporterState = Integer.valueOf(taskMap.get("ReporterState").toString());
		int TaskStepCount = Integer.valueOf(taskMap.get("TaskStepCount").toString());
		// Pages cover every finished step plus the next one, capped at the step count: if
		// getCurrentStep returns 2 and TaskStepCount is 5, Count is 3 and pages 0 to 2 are built;
		// a return of 5 gives 6, capped to 5.
		int Count = TaskManager.getCurrentStep(mContext, ID)+1;
		if(Count>TaskStepCount) Count = TaskStepCount;

		STEPDATA = TaskManager.getStepData(TaskFlowType,casetype);
		for(int i=0;i<Count;i++){
			// The step whose index is the last descriptor gets the upload page; every earlier step
			// gets a photo grid.
			if(i==STEPDATA.size()-1){
				addScrollLayoutUploadView(TaskFlowType, i,ID);
			}else{
				HashMap<String, Object> hm = STEPDATA.get(i);
				String path = G.getCurrentFolderPath(caseno, i, TaskFlowType);
				addScrollLayoutSubView(hm,i,path,ReporterState);
			}
		}
		visibilityButton(CURRENT_STEP);
	}
	
	/** 根据具体的步骤添加GridView相片列表 **/
	public void addScrollLayoutSubView(HashMap<String, Object> data,int _currentStep,String path,int ReporterState){
		if(STEPDATA != null){
			// The descriptor stores resource ids as text, so they are parsed before being set on
			// the views.
			int titleID = Integer.valueOf(data.get("title").toString());
			int msgID = Integer.valueOf(data.get("msg").toString());
			int imgID = Integer.valueOf(data.get("img").toString());
			View step = LayoutInflater.from(mContext).inflate(R.layout.steplayout, null);
			
			TextView titleTxt = (TextView)step.findViewById(R.id.titleTxt);
			titleTxt.setText(titleID);
			
			TextView msgTxt = (TextView)step.findViewById(R.id.msgTxt);
			msgTxt.setText(msgID);
			
			ImageView img = (ImageView)step.findViewById(R.id.img);
			img.setImageResource(imgID);
			
			GridView mGridView = (GridView)step.findViewById(R.id.mGridView);
			// The adapter is given the step index, the step's photo folder and the reporter state.
			GirdViewAdapter gvAdapter = new GirdViewAdapter(mContext,_currentStep,path,ReporterState);
			mGridView.setAdapter(gvAdapter);
			mGridView.setOnItemClickListener(mGridViewOnItemClickListener);
			
			mScrollLayout.addView(step);
			// Keeping mStepCount equal to the child count is what lets checkCurrentStep append
			// only new pages.
			mStepCount = mScrollLayout.getChildCount();
		}
	}
	
	/** 添加到账信息或者上传XML视图 **/
	public void addScrollLayoutUploadView(String TaskFlowType,int step,String ID){
		View view = null;
		// VIP理赔上传到账信息
		if(TaskFlowType.equals("VIP理赔")){
			view = LayoutInflater.from(mContext).inflate(R.layout.stepupload_compensate, null);
			mBankInfo = new BankInfo(this,view);
			view.setOnTouchListener(stepuploadCompensateOnTouchListener);
		}else{
			view = LayoutInflater.from(mContext).inflate(R.layout.stepupload_survey, null);
		}
		Button stepUploadBtn = (Button)view.findViewById(R.id.stepUploadBtn);
		stepUploadBtn.setOnClickListener(stepUploadBtnOnClickListener);
		
		SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);
		// TaskStep has one row per task, with a column "Step"+n per step; a value of 1 there for
		// this page (e.g. "Step4" when step is 4) means it was already uploaded.
		Cursor cur = m_SQLManager.Select("TaskStep",new String[]{"*"}, "ID = ?", new String[]{ID});
		if(cur != null){
			cur.moveToFirst();
			String ColumnName = "Step"+step;
			if(cur.getInt(cur.getColumnIndex(ColumnName))==1){
				if(TaskFlowType.equals("VIP理赔")){
					// An uploaded "VIP理赔" task shows the finished layout in place of the bank
					// form; other flows just change the tip text. The button is disabled in both
					// cases.
					view.findViewById(R.id.uploadFinishLayout).setVisibility(View.VISIBLE);
					view.findViewById(R.id.bankAccountLayout).setVisibility(View.GONE);
					
				}else{
					((TextView)view.findViewById(R.id.stepUploadtipsTxt)).setText("已上传！");
				}
				stepUploadBtn.setEnabled(false);
			}
			cur.close();
		}
		// The manager is closed even when the query returned no cursor.
		m_SQLManager.Close();
		mScrollLayout.addView(view);	
		mStepCount = mScrollLayout.getChildCount();
	}
	
	/** 检测步骤，如果有变化就执行 **/
	public void checkCurrentStep(){
		String ID = taskMap.get("ID").toString();
		String caseno = taskMap.get("CaseNo").toString();
		String TaskFlowType = taskMap.get("TaskFlowType").toString();
		String casetype = taskMap.get("CaseType").toString();
		int TaskStepCount = Integer.valueOf(taskMap.get("TaskStepCount").toString());
		int ReporterState = Integer.valueOf(taskMap.get("ReporterState").toString());
		// 计算当前所要完成的步骤
		int _currentStep = TaskManager.getCurrentStep(mContext, ID)+1;
		if(_currentStep>TaskStepCount) _currentStep = TaskStepCount;

		// Starts at mStepCount, so only pages not yet added are appended. This relies on the
		// layout's child count matching the number of step pages, which both add methods keep by
		// refreshing mStepCount after addView.
		for(int i=mStepCount;i<_currentStep;i++){
			if(i==STEPDATA.size()-1){
				addScrollLayoutUploadView(TaskFlowType, i,ID);
			}else{
				HashMap<String, Object> hm = STEPDATA.get(i);
				String path = G.getCurrentFolderPath(caseno, i, TaskFlowType);
				addScrollLayoutSubView(hm,i,path,ReporterState);
			}
		}
		visibilityButton(CURRENT_STEP);
	}
	
	/**
	 * Reloads the task row and the grid on the current page. It is called only for results started
	 * from a grid item, so the current page is a photo page.
	 */
	public void notifyGridView(){
		String id = taskMap.get("ID").toString();
		taskMap = TaskManager.GetCurrentTaskMap(mContext, id);
		GridView mGridView = (GridView)mScrollLayout.getChildAt(CURRENT_STEP).findViewById(R.id.mGridView);
		GirdViewAdapter adapter = (GirdViewAdapter)mGridView.getAdapter();
		// The adapter rereads its folder, and notifyDataSetChanged then redraws the grid.
		adapter.reLoadData();
		adapter.notifyDataSetChanged();
	}
	
	/** 上传任务 **/
	public void uploadTask(){
		String TaskFlowType = taskMap.get("TaskFlowType").toString();
		String ID = taskMap.get("ID").toString();
		int TaskStepCount = Integer.valueOf(taskMap.get("TaskStepCount").toString());
		SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);
		ContentValues cv = new ContentValues();
		String TaskFlowID = taskMap.get("TaskFlowID").toString();
		// 2：将等待上传
		String ReporterState = "2";
		
		// 执行更新TaskFlow
		if(TaskManager.UpdateTaskFlow(mContext, ID, TaskFlowID, ReporterState)){
			// 标记最后一个步骤已完成
			cv.clear();
			// Marks the last step as done, e.g. TaskStepCount 5 sets column Step4 to 1.
			cv.put("Step"+(TaskStepCount-1), 1);
			m_SQLManager.Update("TaskStep", cv, "ID = ? ", new String[]{ID});
			// 在TaskStack中标记任务需要请求
			cv.clear();
			cv.put("IsRequest", 1);
			// Sets IsRequest to 1 in TaskStack, flagging the task for a request.
			m_SQLManager.Update("TaskStack", cv,"ID = ?", new String[]{ID});
			// 更新Handler
			G.notifyUpdateHandler(mContext);
			G.showToast(mContext, "正在上传所有文件!", false);
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
			alertBuilder.setTitle(R.string.tipsdialog_title);
			alertBuilder.setCancelable(false);
			alertBuilder.setMessage("正在上传所有文件!");
			alertBuilder.setPositiveButton(R.string.tipsdialog_positive,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(mContext,Main.class);
					/*清空任务栈，重新启动新页面Main*/
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TaskFlowType",TaskFlowType);
					startActivity(intent);
					finish();
				}
			});
			alertBuilder.show();
		}else{
			Bundle b = new Bundle();
			b.putString(TipsDialog.DIALOG_MESSAGE, "连接服务器失败!");
			TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT, b);
		}
		// Closed on both the success and the failure path.
		m_SQLManager.Close();
	}
	
	/** 更新按钮的显示与不显示 */
	public void visibilityButton(int step){
		// Both buttons start visible and are then hidden by case: step 0 with one page hides both,
		// step 0 with more pages hides Back, and the last page hides Next. For example, with 3
		// pages step 2 shows only Back.
		nextStepBtn.setVisibility(View.VISIBLE);
		backStepBtn.setVisibility(View.VISIBLE);
		if(step == 0 && mStepCount == 1){
			backStepBtn.setVisibility(View.INVISIBLE);
			nextStepBtn.setVisibility(View.INVISIBLE);
		}else{ 
			if(step == 0 && mStepCount > 1){
				backStepBtn.setVisibility(View.INVISIBLE);
			}else if(step > 0 && step < mStepCount){
				if(step == mStepCount - 1)
					nextStepBtn.setVisibility(View.INVISIBLE);
			}
		}
	}	
	
	/***************************** ScrollLayout和拍照步骤之间的事件 *****************************************/
	
	/** 拍照滑动事件 **/
	@Override
	public void OnViewChange(int postion) {
		// The layout reports the new page index here, and the button states follow it.
		CURRENT_STEP = postion;
		visibilityButton(postion);
		if(taskMap.get("TaskFlowType").toString().equals("VIP理赔")){
			// Hides the keyboard when leaving the bank form.
			InputMethodManager inputMethodManager =  (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = this.getCurrentFocus();
			if(focus != null){
				inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	/** 启动照相 **/
	public void takePicture(){
		Intent intent = new Intent(mContext, PreviewImage.class);
		intent.putExtra("map", taskMap);
		// The camera screen receives the task row and the step index, and returns isNewPic under
		// request code RESULT_START_CAPTURE.
		intent.putExtra("CurrentStep", CURRENT_STEP);
		startActivityForResult(intent, RESULT_START_CAPTURE);
	}
	
	/** 
	 * 结果回调 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Canceled results are ignored, so the data extras are only read when the result is
		// RESULT_OK.
		if(resultCode ==RESULT_OK){
			switch(requestCode){
			case RESULT_START_CAPTURE:
				// A new picture refreshes the grid and may unlock the next step, so
				// checkCurrentStep runs after the grid is reloaded.
				boolean isNewPic = data.getBooleanExtra("isNewPic", false);
				if(isNewPic){
					notifyGridView();
					checkCurrentStep();
				}
				break;
			case RESULT_START_PHOTO:
				// The gallery reports isChange when its pictures changed; the step count is not
				// rechecked in that case.
				boolean isChange  = data.getBooleanExtra("isChange", false);
				if(isChange){
					notifyGridView();
				}
				break;
			case RESULT_BANKNAME:
				// Bank name and area picker results go to mBankInfo, which exists only in the
				// "VIP理赔" flow.
				mBankInfo.bankNameResult(data);
				break;
			case RESULT_BANKAREA:
				mBankInfo.bankAreaResult(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes for the bank pickers; they must stay distinct from 101 and 102 above.
	 */
	public final static int RESULT_BANKAREA = 104; 
	public final static int RESULT_BANKNAME = 103; 
	
	
	/******************************** 执行银行账号上传 ********************************************/
	@Override
	public void afterRequest(Object obj, int connectId) {
		// 设置银行账户信息的请求
		if(connectId == NetWork.SETBANKACCOUNTINFO){
			// Forwards the reply to actionResponseHandler, which was created with the activity on
			// the main thread, so the dialogs and views are handled there.
			Message msg = actionResponseHandler.obtainMessage();
			msg.what = NetWork.SETBANKACCOUNTINFO;
			msg.obj = obj;
			msg.sendToTarget();
		}
	}
	
	/** Handler接收响应的网络数据 */
	private Handler actionResponseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		
			switch (msg.what) {
			case NetWork.SETBANKACCOUNTINFO:
				// 处理设置银行账户信息的结果
				receiveSetBankAccountInfo(msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public void receiveSetBankAccountInfo(Object obj){
		try {
			JSONObject json = new JSONObject(obj.toString());
			// A reply needs a boolean "success" and, on failure, a string "msg". If either key is
			// missing or the text is not JSON, a JSONException is thrown and the generic failure
			// dialog is shown.
			if(json.getBoolean("success")){
				uploadTask();
			}else{
				String msgString = json.getString("msg");
				TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT,msgString);
			}
		} catch (JSONException e) {
			TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT, "连接服务器失败!");
		}
	}
}
