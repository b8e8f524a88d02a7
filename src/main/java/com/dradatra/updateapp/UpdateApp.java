/*
 * Checks a URL for a newer app build and, if one is offered, asks the user, downloads the file
 * with progress shown in a notification, and opens the installer. The check runs on a plain thread
 * and reports back through the handler. A reply body of "latest version" (any case) means no
 * update and ends the process through the listener; any other body is kept as the download URL and
 * opens UpdateAppDoalog. The dialog answers with an UPDATEAPPACTION broadcast whose msg extra the
 * receiver turns into a handler message, so startUpdate must run first to register that receiver.
 * MSG_ENDUPDATE unregisters the receiver and cancels the download task.
 */
package com.dradatra.updateapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.dradatra.SelfMobileCheck.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class UpdateApp {
	
	/**
	 * MSG_NOTIFCLEAR //消除通知
	 * MSG_STARTUPDATE //开始更新
	 * MSG_TIPSUPDATE //提示是否更新
	 * MSG_ENDUPDATE //结束更新
	 */
	public static final int MSG_NOTIFCLEAR = 0 ;
	public static final int MSG_STARTUPDATE = 1;
	public static final int MSG_TIPSUPDATE = 2;
	public static final int MSG_ENDUPDATE = 3;
	public static final int MSG_EXECLISTENERS = 4;
	/**
	 * Notification id shared by every notify and cancel call, so all progress updates replace a
	 * single notification.
	 */
	public static final int NOTIFIAPPUPDATE = 10000;
	
	/**
	 * Set to true when a version check starts and to false when a download fails.
	 */
	public static boolean isUpdateFlag = false;
	
	public static String UPDATEAPPACTION = "com.whhwxw.UpdateAppService.Receiver";
    private Notification notification = null;
    private NotificationManager manager = null;
	
    private Context mContext;
	private String StoragePath;
	private String CHECKURL;
	private String UPDATEURL;
	private UpdateAppTask uat = null;
	private IUpdateAppListeners mIUpdateAppListeners = null;
	
	/**
	 * Builds the progress notification up front, with the bar hidden at 0%, for UpdateAppTask to
	 * show and update later.
	 */
	public UpdateApp(Context context,String Updateurl, String storagepath,IUpdateAppListeners call)
    {
		int icon = R.drawable.logo;
		
		mContext = context;
		CHECKURL = Updateurl;
		StoragePath = storagepath;
		mIUpdateAppListeners = call;
		
		notification = new Notification(icon, "正在下载更新！", System.currentTimeMillis());
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.appupdate_notify_content);
		notification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
		notification.contentView.setViewVisibility(R.id.progressBar1, View.GONE);		 
		notification.contentView.setTextViewText(R.id.textView1, "进度0%");
		Intent intent = new Intent(mContext, UpdateApp.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = pendingIntent;
		manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
	public void startUpdate()
	{
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(UPDATEAPPACTION);
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
		checkVersion();
	}
	
	/**
	 * Exceptions are swallowed here; unregisterReceiver throws if the receiver is not currently
	 * registered.
	 */
	private void stopUpdate()
	{
		try{
			mContext.unregisterReceiver(mBroadcastReceiver);
			if(uat != null)
			{
				uat.cancel(true);
				uat = null;
			}
		}
		catch(Exception ex)
		{
			
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if(action.equals(UPDATEAPPACTION))
    		{
    			// A broadcast without a msg extra is treated as MSG_ENDUPDATE.
    			int msg = intent.getIntExtra("msg", MSG_ENDUPDATE);
    			Message mes = handler.obtainMessage();
    			mes.what = msg;
    			mes.sendToTarget();
    		}
    	}
    };
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
              switch (msg.what) {
              case MSG_NOTIFCLEAR: {
            	    manager.cancel(NOTIFIAPPUPDATE);
                    break;
              }
              // UPDATEURL is set only by checkVersion when an update is offered, and the download
              // starts only if that URL is non-empty.
              case MSG_STARTUPDATE: {
            	  if(!UPDATEURL.equals(""))
            	  {
            		    uat = new UpdateAppTask();
            		    uat.execute(UPDATEURL);
            	  }
                  break;
              }
              case MSG_TIPSUPDATE: {
            	  Intent intent = new Intent(mContext,UpdateAppDoalog.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                  intent.setAction(Intent.ACTION_VIEW);
                  mContext.startActivity(intent);
            	  break;
              }
              case MSG_ENDUPDATE: {
            	  stopUpdate();
            	  break;
              }
              case MSG_EXECLISTENERS: {
            	  if(mIUpdateAppListeners != null)
            	  {
            		  mIUpdateAppListeners.isLatestVersion(false);
            	  }
            	  break;
              }
              default:
                    break;
              }
        }
    };

    /**
     * Reads the whole reply body from CHECKURL as text on a new thread, with a 15 s connect
     * timeout and a 20 s read timeout.
     */
    public void checkVersion ()
    {
    	Runnable r=new Runnable(){
        	public void run() {
        		// Starts as "latest version", so a failed connection or read falls through to the
        		// no-update path below.
        		String update_url = "latest version";
        		try {
        			isUpdateFlag = true;
          			URL updateURL = new URL(CHECKURL);
                    URLConnection conn = updateURL.openConnection();
                    conn.setConnectTimeout(15000); //设置超过15秒，连接超时
                    conn.setReadTimeout (20000); //设置超过20秒，读取超时
                    InputStream is = conn.getInputStream ();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    ByteArrayBuffer baf = new ByteArrayBuffer (50);
                    int current = 0;
                    while ((current = bis.read ()) != -1)
                       baf.append((byte) current);
                    bis.close();
                    update_url = new String(baf.toByteArray());
                    if (update_url.equalsIgnoreCase("latest version"))
                    { //无更新
                    	Message msg = handler.obtainMessage();
             			msg.what = UpdateApp.MSG_NOTIFCLEAR;
             			msg.sendToTarget();             
                    }else
                    { //有更新
              	      UPDATEURL = update_url;
            	      Message msg = handler.obtainMessage();
             		  msg.what = UpdateApp.MSG_TIPSUPDATE;
             		  msg.sendToTarget();  
                    }
          
          		} catch (Exception e) {
          			
          		}   
          		// Runs both when the server says "latest version" and when the check failed: the
          		// receiver is unregistered and the listener is called through MSG_EXECLISTENERS.
          		if(update_url.equalsIgnoreCase("latest version"))
          		{
          			stopUpdate();
          			Message msg = handler.obtainMessage();
         			msg.what = MSG_EXECLISTENERS;
         			msg.sendToTarget(); 
          		}
        	}
		};
	    new Thread(r).start();
    }
   
    private class UpdateAppTask extends AsyncTask<String, Integer, File>
    {	
        @Override  
       protected void onPreExecute() {  	
        	notification.contentView.setViewVisibility(R.id.progressBar1, View.VISIBLE);
        	notification.contentView.setTextViewText(R.id.textView1, "开始下载");
        	manager.notify(NOTIFIAPPUPDATE, notification);
        }
    	@Override  
    	protected File doInBackground(String... param)  
    	{
    		String downloadUrl = param[0];
    		// The saved file takes the text after the last slash; for example, .../app.apk becomes
    		// StoragePath + app.apk. StoragePath is joined directly, so it needs its own trailing
    		// separator.
    		String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
    		InputStream is = null;
    		FileOutputStream fos = null;
    		long totalSize = 0;
    		long updateTotalSize = 0;
    		File tempFile = null;
    		int length = 1024;
    		byte [] b = new byte[length];
    		URLConnection conn = null;
    		publishProgress(0);
    		try{
    			URL myurl = new URL(downloadUrl);
    			conn = myurl.openConnection();
    			conn.connect();
    			updateTotalSize = conn.getContentLength();            
    			is = conn.getInputStream();
    			if(is == null)
    			{
    				throw new RuntimeException("stream is null");
    			}
                tempFile = new File(StoragePath + fileName);
    			if(tempFile.exists()){
    				tempFile.delete();
    			}
    			tempFile.createNewFile();
    			fos = new FileOutputStream(tempFile);
    			int numread;
    			int i = 0;
    			while((numread = is.read (b)) > 0)
    			{
    				fos.write(b, 0, numread);    				
    				totalSize += numread;
    				// Progress is published on the first chunk, then only when percent exceeds i +
    				// 3, with i growing by 3 on each publish. For percents 1, 5, 7 and 8: 1 is
    				// published (i becomes 3), 5 is skipped, 7 is published (i becomes 6), and 8
    				// is skipped.
    				int percent = (int)(totalSize*100/updateTotalSize);
    				if(i==0 || (percent-3)>i){
    					i=i+3;
    					publishProgress(percent);
    				}
    			}
    			fos.close();
    			is.close();
    			
    		}catch(Exception ex)
    		{
    			// Any failure drops the file reference so that onPostExecute shows the failure
    			// text; a partly written file stays on disk.
    			isUpdateFlag = false;
    			
    			tempFile = null;
    			ex.printStackTrace();
    		}
    		
    		// 100 is published only after a complete read, which switches the notification to its
    		// finished text.
    		if(tempFile != null)
    			publishProgress(100);
    		return tempFile;
    	}
    	@Override   
    	protected void onProgressUpdate(Integer... progress) 
    	{
    		String n = ""+progress[0];
    		
    		notification.contentView.setTextViewText(R.id.textView1, "已下载"+n+"%");
    		notification.contentView.setProgressBar(R.id.progressBar1, 100, progress[0], true);
    		manager.notify(NOTIFIAPPUPDATE, notification);
    		
    		if(progress[0] == 100)
    		{
    			notification.contentView.setTextViewText(R.id.textView1, "下载完成！");
    			notification.contentView.setViewVisibility(R.id.progressBar1, View.GONE);
    			manager.notify(NOTIFIAPPUPDATE, notification);
    		}
    	}
    	@Override   
    	protected void onPostExecute(File f) 
    	{
    		// On success the notification is cleared and the file is opened with the
    		// package-archive type, so the system installer handles it. In both cases
    		// MSG_ENDUPDATE then unregisters the receiver.
    		if(f != null)
    		{
    			Message msg = handler.obtainMessage();
     			msg.what = UpdateApp.MSG_NOTIFCLEAR;
     			msg.sendToTarget();    
    			
    			Intent intent = new Intent();   			   
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.setAction(Intent.ACTION_VIEW);
    			if (f.isFile() && f.exists()) { 
    				intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive"); 
    			}			
    			mContext.startActivity(intent);
    		}else
    		{
    			notification.contentView.setTextViewText(R.id.textView1, "下载失败！");
    			notification.contentView.setViewVisibility(R.id.progressBar1, View.GONE);
    			manager.notify(NOTIFIAPPUPDATE, notification);	
    		}  
    		Message msg = handler.obtainMessage();
 			msg.what = MSG_ENDUPDATE;
 			msg.sendToTarget();
    	}
    	
    	@Override   
    	protected void onCancelled() 
    	{
    		// Runs after stopUpdate cancels the task and removes the progress notification.
    		manager.cancel(NOTIFIAPPUPDATE);
    	}
   }
}
