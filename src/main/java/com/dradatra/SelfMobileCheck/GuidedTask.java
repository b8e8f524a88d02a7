/*
 * Shows the steps of one task as a vertical column of buttons and opens GuidedTakePicture for a
 * chosen step. onCreate reads the task map passed in the starting intent under "map" and sets up
 * the title bar. onStart rebuilds the list each time the screen is shown, so it always reflects
 * the TaskStep row as it stands then. initList reads CurrentStep for the task's ID and enables
 * only the buttons up to that step. The start button and each step button pass the same task map
 * plus a step index to GuidedTakePicture.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class GuidedTask extends Activity
{
	private Context mContext;
	/**
	 * Number of step buttons, taken from the map's TaskStepCount; it also caps the step index sent
	 * by the start button.
	 */
	private int TaskStepCount;
	private ListView stepList;
	private HashMap<String,Object>taskMap;
	/**
	 * Index of the furthest step that can be opened, read from the CurrentStep column; it stays 0
	 * until a TaskStep row is found.
	 */
	private int mCurrentStep;
	private LinearLayout contentLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidedtask);
		mContext = this;
		Intent intent = getIntent();
		// The map must hold TaskFlowType, ID, TaskStepCount and CaseType, because their toString
		// calls throw NullPointerException when a key is missing.
		taskMap =(HashMap<String, Object>) intent.getSerializableExtra("map");
		initTitleBar();
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		TextView txt = (TextView) findViewById(R.id.guidedtask_txt_tips);
		// Only the "VIP理赔" flow type swaps in the compensation tip; every other type keeps the
		// layout's default text.
		if(taskMap.get("TaskFlowType").toString().equals("VIP理赔"))
			txt.setText(R.string.guidedtask_txt_tips_compensate);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs here rather than in onCreate so that coming back from GuidedTakePicture re-reads
		// the current step.
		initList();
	}
	
	public void initTitleBar()
	{
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titleBar);
		Button titleBackBtn = (Button) titlebar.findViewById(R.id.leftBtn);
		titleBackBtn.setVisibility(View.VISIBLE);
		titleBackBtn.setOnClickListener(titleBackBtnOnClickListener);
		Button titleRightBtn = (Button) titlebar.findViewById(R.id.rightBtn);
		titleRightBtn.setVisibility(View.VISIBLE);
		titleRightBtn.setOnClickListener(titleRightBtnOnClickListener);
		titleRightBtn.setText("开始");
		TextView txt = (TextView) titlebar.findViewById(R.id.txt);
		txt.setText("任务步骤");
	}
	
	public void initList()
	{
		 // Clearing first keeps repeated onStart calls from appending a second set of buttons.
		 contentLayout.removeAllViews();
		final LayoutInflater inflate = LayoutInflater.from(mContext);
		String ID = taskMap.get("ID").toString(); 
		String sql = "select * from TaskStep  where ID = ?";
		SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);
		Cursor cur = m_SQLManager.rawQuery(sql, new String[]{ID});
		if(cur != null)
		{
			// The loop count comes from the map, not the database, so the list from getStepData
			// must have at least this many entries or data.get(i) throws.
			TaskStepCount = Integer.valueOf(taskMap.get("TaskStepCount").toString());
			String TaskFlowType = taskMap.get("TaskFlowType").toString();
			String casetype = taskMap.get("CaseType").toString();
			List<HashMap<String,Object>>data = TaskManager.getStepData(TaskFlowType,casetype);
			// With no matching row, mCurrentStep keeps its earlier value.
			if(cur.moveToFirst())
				mCurrentStep = cur.getInt(cur.getColumnIndex("CurrentStep"));
			for(int i=0;i<TaskStepCount;i++)
			{
				RelativeLayout item = (RelativeLayout) inflate.inflate(R.layout.guidedtask_item, null);
				// The last item hides its image view, so nothing is drawn below the final step.
				if(i==TaskStepCount-1)
				{
					ImageView image = (ImageView) item.findViewById(R.id.image);
					image.setVisibility(View.GONE);
				}
				Button btn = (Button)item.findViewById(R.id.button);
				// The "title" entry holds a string resource id stored as text; it is parsed to an
				// int before getString looks it up.
				String title = getString(Integer.valueOf(data.get(i).get("title").toString()));
				btn.setText(title);
				// The tag carries the step index that buttonOnClickListener reads back.
				btn.setTag(i);
				btn.setOnClickListener(buttonOnClickListener);
				// Example: CurrentStep 2 with 5 steps enables buttons 0, 1 and 2 and disables 3
				// and 4.
				if(i>mCurrentStep)
				{
					btn.setEnabled(false);
				}
				contentLayout.addView(item);
			}
			// The cursor is closed only when the query returned one; the manager is closed on both
			// paths.
			cur.close();
		}
		m_SQLManager.Close();
	}
	
	 View.OnClickListener titleBackBtnOnClickListener = new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	GuidedTask.this.finish();
	        }
	    };
	    
	    View.OnClickListener titleRightBtnOnClickListener = new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	Intent intent = new Intent(mContext,GuidedTakePicture.class);
	    		intent.putExtra("map", taskMap);
	    		// Example: with 5 steps, a finished task with mCurrentStep 5 sends step 4, while
	    		// mCurrentStep 3 sends 3, so the index always stays within the button range.
	    		if(mCurrentStep>=TaskStepCount)
	    		{
	    			intent.putExtra("step",TaskStepCount-1);
	    		}
	    		else
	    			intent.putExtra("step",mCurrentStep);
	    		startActivity(intent);
	        }
	    };
	    
	   View.OnClickListener buttonOnClickListener = new View.OnClickListener()
	    {
	        public void onClick(View btn)
	        {
	        	// The tag was stored as an Integer in initList and comes back through toString.
	        	int step = Integer.valueOf(btn.getTag().toString());
	        	Intent intent = new Intent(mContext,GuidedTakePicture.class);
	    		intent.putExtra("map", taskMap);
	    		intent.putExtra("step", step);
	    		startActivity(intent);
	        }
	    };
}
