/*
 * Drains a SQLite queue table named TaskStack on a background thread, sending each pending row
 * either as an HTTP form post or as a file upload. start registers a broadcast receiver and posts
 * HANDLER_START, which launches an M_WorkThread and reschedules itself every mTimeSpan
 * milliseconds until stop removes it. The worker loads rows with IsRequest = 1 into the shared
 * currentCur and walks them in Level order. On success it sets IsRequest to 2 so later passes skip
 * the row. A WORKERTHREADACTION broadcast triggers an extra pass, or asks the running pass to
 * repeat through isNewsTask.
 */
package com.dradatra.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dradatra.SelfMobileCheck.SQLite_Manager;
import com.dradatra.global.G;
import com.dradatra.network.HttpFileUpTool;
import com.dradatra.network.Http_Manager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkerThread {

	/**
	 * Attempt counter shared by PostRequest and UpLoadFile; each resets it to 0 and gives up once
	 * it reaches 5.
	 */
	int count;

	Service mContext = null;

	M_WorkThread mWorkThread = null;


	private boolean isRuningThead = true;

	/**
	 * Set by the receiver when a broadcast arrives during a pass; run checks it afterwards to
	 * decide whether to process the queue again.
	 */
	private boolean isNewsTask = false;

	/**
	 * True while M_WorkThread.run is executing; the handler and receiver read it to avoid starting
	 * a second worker.
	 */
	private boolean isRun = false;


	/**
	 * Delay between scheduled passes, 5 * 60 * 1000 = 300000 ms; setTimeSpan changes it for later
	 * reschedules.
	 */
	private int mTimeSpan = 5 * 60 * 1000;

	private final int HANDLER_START = 1;

	private final int	 HANDLER_STOP = 2;
	
	private final int HANDLER_CURRENTSTART = 3;
	
	public static String WORKERTHREADACTION = "com.whhwxw.WorkerThread.Receiver";

	 /**
	  * Built with the no-argument constructor, so its messages are handled on the looper of the
	  * thread that creates this object.
	  */
	 Handler m_handler = new Handler (){
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				// Starts a worker unless one is running, then queues itself again after mTimeSpan;
				// this forms the periodic cycle that stop breaks by removing pending HANDLER_START
				// messages.
				case HANDLER_START:{
					isRuningThead = true;
					if(isRun == false)
					{
						mWorkThread = new M_WorkThread(mContext);
						mWorkThread.start();
					}
					if(isRuningThead)
					{
						Message mes = obtainMessage();
						mes.what = HANDLER_START;
						sendMessageDelayed(mes,mTimeSpan);
					}
					break;
				}
				case HANDLER_STOP:{
					isRuningThead = false;
					break;
				}
				// One-off pass requested by a broadcast; unlike HANDLER_START it does not
				// reschedule.
				case HANDLER_CURRENTSTART:{
					if(isRun == false)
					{
						mWorkThread = new M_WorkThread(mContext);
						mWorkThread.start();
					}
					break;
				}
				}
				super.handleMessage(msg);
			}
		};
		
		/**
		 * Snapshot of one TaskStack row, so the cursor can move on before the request for that row
		 * is sent.
		 */
		private class TaskStackMode
		{
			public TaskStackMode(Cursor cur)
			{
				// Only the argument is null-checked; the values are read from the current row of
				// the shared currentCur, which is also the cursor doTask passes in.
				if(cur != null)
				{
					_StackID = currentCur.getInt(currentCur.getColumnIndex("StackID"));
					_ID = currentCur.getInt(currentCur.getColumnIndex("ID"));					
					_Action = currentCur.getInt(currentCur.getColumnIndex("Action"));
					_StackType = currentCur.getInt(currentCur.getColumnIndex("StackType"));
					_RequestURL = currentCur.getString(currentCur.getColumnIndex("RequestURL"));
					_Keys =	currentCur.getString(currentCur.getColumnIndex("Keys"));
					_Values = currentCur.getString(currentCur.getColumnIndex("Values"));					
					_Level = currentCur.getInt(currentCur.getColumnIndex("Level"));
					_IsRequest = currentCur.getInt(currentCur.getColumnIndex("IsRequest"));
					_Description = currentCur.getString(currentCur.getColumnIndex("Description"));
					_Data = currentCur.getString(currentCur.getColumnIndex("Data"));					
				}
			}
			int _StackID;
			int _ID;
			int _Action;
			int _StackType;
			String _RequestURL;
			String  _Keys;
			String _Values;
			int _Level;
			int _IsRequest;
			String _Description;
			String _Data;
		}


	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If a worker has already been created, a running pass is asked to repeat and an idle
			// worker gets a single extra pass. Before any worker exists, HANDLER_START begins the
			// periodic cycle.
			if(action.equals(WORKERTHREADACTION))
			{
				if(mWorkThread != null)
				{
					if(isRun)
					{
						isNewsTask = true;
					}
					else
					{
						Message mes = m_handler.obtainMessage();
						mes.what = HANDLER_CURRENTSTART;
						m_handler.sendMessage(mes);
					}
				}
				else if (mContext != null)
				{
					Message mes = m_handler.obtainMessage();
					mes.what = HANDLER_START;
					m_handler.sendMessage(mes);
				}
			}
		}
	};


	class M_WorkThread extends Thread
	{

	    private Context ctx ;
		public M_WorkThread(Context c)
		{
            ctx = c ;
		}

		public void Clear(String StackID)
    	{
    		SQLite_Manager mySQLManager = new SQLite_Manager(mContext);
    		mySQLManager.Delete("TaskStack", "StackID = ?",new String[]{StackID});
    		mySQLManager.Close();
    	}

	  /**
	   * Marks the row done by setting IsRequest to 2 for its StackID, which takes it out of
	   * getList's IsRequest = 1 query. It notifies G with the row's ID only when a row was
	   * actually updated.
	   */
	  public  void modifyIsRequest(TaskStackMode tsm )
	    {
	    	SQLite_Manager mySQLManager = new SQLite_Manager(mContext);
	    	ContentValues cv = new ContentValues();
	    	cv.put("IsRequest", 2);
	    	long count = mySQLManager.Update("TaskStack",cv,"StackID = ?",new String[] {tsm._StackID + ""});

	    	if(count >0)
	    	{
	    		G.notifyUpdateRequest(mContext,tsm._ID + "");
	    	}
	    	mySQLManager.Close();
	    }

		/**
		 * Posts to RequestURL with names and values from the comma-separated Keys and Values
		 * columns, paired by position; for example, Keys "a,b" with Values "1,2" sends a=1 and
		 * b=2. A reply whose success flag is false, or any exception, uses up one attempt with no
		 * pause. After 5 failed attempts it returns -1 and the row stays pending; otherwise it
		 * returns 0.
		 */
		int PostRequest(TaskStackMode tsm,String StackID)
		{

			int ret = 0;
			count = 0;
			{
				while(count <5)
				{
					try{

							String PostUrl = tsm._RequestURL;

							String values = tsm._Values;

							String[] key = tsm._Keys.split(",");

							Http_Manager http = new Http_Manager();

							String[] Value = values.split(",");

							JSONObject json = http.HttpPost(PostUrl, key, Value);

							boolean getReponse = json.getBoolean("success");

							if(getReponse == false)
							{
								count++;
								continue;
							}
							modifyIsRequest(tsm);
						}
					catch (IOException e) {
						count++;
						e.printStackTrace();
						continue;
					}
					catch (Exception e){
						count++;
						e.printStackTrace();
						continue;
					}
					break;
			}

			}

			if(count>= 5){   //action status1 失败
				ret = -1;
			}
			return ret;
		}

		/**
		 * Uploads the file whose path is stored in Values, sending TaskID, TaskFlowID and
		 * TaskFlowType from the JSON in Data as form fields. A missing file returns -2 without any
		 * attempt and leaves the row pending. A null RequestURL instead marks the row done and
		 * also returns -2.
		 */
		int UpLoadFile(TaskStackMode tsm,String StackID)
		{
			int ret = -2;
			SQLite_Manager mySQLManager = new SQLite_Manager(mContext);
			ContentValues cv = new ContentValues();

			String PostUrl = tsm._RequestURL;

			String PathName = tsm._Values;

			String Description = tsm._Description;

			String Data = tsm._Data;

			if(PostUrl == null)
			{
				modifyIsRequest(tsm);
				return ret;
			}
			File image = new File(PathName);
			if(!image.exists())
			{
					return ret;//关于图片的没有， 暂时不管了
			}
			String FileName = image.getName();
			String Filepath = image.getPath();
			// Every attempt, whether failed or skipped because the name is not .jpg, is followed
			// by a 10 second sleep; a successful upload breaks out before sleeping. A file not
			// ending in .jpg therefore uses all 5 attempts, about 50 s, and returns -1.
			ret = -1;count = 0;
			while (count < 5)
			{
				try {
						if(FileName.endsWith(".jpg"))
						{
							Log.d("upload","start upload" + FileName);
							JSONObject json = new JSONObject(Data);
							String TaskID = json.getString("TaskID");
							String TaskFlowID = json.getString("TaskFlowID");
							String TaskFlowType = json.getString("TaskFlowType");
							Map<String, String> params = new HashMap<String, String>();
							params.put("TaskID", TaskID);
							params.put("TaskFlowID", TaskFlowID);
							params.put("TaskFlowType", TaskFlowType);
							Map<String, File> files = new HashMap<String, File>();
							File f = new File(Filepath);
							files.put(Filepath, f);

							 String result = HttpFileUpTool.post(PostUrl, params, files);

							 boolean success = false;

							 // The reply counts as a success when it contains the text OK
							 // anywhere.
							 int flagOK = result.indexOf("OK");

							 if(flagOK >= 0)
							 {
								 success = true;
							 }

							 if(success)
							 {
								 modifyIsRequest(tsm);
								 break;
							 }
						}
						count++;
					}
					catch (Exception e) {count++; e.printStackTrace();}

				try {
					sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

		   }

			if(count>= 5)   //action status1 失败
			{
				ret = -1;
			}

			mySQLManager.Close();

			return ret;
		}

		/**
		 * The cursor is advanced before dispatch, so each row is handled once even though every
		 * branch continues. Action 1 posts, action 2 uploads and then pauses 1 s, and any other
		 * value is skipped. The cursor is closed when the loop ends.
		 */
		public void doTask()
		{
			while (currentCur != null && (!currentCur.isAfterLast()))
			{
				TaskStackMode tsm = new TaskStackMode(currentCur);
				currentCur.moveToNext();
				String id = String.valueOf(tsm._StackID);
				int action = tsm._Action;
				switch(action)
				{
				case 1:
				{
					PostRequest(tsm, id);
					continue;
				}
				case 2:
				{	
				    UpLoadFile(tsm, id);
				    try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    continue;
				}
				default:
				{
					continue;
				}
				}
			}
			if(currentCur != null)
			{
				currentCur.close();
			}
		}

		/**
		 * getList returns -1 for an empty queue, so no pass runs then. isNewsTask is cleared
		 * before the pass; if a broadcast sets it in the meantime, run calls itself to reload and
		 * process the queue again.
		 */
		public void run()
		{
			isRun = true;
			int count = getList();
			if(count > 0)
			{
				isNewsTask = false;
				doTask();
				if(isNewsTask)
				{
					run();
				}
			}
			isRun = false;
		}

	}

	WorkerThread(Service svc)
	{
		mContext = svc;
	}

	public void setTimeSpan(int time)
	{
		mTimeSpan = time;
	}

	public void start()
	{
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(WORKERTHREADACTION);
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);


		Message mes = m_handler.obtainMessage();
		mes.what = HANDLER_START;
		 m_handler.sendMessage(mes);
	}

	public void stop()
	{
		// Cancels any queued HANDLER_START so the periodic cycle ends; a pass that is already
		// running is not interrupted.
		this.mContext.unregisterReceiver(mBroadcastReceiver);
		m_handler.removeMessages(HANDLER_START);
		Message m = m_handler.obtainMessage();
		m.what = HANDLER_STOP;
		m_handler.sendMessage(m);
		
		if(currentCur != null)
		{
			currentCur.close();
		}
	}
	
	/**
	 * Cursor over pending rows, replaced by each getList call and read row by row by doTask and
	 * TaskStackMode.
	 */
	public  Cursor currentCur = null;
	
	/**
	 * Closes the previous cursor, then selects every column of rows with IsRequest = 1, ordered by
	 * Level ascending, and moves to the first row. Returns the row count, or -1 when there is no
	 * cursor or the query finds no rows.
	 */
	private int getList()
	{
		
		if(currentCur != null && !currentCur.isClosed())
		{
			currentCur.close();
		}
		
		int ccount =  -1;

		SQLite_Manager mySQLManager = new SQLite_Manager(mContext);


		currentCur  =  mySQLManager.Select("TaskStack",new String[]{"*"},"IsRequest = 1",new String[]{},null, null , "Level asc");


		if(currentCur != null)
		{
			if(currentCur.getCount() > 0)
			{
				ccount = currentCur.getCount();
			}

			currentCur.moveToFirst();

	
		}

		mySQLManager.Close();

		return ccount;
	}
}
