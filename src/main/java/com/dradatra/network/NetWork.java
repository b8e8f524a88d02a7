/*
 * Shows a progress dialog, then posts a fixed parameter set to one endpoint under G.REQUESTURL on
 * a new RequestThread. NetWork is that thread's listener. When the reply arrives it dismisses the
 * dialog and forwards the result and connection id to the activity or to a listener set later. The
 * result arrives as a JSON string on the worker thread.
 */
package com.dradatra.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.dradatra.SelfMobileCheck.R;
import com.dradatra.global.G;
import com.dradatra.network.RequestThread.IRequestThreadListeners;

import java.util.HashMap;
import java.util.Map;

public class NetWork implements IRequestThreadListeners {
	/**
	 * These ids come back as connectId in afterRequest, so one listener can tell which call
	 * answered.
	 */
	public final static int GETCASELL=1; 	// 获取保险公司人员赔付信息列表
	public final static int GETCASEDAMAGEBILLCONTENT=2;	// 获取赔付还款、赔付详细信息、领款
	public final static int SETBANKACCOUNTINFO=3;	// 提交银行卡信息	
	
	private Context mContext=null;
	private String requestURL;
	private ProgressDialog mProgressDialog;

	private IRequestThreadListeners mIRequestThreadListeners;
	private Handler mHandler=new Handler();
	
	public NetWork(Activity activity){
		mContext=activity;
		requestURL=G.REQUESTURL;
		// The activity must implement IRequestThreadListeners, or this cast throws
		// ClassCastException and the constructor fails.
		mIRequestThreadListeners=(IRequestThreadListeners)activity;
		
		mProgressDialog=new ProgressDialog(mContext);
		String text=mContext.getResources().getString(R.string.network_request_loading);
		mProgressDialog.setMessage(text);
	}
	
	/**
	 * Replaces the activity as the receiver of results; passing null keeps the dialog handling but
	 * drops the result.
	 */
	public void setIRequestThreadListeners(IRequestThreadListeners l){
		mIRequestThreadListeners=l;
	}
	
	public void setProgressCancelable(boolean flag){
		mProgressDialog.setCancelable(flag);
	}
	
	public void setProgressText(int resId){
		setProgressText(mContext.getResources().getString(resId));
	}
	
	public void setProgressText(String text){
		mProgressDialog.setMessage(text);
	}
	
	// 获取保险公司人员赔付信息列表
	public void getCaseLl(String carnum){
		setProgressText(R.string.network_getCaseLl_loading);
		mProgressDialog.show();
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("carnum",carnum);

		String url=requestURL+"/getCaseLl";
		
		// Passing this rather than the outer listener makes the reply go through afterRequest
		// here, which dismisses the dialog first.
		RequestThread requestThread=new RequestThread(params, url, GETCASELL, this);
		requestThread.start();
	}
	
	// 获取赔付还款、赔付详细信息、领款	
	// caseno :案件编号
	public void getCaseDamageBillContent(String caseno){
		setProgressText(R.string.network_getCaseDamageBillContent_loading);
		mProgressDialog.show();
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("caseno",caseno);
			
		String url=requestURL+"/getCaseDamageBillContent";
		
		RequestThread requestThread=new RequestThread(params, url, GETCASEDAMAGEBILLCONTENT, this);	
		requestThread.start();		
	}
	
	// 提交银行卡信息	
	// taskid 任务ID 
	// cardnum 卡号 
	// bankarea 省行网点 
	// bankname 银行名称 
	// accountname 账户姓名
	public void setBankAccountInfo(String taskid,String cardnum,String bankarea,String bankname,String accountname){		
		// Unlike the other calls this sets no text of its own, so the dialog shows whatever
		// message was last set.
		mProgressDialog.show();
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("taskid",taskid);  //任务ID
		params.put("cardnum", cardnum);	//卡号
		params.put("bankarea", bankarea);	//省行网点
		params.put("bankname", bankname);	//银行名称
		params.put("accountname", accountname);//账户姓名
		
		String url=requestURL+"/setBankAccountInfo";
		
		RequestThread requestThread=new RequestThread(params, url, SETBANKACCOUNTINFO, this);	
		requestThread.start();	
	}
	
	
	/**
	 * Called on the RequestThread worker thread, so both the dismiss and the forwarded callback
	 * run off the UI thread.
	 */
	@Override
	public void afterRequest(Object obj, int connectId) {
		mProgressDialog.dismiss();
		
		if(mIRequestThreadListeners!=null)
			mIRequestThreadListeners.afterRequest(obj, connectId);
	}

}
