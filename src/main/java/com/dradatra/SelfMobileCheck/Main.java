/*
 * Lists the stored tasks of one task flow type, given by the "TaskFlowType" intent extra, and lets
 * the user open, create or delete them. setListAdapter joins the Task and TaskFlow tables into one
 * string map per row and gives the list to a TaskAdapter, and onStart rebuilds it each time.
 * Tapping a row forwards that row's map to GuidedTask. A long press deletes the task's database
 * rows and its case folder, then drops the row. While the activity is resumed, a broadcast
 * receiver redraws the list when a progress message arrives.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.adapter.TaskAdapter;
import com.dradatra.global.G;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Main extends Activity{
   
    private ListView list1;
    private Context mContext;
    
    /**
     * Broadcast action that the receiver registered in onResume listens for; a sender must use
     * this exact string for the list to redraw.
     */
    public static String PROGRESSRECEIVER = "com.whhwxw.SelfMobileCheck.Main.ProgressReceiver";
	private String CASETYPE;
	
	private final int MENU_EXIT =1;
	
	/**
	 * Item id added in onCreateContextMenu; onContextItemSelected does not check the id and treats
	 * any context item as delete.
	 */
	private final int CONTEXTMENU_LISTITEM_DELETE = 1;
	
	private TextView titleBarTxt;
	private Button titleBarLeftBtn;
	private Button createTaskBtn;
	
	AdapterView.OnItemClickListener list1OnItemClickListener = 
		new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> map = (HashMap<String,Object>) 
						parent.getAdapter().getItem(position);
				// The whole row map goes along, with every Task and TaskFlow column as a string
				// plus the display keys, so GuidedTask gets the task without querying again.
				Intent intent = new Intent(mContext,GuidedTask.class);
				intent.putExtra("map", map);
				startActivity(intent);
			}
		};	
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);  
        mContext = this;
        init();
     
        // savedInstanceState is not checked, so the tips dialog also appears when the activity is
        // re-created.
        TipsDialog.showDialog(mContext, TipsDialog.TIPSDIALOG_LOCATION);
        
    }
    
    @Override
    public void onStart(){
    	// Rebuilt from the database each time the activity becomes visible, so a task saved in
    	// CreateTask shows up when the user comes back.
    	setListAdapter();
    	super.onStart();
    }
    
    @Override
	public void onResume() {
		super.onResume();
   		IntentFilter myIntentFilter = new IntentFilter();
   		myIntentFilter.addAction(PROGRESSRECEIVER);
   		// Registered here and unregistered in onPause, so the two calls stay paired and the
   		// receiver only acts while this screen is in the foreground.
   		this.mContext.registerReceiver(this.mBroadcastReceiver, myIntentFilter);

	}
    
    @Override
    public void onPause(){
    	super.onPause();
    	this.mContext.unregisterReceiver(this.mBroadcastReceiver);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo) {
    		menu.setHeaderTitle("是否删除该任务！");
        	menu.add(0, CONTEXTMENU_LISTITEM_DELETE, 0,"删除");
    }
    
    @Override
    public boolean onContextItemSelected (MenuItem item){
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// position indexes the adapter's current rows, the same rows the long-pressed list shows.
		int position = info.position;

		TaskAdapter adapter = (TaskAdapter)list1.getAdapter();
		@SuppressWarnings("unchecked")
		HashMap<String,Object> map = (HashMap<String,Object>)adapter.getItem(position);
		// The database rows and files go first, using the map's TID, ID, CaseNo and TaskFlowType.
		// Then the adapter row is removed, and notifyDataSetChanged redraws the list without
		// querying again.
		deleteTask(map);
		
		adapter.removeItem(position);
		adapter.notifyDataSetChanged();
		return true;
    }
    
    
    public void init(){   	
        list1 = (ListView)findViewById(R.id.list1);
		list1.setOnItemClickListener(list1OnItemClickListener);
        registerForContextMenu(list1);
        //list1为空时显示的提示
        TextView tv = new TextView(this);
        tv.setText(R.string.main_list_emptyview_text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.titlecolor));
        tv.setTextSize(20);
        ViewGroup.LayoutParams params = 
        		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        // The empty-state view covers the whole content area. setEmptyView shows it only while the
        // adapter has no rows and hides the list during that time.
        addContentView(tv,params);
        list1.setEmptyView(tv);
        
        //标题栏加载
        RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.titleBar);
        titleBarLeftBtn = (Button)titlebar.findViewById(R.id.leftBtn);
        titleBarLeftBtn.setOnClickListener(titleBarLeftBtnOnClickListener);
        titleBarLeftBtn.setVisibility(View.VISIBLE);
        titleBarTxt = (TextView)titlebar.findViewById(R.id.txt);
        // The intent must carry TaskFlowType, because getStringExtra returns null when it is
        // missing and equals would then throw. Only "VIP查勘" gets the survey title; any other
        // value, such as "VIP理赔" from Page3, gets the claim title.
        if(getIntent().getStringExtra("TaskFlowType").equals("VIP查勘")==true)
        {
        	titleBarTxt.setText("自助查勘");
        }else{
        	titleBarTxt.setText("自助索赔");
        }
        createTaskBtn = (Button)titlebar.findViewById(R.id.rightBtn);
        createTaskBtn.setVisibility(View.VISIBLE);
        createTaskBtn.setText("新案件");
        createTaskBtn.setOnClickListener(createTaskBtnOnClickListener);
    }
    
    View.OnClickListener titleBarLeftBtnOnClickListener = 
    	new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();		
		}   	
    };
    
    View.OnClickListener createTaskBtnOnClickListener =
    	new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CreateTask.class);
				// Passes on the same flow type, so CreateTask works with the type this list shows.
				String TaskFlowType = getIntent().getStringExtra("TaskFlowType");
				intent.putExtra("TaskFlowType", TaskFlowType);
				startActivity(intent);
				
			}   		
    };
    
    public void setListAdapter(){
    	String TaskFlowType = getIntent().getStringExtra("TaskFlowType");
    	// Inner join on TID, filtered by the flow type bound as a parameter. f.* comes before t.*,
    	// so when both tables share a column name such as TID, the Task value is put into the map
    	// last and wins.
    	String sql = "select f.*,t.* from Task as t,TaskFlow as f" +
        		" where f.TID = t.TID and f.TaskFlowType = ?";
        		
        SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);
        Cursor cur = m_SQLManager.rawQuery(sql, new String[]{TaskFlowType});
        ArrayList<HashMap<String, Object>> list =new ArrayList<HashMap<String, Object>>();
       
        // A null cursor leaves the list empty, so the empty-state view appears.
        if(cur!=null){
        	//游标移动到开始
    	cur.moveToFirst();
        
        while(!cur.isAfterLast())
        {
        	int   count = cur.getColumnCount();
        	HashMap<String, Object> map = new HashMap<String, Object>();  
        	for(int i=0;i<count;i++){
        		// Each column is read with getString, so numbers arrive as strings. deleteTask
        		// later needs TID, ID, CaseNo and TaskFlowType to be among these keys.
        		map.put(cur.getColumnName(i),cur.getString(i)); 
        	}
        	
	      	// Extra keys for the row layout, copied from the CaseNo, CreateTime and CaseAddress
	      	// columns already in the map.
	      	map.put("text1",cur.getString(cur.getColumnIndex("CaseNo")));  
	    	map.put("text2",cur.getString(cur.getColumnIndex("CreateTime")));  
	    	map.put("text3",cur.getString(cur.getColumnIndex("CaseAddress")));  
	    	map.put("image",-1);  
	    	list.add(map);  
	    	cur.moveToNext();
        }
        
        cur.close();
        }
        m_SQLManager.Close();
        list1.setAdapter(new TaskAdapter(mContext,R.layout.tasklist,list));
    }
    
    public void deleteTask(HashMap<String,Object> map){
    	//删除任务记录
    	String TID = map.get("TID").toString();
    	String ID = map.get("ID").toString();
    	
    	SQLite_Manager mSQLite_Manager = new SQLite_Manager(mContext);

    	mSQLite_Manager.Delete("Task", "TID = ?", new String[]{TID});
    	
    	// The TaskFlow row is deleted by the map's ID value, while the Task rows are deleted by
    	// TID.
    	mSQLite_Manager.Delete("TaskFlow", "ID = ?", new String[]{ID});
    	mSQLite_Manager.Close();
    	
    	//删除文件
    	String CaseNo = map.get("CaseNo").toString();
    	String TaskFlowType = map.get("TaskFlowType").toString();
    	// The folder is STORAGEPATH, then CaseNo, then TaskFlowType. With CaseNo "C1" and type
    	// "VIP理赔", the path ends in "C1/VIP理赔/".
    	String path = G.STORAGEPATH+CaseNo+"/"+TaskFlowType+"/";
    	File file = new File(path);
    	G.deleteFile(file);
    }

   
       
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
    	@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			//进度更新
			if(action.equals(PROGRESSRECEIVER)){
				intent.getStringExtra("ID");
				
				// Only redraws the rows the adapter already holds and does not query again; a full
				// reload happens on the next onStart.
				TaskAdapter adapter = (TaskAdapter)list1.getAdapter();
				//在修改数据后，需要重新刷新ListView
				adapter.notifyDataSetChanged();
			}

		}

    };
    
 
    
}
