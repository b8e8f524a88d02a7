/*
 * onCreate sets the layout, configures the title bar and opens the service-construction tips
 * dialog; the back button it shows finishes the activity.
 */
package com.dradatra.location;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.SelfMobileCheck.R;
import com.dradatra.SelfMobileCheck.TipsDialog;

/**
 * Car insurance services screen; the services are not open yet, so it only shows the notice.
 */
public class ServiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_main);
		initTitleBar();
		TipsDialog.showDialog(this, TipsDialog.TIPSDIALOG_SERVICECONSTRUCTION);
	}

	public void initTitleBar() {
		// Title bar views are looked up inside serviceTitleBar, so the leftBtn and txt ids are
		// resolved within that container.
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.serviceTitleBar);
		Button backBtn = (Button) titlebar.findViewById(R.id.leftBtn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleTxt = (TextView) titlebar.findViewById(R.id.txt);
		titleTxt.setText("车险服务");
	}
}
