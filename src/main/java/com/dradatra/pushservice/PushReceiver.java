/*
 * Handles the "com.dradatra.pushMessage" broadcast that PushService sends for each new push. It
 * shows the raw content as a toast and posts a status-bar notification. The content must be JSON
 * with "action" and "taskid"; tapping the notification opens Main with the survey task-flow type.
 * A fixed notification ID means each push replaces the previous notification.
 */
package com.dradatra.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.dradatra.SelfMobileCheck.Main;
import com.dradatra.SelfMobileCheck.R;
import com.dradatra.SelfMobileCheck.TaskManager;
import com.dradatra.global.G;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver
{
	private Context mContext;
	private final String ACTION_TYPE_CREATETASK="createtask";
	public static final int PUSH_NOTIFID = 1000;
	private final String PUSH_RECEIVED = "com.dradatra.pushMessage";
	private final String LOGTAG="PushReceiver";
	private Notification notification=null;
	private NotificationManager manager=null;

	public PushReceiver()
	{
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Any other action is ignored.
		if (intent.getAction().equals(PUSH_RECEIVED))
		{
			// 推送消息内容
			String content = intent.getStringExtra("pushmsg");
			// Kept so notifi can reach resources and system services; it is only meaningful during
			// this onReceive call.
			mContext=context;
			
			notifi(content);
			
			Log.d(LOGTAG, "PushReceiver -- " + content);
			// The toast shows the raw string even when notifi failed to parse it.
			G.showToast(context, content, true);
		}

	}
	
	private void notifi(String content)
	{		
		try
		{
			// A missing "action" or "taskid" throws and is caught below, so no notification is
			// posted.
			JSONObject json=new JSONObject(content);
			String action=json.getString("action");
			String taskid=json.getString("taskid");

			String appname=mContext.getResources().getString(R.string.app_name);
			String tickerText="";
			String contentText="";
			
			// For any other action the ticker and content text stay empty, but the notification is
			// still posted.
			if(action.equals(ACTION_TYPE_CREATETASK))
			{
				tickerText="创建新任务" + taskid;
				contentText="您有新的任务:" + taskid;		
			}
			
			String url = "";
			
			notification = new Notification(R.drawable.icon, tickerText,System.currentTimeMillis());
			// The notification is removed once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			
			Intent intent = new Intent(mContext,Main.class);
			intent.putExtra("navurl", url);
			intent.putExtra("TaskFlowType", TaskManager.TASKFLOWTYPE_SURVEY);

			// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP reuses an
			// existing Main and drops activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
			// extras on each push.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(mContext, appname,contentText, pendingIntent);

			manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(PUSH_NOTIFID, notification);
		}
		catch(Exception e)
		{
			Log.d(LOGTAG, "error parser  content  "+e.getMessage());
		}
	}
}
