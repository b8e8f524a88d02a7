/*
 * Shows a web page in a JavaScript-enabled WebView, taking the page URL and the title-bar text
 * from the "url" and "title" extras of the launching intent. A progress layout appears when each
 * page starts and is hidden once loading reaches 100. Links load inside the same view, and the
 * back key steps back through the view's history before it closes the activity.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StorefrontSearch extends Activity{
	private static String requestURL="";
	private WebView web;
	private ProgressBar probar;
	private RelativeLayout prolayout;
	private Context mContext;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.storefrontsearch);
		initTopBar();
		prolayout=(RelativeLayout) findViewById(R.id.Progresslayout);
		probar=(ProgressBar) findViewById(R.id.probar);
		web=(WebView) findViewById(R.id.web);
		// Without this client, clicked links would be handed to an outside browser instead of
		// loading in this view.
		web.setWebViewClient(new MyWebViewClient());
		web.setWebChromeClient(new WebChromeClient(){

			public void onProgressChanged(WebView view, int newProgress) 
			{ 
				probar.setProgress(newProgress);
				// The progress layout is hidden at 100; onPageStarted shows it again for the next page.
				if (newProgress == 100) 
				{
					prolayout.setVisibility(View.GONE);
				}
			} 
		});
		WebSettings setting=web.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setLoadWithOverviewMode(true);
		
		// getStringExtra returns null when the intent has no "url" extra.
		web.loadUrl(getURL());

	}
	
	private void initTopBar()
	{
		RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.titleBar);
		Button leftBtn = (Button)titlebar.findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		
		leftBtn.setText("返回");
		leftBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
				
			}
		});
		
		TextView titleBarTxt = (TextView)titlebar.findViewById(R.id.txt);
		String title = this.getIntent().getStringExtra( "title" );
		titleBarTxt.setText(title);
	}
	
	public String getURL(){
		
	      return this.getIntent().getStringExtra("url");
	}
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {

		          // Once the history is empty, the default handling finishes the activity.
		          if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {

		           web.goBack();
		          
		            return true;

		          }

		            return super.onKeyDown(keyCode, event);

		    }

	 private class MyWebViewClient extends WebViewClient
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Loading the URL here and returning true keeps the navigation inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				super.onPageStarted(view, url, favicon);
				// Paired with the hide in onProgressChanged, so the layout shows for every page
				// that loads.
				prolayout.setVisibility(View.VISIBLE);
			}
			
			
			@Override
			public void onPageFinished(WebView view, String url) 
			{
			}
		}
	 
	 /**
	  * Reloading fires onPageStarted again, so the progress layout appears once more.
	  */
	 private void reload()
		{
		web.reload();
		}
}
