/*
 * Lets the user enter a case number, pick an accident type and, outside the claim flow, a garage
 * type, then submit them to create a task. The create button checks the input, shows a
 * non-cancelable progress dialog and starts CreateTaskThread. That thread calls TaskManager away
 * from the UI thread and posts every UI change back through mHandler. On success, a confirmation
 * dialog looks up the new task's local row by its tid and flow type, opens GuidedTask with that
 * task's map and closes this screen. Both the title bar's right button and the import button run
 * importTask.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

public class CreateTask extends Activity {
	private Context mContext;
	/**
	 * Read from the launching intent's "TaskFlowType" extra. "VIP理赔" selects the claim variant and
	 * any other value selects the survey variant. It is passed to TaskManager and also used in the
	 * local lookup of the created task.
	 */
	private String TaskFlowType;
	private TextView titleBarTxt;
	private EditText caseNoTxt;
	private TextView createTaskTipsTxt;
	private Button createBtn;
	private ImageButton importBtn;
	private ProgressDialog mProgressDialog;
	// 事故
	private RadioGroup caseTypeRadioGroup;
	/**
	 * Sent with the task. It starts as "单方事故", and the radio listener sets it to "双方事故" for any
	 * other checked button in the case-type group.
	 */
	private String mCaseType; // 事故类型
	private RadioButton caseType_single; // 单方事故
	private RadioButton caseType_much; // 双方事故
	// 修理厂
	private RadioGroup garageRadioGroup;
	/**
	 * Sent with the task. It starts as the comprehensive button's label and becomes "" in the
	 * "VIP理赔" flow, where the garage choice is hidden.
	 */
	private String mGarageType; // 修理厂类型
	private RadioButton garage_comprehensive; // 综合修理厂
	private RadioButton garage_4s; // 4S店

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.createtask);
		TaskFlowType = this.getIntent().getStringExtra("TaskFlowType");
		initTitleBar();
		caseNoTxt = (EditText) findViewById(R.id.caseNoTxt);
		createTaskTipsTxt = (TextView) findViewById(R.id.createTaskTipsTxt);
		createBtn = (Button) findViewById(R.id.createBtn);
		createBtn.setOnClickListener(createBtnOnClickListener);
		importBtn = (ImageButton) findViewById(R.id.importBtn);
		importBtn.setOnClickListener(importBtnOnClickListener);
		// The in-layout import button is hidden, so importing is reached through the title bar's
		// right button.
		importBtn.setVisibility(View.GONE);
		caseTypeRadioGroup = (RadioGroup) findViewById(R.id.caseTypeRadioGroup);
		// One listener serves both radio groups and tells them apart by group id.
		caseTypeRadioGroup
				.setOnCheckedChangeListener(RadioGroupOnCheckedChangeListener);
		caseType_single = (RadioButton) findViewById(R.id.caseType_single);
		caseType_much = (RadioButton) findViewById(R.id.caseType_much);
		mCaseType = "单方事故";
		garageRadioGroup = (RadioGroup) findViewById(R.id.garageRadioGroup);
		garageRadioGroup
				.setOnCheckedChangeListener(RadioGroupOnCheckedChangeListener);
		garage_comprehensive = (RadioButton) findViewById(R.id.garage_comprehensive);
		garage_4s = (RadioButton) findViewById(R.id.garage_4s);
		mGarageType = garage_comprehensive.getText().toString();
		TextView garageText = (TextView) findViewById(R.id.garageText);
		// In the claim flow the garage group and its label are hidden and the garage type is
		// emptied, so no garage value is sent.
		if (TaskFlowType.equals("VIP理赔")) {
			titleBarTxt.setText("创建自助索赔");
			garageRadioGroup.setVisibility(View.GONE);
			mGarageType = "";
			garageText.setVisibility(View.GONE);
		} else {
			titleBarTxt.setText("创建自助查勘");
		}
		// Built once and reused for every request. It is non-cancelable so the user cannot dismiss
		// it while the worker runs; the thread's finally block dismisses it.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在请求服务器...");
		mProgressDialog.setCancelable(false);
	}

	/**
	 * 初始化标题栏
	 */
	public void initTitleBar() {
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titleBar);
		Button titleBackBtn = (Button) titlebar.findViewById(R.id.leftBtn);
		titleBackBtn.setVisibility(View.VISIBLE);
		titleBackBtn.setOnClickListener(titleBackBtnOnClickListener);
		Button titleRightBtn = (Button) titlebar.findViewById(R.id.rightBtn);
		titleRightBtn.setVisibility(View.VISIBLE);
		titleRightBtn.setText("导入任务");
		titleRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importTask();
			}
		});
		titleBarTxt = (TextView) titlebar.findViewById(R.id.txt);
	}

	/**
	 * 标题栏返回按钮事件
	 */
	View.OnClickListener titleBackBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private RadioGroup.OnCheckedChangeListener RadioGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
			if (group.getId() == caseTypeRadioGroup.getId()) {
				if (checkedId == caseType_single.getId()) {
					mCaseType = "单方事故";
				} else {
					mCaseType = "双方事故";
				}
			} else if (group.getId() == garageRadioGroup.getId()) {
				if (checkedId == garage_4s.getId()) {
					mGarageType = "4S店";
				} else {
					mGarageType = "综合修理厂";
				}
			}
		}
	};

	/**
	 * Created on the UI thread together with the activity. Runnables that CreateTaskThread posts
	 * here therefore run on the UI thread, in the order they were posted.
	 */
	private Handler mHandler = new Handler();
	/**
	 * 创建按钮点击事件
	 */
	View.OnClickListener createBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Trimming means input made only of spaces counts as empty, so it shows the prompt
			// instead of starting a request.
			String CaseNo = caseNoTxt.getText().toString().trim();
			// Clears any earlier error before the new check.
			createTaskTipsTxt.setText("");
			createTaskTipsTxt.setVisibility(View.GONE);
			if (CaseNo.equals("")) {
				createTaskTipsTxt.setText("请输入报案号！");
				createTaskTipsTxt.setVisibility(View.VISIBLE);
			} else {
				mProgressDialog.show();
				// 启动线程
				CreateTaskThread thread = new CreateTaskThread(CaseNo);
				thread.start();
			}
		}
	};

	/**
	 * Runs one create request for a single case number. The type fields are read when run() builds
	 * TaskManager, so changes made after the tap but before that point are included.
	 */
	private class CreateTaskThread extends Thread {
		private String caseNo;

		public CreateTaskThread(String caseNo) {
			this.caseNo = caseNo;
		}

		@Override
		public void run() {
			try {
				final TaskManager ct = new TaskManager(
						mContext, mCaseType, TaskFlowType, caseNo, mGarageType);
				// A blocking call. The code then expects its JSON to carry a boolean "success",
				// plus "tid" on success or "msg" on failure.
				final JSONObject json = ct.creatTaskMain();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// A missing key or any exception in this block falls to the catch
							// below, which shows the import-failure tips dialog.
							boolean issuccess = json.getBoolean("success");
							if (issuccess) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										mContext);
								dialog.setIcon(android.R.drawable.ic_dialog_info);
								dialog.setTitle(R.string.tipsdialog_createtask_success_title);
								dialog.setMessage(R.string.tipsdialog_createtask_success_message);
								dialog.setCancelable(false);
								dialog.setPositiveButton(
										R.string.tipsdialog_positive,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// On confirm, finds the local TaskFlow row for the
												// returned tid and this flow type and opens
												// GuidedTask for it. Even if the lookup throws, the
												// database is closed and the screen finishes.
												SQLite_Manager mSQLite_Manager = new SQLite_Manager(
														mContext);
												try {
													String TID = json
															.getString("tid");
													Cursor cur = mSQLite_Manager
															.Select("TaskFlow",
																	new String[] { "ID" },
																	"TID = ? and TaskFlowType = ?",
																	new String[] {
																			TID,
																			TaskFlowType });
													if (cur != null) {
														// Only the first matching row's ID is used.
														cur.moveToFirst();
														String id = cur.getString(0);
														cur.close();
														HashMap<String, Object> map = TaskManager
																.GetCurrentTaskMap(
																		mContext,
																		id);
														Intent intent = new Intent(
																mContext,
																GuidedTask.class);
														intent.putExtra(
																"map", map);
														startActivity(intent);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												mSQLite_Manager.Close();
												finish();
											}
										});
								dialog.show();
							} else {
								// On a server-reported failure, clears the case number and shows
								// the inline message plus the server's "msg" in a tips dialog.
								caseNoTxt.setText("");
								createTaskTipsTxt.setText("创建任务失败!");
								createTaskTipsTxt.setVisibility(View.VISIBLE);
								String msg = json.getString("msg");
								Bundle bundle = new Bundle();
								bundle.putString(TipsDialog.DIALOG_MESSAGE, msg);
								TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT, bundle);
							}
						} catch (Exception e) {
							e.printStackTrace();
							caseNoTxt.setText("");
							createTaskTipsTxt.setText("创建任务失败!");
							createTaskTipsTxt.setVisibility(View.VISIBLE);
							TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_CREATETASK_IMPORT_FAILURE);
						}
					}
				});
			} catch (Exception e) {
				// When TaskManager throws, no result runnable was posted, so only the inline
				// failure text appears.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						createTaskTipsTxt.setText("创建任务失败!");
						createTaskTipsTxt.setVisibility(View.VISIBLE);
					}
				});
			} finally {
				// Posted last, so the dismissal runs after the result or failure runnable. Being
				// in finally, it is posted on every path.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
					}
				});
			}
		}
	}

	View.OnClickListener importBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			importTask();
		}
	};

	/**
	 * Each call creates a new ImportTask and gives it the case number field through setEditTxt.
	 */
	public void importTask() {
		ImportTask importer = new ImportTask(mContext);
		importer.setEditTxt(caseNoTxt);
		importer.execute();
	}
}
