/*
 * Signs a user in against the server and then forwards to the screen that asked for login. The
 * login button checks that both fields are non-blank, hashes the password with MD5 and gives
 * LoginThread a request map together with a LoginCallBack holding a second map. The callback's
 * beforeThread and afterThread methods post to a Handler, so dialogs and navigation run on the UI
 * thread. On success the callback stores the user profile, starts PushService, sets G.ISLOGIN and
 * opens the class named in the starting intent's classname extra, passing TaskFlowType along. The
 * register button opens RegisterAccount and fills the user name with the CarNum it returns.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.global.G;
import com.dradatra.login.ILoginThreadListeners;
import com.dradatra.login.LoginThread;
import com.dradatra.pushservice.PushService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity
{
	private EditText uNameTxt;
	private EditText uPwdTxt;
	private Button loginBtn;
	private Context mContext;
	private ProgressDialog dialog;
	/**
	 * Request code for RegisterAccount, matched in onActivityResult.
	 */
	private final int RESULT_REGISTER =101;
	View.OnClickListener leftBtnOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
          Login.this.finish();
        }
    };
    
    View.OnClickListener rightBtnOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	Intent intent = new Intent(mContext,RegisterAccount.class);
        	Login.this.startActivityForResult(intent, RESULT_REGISTER);
        }
    };
    
    View.OnClickListener loginBtnOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	String name = uNameTxt.getText().toString();
        	String pwd = uPwdTxt.getText().toString();
        	// trim is used only for the blank check; the untrimmed values are what is sent.
        	if(name.trim().equals("") || pwd.trim().equals(""))
        	{
        		Bundle b = new Bundle();
        		b.putString(TipsDialog.DIALOG_MESSAGE, "帐号密码不能为空");
        		TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT,b);
        		return;
        	}
        	MD5 md5 = new MD5();
			String md5pwd = md5.toMd5(pwd);
			String uclass ="3";
			 // map is the request sent to the URL. map1 goes to the callback, and afterThread
			 // reads only its username.
			 Map<String, String> map = new HashMap<String, String>();
			 Map<String, String> map1 = new HashMap<String, String>();
			 G.getPhoneCurrentTime();
			 String URL = G.REQUESTURL+"/Login";
			 map.put("username",name);
			 map.put("password",md5pwd);
			 map.put("userclass", uclass);
			 // The request carries an empty imei; on success the profile stores the value returned
			 // by G.getDeviceId.
			 map.put("imei", "");
			 
			 map1.put("username", name);
			 map1.put("password", pwd);
			 map1.put("md5password", md5pwd);
			 map1.put("userclass", uclass);
			 LoginThread mLoginThread = new LoginThread(map, URL,new LoginCallBack(map1));
			 mLoginThread.start();
        }
    };
    
    
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mContext = this;
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titleBar);
		Button leftBtn = (Button) titlebar.findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(leftBtnOnClickListener);
		Button rightBtn = (Button) titlebar.findViewById(R.id.rightBtn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("注册");
		rightBtn.setOnClickListener(rightBtnOnClickListener);
		TextView txt = (TextView) titlebar.findViewById(R.id.txt);
		txt.setText("登录");
		uNameTxt =(EditText) findViewById(R.id.uNameTxt);
		uPwdTxt = (EditText) findViewById(R.id.uPwdTxt);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(loginBtnOnClickListener);
		// Fields are filled from whatever G.LoadUserPreferences returns; a null bundle leaves them
		// empty.
		Bundle userInfoBundle = G.LoadUserPreferences(mContext);
		if(userInfoBundle!=null)
		{
			uNameTxt.setText(userInfoBundle.getString("UserName"));
			uPwdTxt.setText(userInfoBundle.getString("PassWord"));
		}
		//显示登录提示
		Intent requestIntent = getIntent();
		String TaskFlowType = requestIntent.getStringExtra("TaskFlowType");
		// The classname extra is required, because cls.equals throws on null. For Main, "VIP查勘"
		// gets the survey tip and any other TaskFlowType gets the compensation tip.
		Class cls = (Class) requestIntent.getSerializableExtra("classname");
		if(cls.equals(Main.class))
		{
			if(TaskFlowType.equals("VIP查勘"))
				TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ATTENTION_SURVEY);
			else
				TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ATTENTION_COMPENSATE);
		}
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled registration leaves both fields as they were.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch (requestCode) 
			{
			case RESULT_REGISTER:
				String CarNum = data.getStringExtra("CarNum");
				uNameTxt.setText(CarNum);
				// The password is cleared because the returned account is a different one from
				// what was typed.
				uPwdTxt.setText("");
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class LoginCallBack implements ILoginThreadListeners
	{
		private ProgressDialog loginPro;
		/**
		 * The Handler is created when the click listener builds the callback, so it belongs to the
		 * UI thread.
		 */
		private Handler loginHandler = new Handler();
		private Map<String, String> _map;
		public LoginCallBack(Map<String, String> map)
		{
			this._map = map;
		}
		public void beforeThread() 
		{
			loginHandler.post(new Runnable() {
				 public void run() 
				 {
						// The dialog is created inside the posted runnable and kept in a field so
						// afterThread can dismiss it.
						loginPro = new ProgressDialog(mContext);
						loginPro.setMessage("正在登录...");
						loginPro.setCancelable(false);
						loginPro.show();
				 }
			});
		}
		public void afterThread(final String result) 
		{
			loginHandler.post(new Runnable() {
				 public void run() 
				 {
					 try 
					 {
						 // Expected result: an object with a boolean "success" and a "msg". On
						 // success, msg is a string holding a JSON array whose first element is
						 // the user record; on failure, msg is plain text shown to the user.
						 JSONObject json = new JSONObject(result);
						 if(json.getBoolean("success")) 
						 {
							 JSONObject userjson = new JSONArray(json.getString("msg")).getJSONObject(0);
							 Bundle userBundle = new Bundle();
							 userBundle.putString("UserName", _map.get("username").toString());
							 // The saved plain password is overwritten with an empty string; only
							 // the server-supplied hash is kept.
							 userBundle.putString("PassWord", "");//不保存明文密码，并清除以前保存的
							 userBundle.putString("PUSHID", _map.get("username").toString());
							 userBundle.putString("MD5PassWord", userjson.getString("PassWord"));
							 userBundle.putString("UserID", userjson.getString("UserID"));
							 userBundle.putString("RealName", userjson.getString("RealName"));
							 userBundle.putString("CarNum", userjson.getString("CarNum"));
							 userBundle.putString("Groups", userjson.getString("Groups"));
							 userBundle.putString("IMEI", G.getDeviceId(mContext));
							 userBundle.putString("Telephone", userjson.getString("Telephone"));
							 userBundle.putString("PriorityNum", userjson.getString("PriorityNum"));
							 userBundle.putString("VipClass", userjson.getString("VipClass"));
							 userBundle.putString("ThirdOrgan", userjson.getString("ThirdOrgan"));
							 G.CreateUserPreferences(mContext, userBundle);
							 G.PUSHID = _map.get("username").toString();
							 Intent push = new Intent(mContext,PushService.class);
							 // The push host is the host part of G.REQUESTURL, and the port comes
							 // from the integer resource app_PushPort found by name. If that
							 // resource is missing, getInteger throws and the catch below shows
							 // the error tip.
							 push.putExtra("ip", Uri.parse(G.REQUESTURL).getHost());
							 push.putExtra("port", getResources().getInteger(getResources().getIdentifier("app_PushPort", "integer", getPackageName())));
							 push.putExtra("userid", G.PUSHID);
							 startService(push);
							 G.ISLOGIN = true;
							 Intent requestIntent = getIntent();
							 // This is the same classname extra read in onCreate; TaskFlowType is
							 // forwarded only when present.
							 Class cls = (Class) requestIntent.getSerializableExtra("classname");
							 Intent i = new Intent(mContext,cls);
							 String TaskFlowType = requestIntent.getStringExtra("TaskFlowType");
							 if(TaskFlowType!=null)
								i.putExtra("TaskFlowType",TaskFlowType );
							 startActivity(i);
							 // Finishing removes the login screen, so Back from the target does
							 // not return here.
							 Login.this.finish();
						 }
						 else
						 {
							 String msg = json.getString("msg");
							 Bundle b = new Bundle();
							 b.putString(TipsDialog.DIALOG_MESSAGE, msg);
							 TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT,b);
						 }
						} catch (Exception e) {
							e.printStackTrace();
							Bundle b = new Bundle();
			        		b.putString(TipsDialog.DIALOG_MESSAGE, "登录异常!");
			        		TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_ALERT,b);
						}finally
						{
							// The dialog is dismissed on every outcome. The null check covers the
							// case where beforeThread never ran, and resetting the field stops a
							// second dismiss.
							if(loginPro!=null)
							{
								loginPro.dismiss();
								loginPro = null;
							}
						}
				 }
			});
		}
	}
    
}
