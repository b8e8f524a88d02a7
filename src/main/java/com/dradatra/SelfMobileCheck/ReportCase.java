/*
 * Offers three buttons, each of which places a phone call at once to a number kept in string
 * resources, plus a helper that opens the SMS composer. Each button's listener builds an
 * ACTION_CALL intent with a tel: URI, and onCreate only wires up the title bar and the buttons.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 类名：ReportCase.java 
 * 描述：一键报案，调用打电话
 */
public class ReportCase extends Activity{ 
    private Context mContext;
    // 单击返回按钮时触发
    View.OnClickListener titleBarLeftBtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    //点击拨打110
    View.OnClickListener call110BtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) { 
        	String num = getString(R.string.phone110);
	        // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission.
	        // The number here comes from resource phone110.
	        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));  
            startActivity(phoneIntent);  
        }
    }; 
  //点击拨打120
    View.OnClickListener call120BtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) { 
        	String num = getString(R.string.phone120);
	        // Same call pattern, with the number from resource phone120.
	        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));  
            startActivity(phoneIntent);  
        }
    }; 
  //点击拨打内部人员
    View.OnClickListener callPingANMsgBtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) { 
        	// Same call pattern, with the number from resource phonePingAn.
        	String num = getString(R.string.phonePingAn);
	        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));  
            startActivity(phoneIntent);  
        }
    }; 
	/*
	 * 屏幕载入方法
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportcase);
		
		mContext = this;
		//自定义标题栏
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titleBar);
		//设置标题栏的按钮等
		Button titleBarLeftBtn = (Button)titlebar.findViewById(R.id.leftBtn);
		// The back button only finishes this screen.
		titleBarLeftBtn.setOnClickListener(titleBarLeftBtnOnClickListener);
		titleBarLeftBtn.setVisibility(View.VISIBLE);
		TextView titlebarTxt = (TextView) titlebar.findViewById(R.id.txt);
		titlebarTxt.setText("一键报案");
		
		ImageButton call110Btn = (ImageButton)findViewById(R.id.call110Btn);
		call110Btn.setOnClickListener(call110BtnOnClickListener);
		
		ImageButton call120Btn = (ImageButton)findViewById(R.id.call120Btn);
		call120Btn.setOnClickListener(call120BtnOnClickListener);
		
		ImageButton callPingANMsgBtn = (ImageButton)findViewById(R.id.callPingANMsgBtn);
		callPingANMsgBtn.setOnClickListener(callPingANMsgBtnOnClickListener);
		
		
	}

	/**
	 * Opens a compose screen instead of sending directly. The smsto: URI and the address extra
	 * both carry num, and sms_body pre-fills the message text.
	 */
	public void sendMessage(String num, String msg) {
		// 使用短信编辑界面编辑短信
		Uri smsToUri = Uri.parse("smsto:" + num);
		Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);
		mIntent.putExtra("sms_body", msg);
		mIntent.putExtra("address", num);
		ReportCase.this.startActivity(mIntent);
	}
  
	
}
