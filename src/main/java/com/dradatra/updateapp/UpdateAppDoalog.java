/*
 * Asks the user whether to install the new version that UpdateApp found and sends the answer back
 * through an UPDATEAPPACTION broadcast. The msg extra is MSG_STARTUPDATE for btn1 and
 * MSG_ENDUPDATE for btn2, and the dialog closes after either. The back key is consumed, so the
 * only way out is one of the two buttons.
 */
package com.dradatra.updateapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;

public class UpdateAppDoalog extends Activity{
	Button btn1,btn2;
	TextView text;
	ProgressBar  progressBar;
	Context mContext;
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appupdatedialog);
		mContext = this;
	    progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	    text = (TextView) findViewById(R.id.text1);
	    btn1 = (Button) findViewById(R.id.btn1);
	    btn2 = (Button) findViewById(R.id.btn2);
	    btn1.setOnClickListener(new Btn1OnClickListener());
	    btn2.setOnClickListener(new Btn2OnClickListener());
	    text.setText("检测到新版本，是否更新！");
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	         return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	private class Btn1OnClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v) {			
			// UpdateApp's receiver, registered in startUpdate, reads only the msg extra and turns
			// it into a handler message that starts the download.
			Intent mIntent = new Intent(UpdateApp.UPDATEAPPACTION);
	        mIntent.putExtra("yaner", "发送广播啊，有新的版本啊");
	        mIntent.putExtra("msg",UpdateApp.MSG_STARTUPDATE);
	        sendBroadcast(mIntent);
	        finish();
		}
    	
    }
    private class Btn2OnClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent(UpdateApp.UPDATEAPPACTION);
	        mIntent.putExtra("yaner", "结束更新");
	        mIntent.putExtra("msg",UpdateApp.MSG_ENDUPDATE);
	        sendBroadcast(mIntent);
	        finish();
		}  	
    }
}
