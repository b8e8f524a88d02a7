/*
 * Scans the SMS inbox for a message carrying a fixed marker, pulls a case number out of it with a
 * regular expression and offers it for filling an EditText. execute shows a progress dialog and
 * starts ImportThread, which runs findSMS and getCaseNo off the UI thread. The thread then posts
 * back through mHandler to show either a failure tip or a confirm dialog, and it dismisses the
 * progress dialog on every path. The AlertDialog.Builder is built once in the constructor and
 * reused for every run, and its neutral button calls execute again. The confirmed number is
 * written only if setEditTxt was given a field.
 */
package com.dradatra.SelfMobileCheck;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportTask 
{
	private Context mContext;
	/**
	 * Handler() binds to the looper of the thread that builds this object, so ImportTask must be
	 * created on the UI thread for the posted dialog work to run there.
	 */
	private Handler mHandler = new Handler(); 
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder dialog ;
	private EditText caseNoTxt;//报案号填充框
	/**
	 * The constructor overwrites this default with a string resource. The field is static and
	 * shared by all instances, and its group 1 must capture the case number.
	 */
	public static String PINGANSMSREG = "(\\d{8,11}).*【中国平安】";//正则表达式
	public  ImportTask( Context ctx)
	{
		this.mContext = ctx;
		PINGANSMSREG = ctx.getString(R.string.PINGANSMSREG);
		dialog = new AlertDialog.Builder(mContext); 	
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle(R.string.tipsdialog_createtask_success_title);
		dialog.setCancelable(false);
		// "重新扫描" restarts the whole scan from the beginning.
		dialog.setNeutralButton("重新扫描", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				execute();
			}
		});
		dialog.setNegativeButton("取消", null);
		//ProgressDialog
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("正在查找短信...");
        mProgressDialog.setCancelable(false);
	}
	
	public void setEditTxt(EditText t)
	{
		this.caseNoTxt = t;
	}
	
	//搜索短信，
	public String findSMS()
	{
		String sms=null;
		String[] queryColumn = {"_id,address,body,date"};
		ContentResolver contentResolver = mContext.getContentResolver();
		// Only bodies containing the marker are returned, newest first by _id, and the limit
		// clause in the sort order caps the scan at 50 rows.
		Cursor cursor = contentResolver.query(Uri.parse("content://sms/inbox"), queryColumn, "body like '%【中国平安】%' ", new String[]{}," _id desc  limit 50");
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();//光标定位到第一条
			// The loop stops at the first body that passes parserSMS, so the most recent match
			// wins; sms stays null if none match.
			while(!cursor.isAfterLast())
			{
				String body = cursor.getString(cursor.getColumnIndex("body"));
					//结果匹配
					if(parserSMS(body))
					{
						sms = body;
						break;
					}
				//将光标移动到下一个位置，在匹配下一条短信
				cursor.moveToNext();
			}
		}
		cursor.close();
		return sms;
	}
	
	public boolean parserSMS(String sms)
	{
		boolean b = false;
		// A quick substring test runs before the regex is compiled; bodies without the marker
		// return false at once.
		if(sms.indexOf("【中国平安】")>=0)
		{
			Pattern pattern = Pattern.compile(PINGANSMSREG); 
			Matcher matcher = pattern.matcher(sms); 
			if (matcher.find()) 
			{
				b= true;
			}
		}
		return b;
	}
	
	public String getCaseNo(String sms)
	{
		String caseno = null;
		Pattern pattern = Pattern.compile(PINGANSMSREG); 
		Matcher matcher = pattern.matcher(sms); 
		if (matcher.find()) 
		{
			 caseno = matcher.group(1);
			 // Every "00-" in the captured group is removed, not just a leading one.
			 caseno = caseno.replace("00-", "");
		}
		return caseno;
	}

	public boolean parserSMS2(String sms)
	{
		boolean b = false;
		if(sms.indexOf("【中国平安】")>=0
				&& sms.indexOf("报案号为")>=0)
			b= true;
		return b;
	}
	
	public String getCaseNo2(String sms)
	{
		// Takes the text after an offset past the keyword, up to the first full-width comma; with
		// no comma after that point, substring throws StringIndexOutOfBoundsException.
		String s1 = sms.substring(sms.indexOf("报案号为")+5);
		return s1.substring(0,s1.indexOf("，"));
	}
	
	public void execute()
	{
		 mProgressDialog.show();
		 ImportThread mImportThread = new ImportThread();
		 mImportThread.start();
	}
	
	 private class ImportThread extends Thread 
	 {
		 @Override
		 public void run()
		 {
			try
			{
				String sms = findSMS();
				String caseno = null;
				String message= "";
				boolean success = false;
				if(sms!=null)
				{
					caseno = getCaseNo(sms);
					if(caseno!=null)
					{
						success = true;
						// Keeps only the last 11 characters, e.g. the 13-character "1234567890123"
						// becomes "34567890123". Math.max leaves shorter strings whole.
						caseno = caseno.substring(Math.max(0, caseno.length()-11));
						message = "短信内容:"+sms+"\n提取报案号为:" +caseno;
					}
				}
				
				// Failure covers both no matching message and a regex that finds no group.
				if(!success)
				{
					mHandler.post(new Runnable() {
						public void run() {
							TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_CREATETASK_IMPORT_FAILURE);
						}
					});
				}
				else
				{
					final String _caseno = caseno;
					final String _message = message;
					mHandler.post(new Runnable() {
						public void run() {
					        dialog.setMessage(_message);
					        // The positive button is set again on every run because the builder is
					        // shared, so each click writes this run's number.
					        dialog.setPositiveButton("确定使用", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog2, int which) 
								{
									if(caseNoTxt!=null)
										caseNoTxt.setText(_caseno);
								}
							});
					        dialog.show();
						}
					});
				}
			} 
			catch (Exception e) 
			{
				mHandler.post(new Runnable() 
				{
					public void run() {
						dialog.setMessage("错误!");
				        dialog.show();
					}
				});
			}
			finally
			{
				// The dismiss is posted after the result runnable, so the progress dialog closes
				// on every path and in queue order.
				mHandler.post(new Runnable() 
				{
					public void run() {
						mProgressDialog.dismiss();
					}
				});
			}
		 }
	 }
}
