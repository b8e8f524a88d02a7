/*
 * Collects registration details, checks them on the form, and posts them to the RegisterAccount
 * endpoint from a background RegThread. The click listener validates the form, hashes the
 * password, shows a non-cancelable progress dialog and starts the thread. The thread performs the
 * HTTP post and routes every UI change back through mHandler, which belongs to the thread that
 * created the activity. On success the user confirms a dialog, and the activity finishes with
 * RESULT_OK and the registered CarNum.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.global.G;
import com.dradatra.network.Http_Manager;

import org.json.JSONObject;

/**
 * 类名：RegisterAccount.java 
 * 描述：注册账户
 */

public class RegisterAccount extends Activity {
	private Context mContext;
	private EditText carNumTxt, realNameTxt,telephoneTxt,policyNumTxt,regPwdTxt,regPwd2Txt;
	private TextView errorText;
	private ProgressDialog mProgressDialog;
	private Button regBtn;
	// 单击返回按钮时触发
	View.OnClickListener leftBtnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			RegisterAccount.this.finish();
		}
	};
	// 点击注册
	View.OnClickListener regBtnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			errorText.setText("");
			// Fields are trimmed before checking, so input made only of spaces counts as empty.
			String pwd1 = regPwdTxt.getText().toString().trim();
			String pwd2 = regPwd2Txt.getText().toString().trim();
			// Only the MD5.toMd5 result of the first password is sent; the second entry is used
			// just for the match test.
			MD5 md5 = new MD5();
			String md5pwd = md5.toMd5(pwd1);
			String CarNum = carNumTxt.getText().toString().trim();
			String PassWord = md5pwd;
			// UserClass and VipClass are fixed values sent for every account.
			String UserClass = "3";
			String Telephone = telephoneTxt.getText().toString().trim();
			String RealName = realNameTxt.getText().toString().trim();
			String VipClass = "普通";
			String PolicyNum = policyNumTxt.getText().toString().trim();

			if (IsNotNullOrEmpty(CarNum) && IsNotNullOrEmpty(pwd1)
					&& IsNotNullOrEmpty(pwd2) && IsNotNullOrEmpty(Telephone)
					&& IsNotNullOrEmpty(RealName) && IsNotNullOrEmpty(PolicyNum)) {
				if (pwd1.equals(pwd2)) {
					String URL = G.REQUESTURL + "/RegisterAccount";
					// Keys and Values are paired by index, so both arrays must keep the same
					// order.
					String[] Keys = new String[] { "CarNum", "PassWord","UserClass", "RealName", "Telephone", "VipClass","PolicyNum" };
					String[] Values = new String[] { CarNum, PassWord,UserClass, RealName, Telephone, VipClass, PolicyNum };
					// The dialog cannot be cancelled, so it stays up until RegThread's finally
					// block dismisses it.
					mProgressDialog.show();
					RegThread reg = new RegThread(URL, Keys, Values);
					reg.start();

				} else {
					errorText.setText("2次密码不一致");
				}
			} else {
				errorText.setText("请检查是否有未输入项！");
			}

		}
	};
	/**
	 * Created with the activity, so runnables posted from RegThread run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registeraccount);
		mContext = this;
		initTopBar();
		// 注册
		regBtn = (Button) findViewById(R.id.regBtn);
		regBtn.setOnClickListener(regBtnOnClickListener);
		errorText = (TextView) findViewById(R.id.errorText);

		carNumTxt = (EditText) findViewById(R.id.carNumTxt);
		realNameTxt = (EditText) findViewById(R.id.realNameTxt);
		telephoneTxt = (EditText) findViewById(R.id.telephoneTxt);
		policyNumTxt = (EditText) findViewById(R.id.policyNumTxt);
		regPwdTxt = (EditText) findViewById(R.id.regPwdTxt);
		regPwd2Txt = (EditText) findViewById(R.id.regPwd2Txt);
		
		mProgressDialog  = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在注册...");
		mProgressDialog.setCancelable(false);
	}

	/*
	 * 自定义标题栏
	 */
	private void initTopBar() {
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titleBar);
		// 标题栏左按钮
		Button leftBtn = (Button) titlebar.findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setText("返回");
		leftBtn.setOnClickListener(leftBtnOnClickListener);
		// 标题栏文字
		TextView titleTxt = (TextView) titlebar.findViewById(R.id.txt);
		titleTxt.setText("注册账户");
	}

	/**
	 * @description: 判断传入的内容是否为空
	 * @params: 内容
	 * @return: 空返回false,不空返回true
	 * */

	public boolean IsNotNullOrEmpty(String s) {
		// Returns false for null or ""; a string of spaces returns true, which is why callers trim
		// first.
		if (s == null || s.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 该线程用于注册账户
	 * 
	 */
	public class RegThread extends Thread {
		String URL;
		String[] Keys;
		String[] Values;

		public RegThread(String u, String[] k, String[] v) {
			this.URL = u;
			this.Keys = k;
			this.Values = v;
		}

		@Override
		public void run() {
			try {
				Http_Manager http = new Http_Manager();
				// Any failure from here on, including a null reply or a missing success field,
				// falls into the catch and shows the generic failure message.
				JSONObject json = http.HttpPost(this.URL, this.Keys, this.Values);
				if (json.getBoolean("success")) {
					mHandler.post(new Runnable() {
						public void run() {
							// The car number is read again from the field when the dialog is
							// built, on the UI thread.
							final String CarNum = carNumTxt.getText().toString().trim();
							AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
							alert.setTitle("提示！");
							alert.setMessage("注册成功!点击确认登录。\n车牌号为：" + CarNum);
							alert.setCancelable(false);
							alert.setPositiveButton("确定",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0,int arg1) {
											Intent data = new Intent();
											data.putExtra("CarNum", CarNum);
											// The caller receives the registered car number in the
											// CarNum extra.
											setResult(RESULT_OK, data);
											RegisterAccount.this.finish();

										}
									});
							alert.show();
						}
					});
				} else {
					// msg is read on this thread and captured as final so the posted runnable can
					// show it.
					final String msg = json.getString("msg");
					mHandler.post(new Runnable() {
						public void run() {

							Bundle b = new Bundle();
							b.putString(TipsDialog.DIALOG_MESSAGE,msg);
							TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT, b);
						}
					});
				}
			} catch (Exception e) {
				mHandler.post(new Runnable() {
					public void run() {
						
						Bundle b = new Bundle();
						b.putString(TipsDialog.DIALOG_MESSAGE, "注册失败!");
						TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT, b);
					}
				});
			} finally {
				// Posted last, after the outcome runnable, so whichever path was taken, the
				// progress dialog closes only after the outcome dialog has been queued.
				mHandler.post(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
					}
				});
			}
		}
	}
}
