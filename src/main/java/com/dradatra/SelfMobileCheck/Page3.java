/*
 * Home screen with a five-tile grid whose taps open the report, survey, claim, car-service and
 * store-search screens, plus an options menu for the version log and exit. onCreate sets the
 * request address through G, builds the grid and starts NetService. exit stops that service,
 * clears G.ISLOGIN and finishes. The survey and claim tiles open Main with a TaskFlowType extra
 * when G.ISLOGIN is set, and open Login with the same extras otherwise.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatra.adapter.PageGirdViewAdapter;
import com.dradatra.global.G;
import com.dradatra.location.ServiceActivity;
import com.dradatra.service.NetService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page3 extends Activity {
	private GridView mGridView;
	private Context mContext;
	
	/**
	 * Tile ids stored under "tagid" in each grid map and matched in the click switch.
	 */
	private final int GIRDITEM_REPORT =1;
	private final int GIRDITEM_SURVER =2;
	private final int GIRDITEM_COMPENSATE =3;
	private final int GIRDITEM_OTHER = 4;
	private final int GIRDITEM_STOREFRONTS = 5;
	
	/**
	 * Options menu item ids; each item is added in its own group.
	 */
	protected final int MENU_VERSIONLOG = 1;
	protected final int MENU_EXIT=2;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page3);
        mContext = this;
        // Runs before any tile can be tapped; the store tile reads G.RequestAddress when it builds
        // its URL.
        G.setRequestAddress(this);
        initTitleBar();
        
        mGridView = (GridView)findViewById(R.id.mGridView);
        mGridView.setOnItemClickListener(mGridViewOnItemClickListener);
        setGridViewAdapter();
        //start 本地服务
        Intent i = new Intent(this,NetService.class);
        // Started in each onCreate; calling startService while the service is already running only
        // delivers another start request.
        startService(i);
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	    
	@Override
    public boolean onCreateOptionsMenu(Menu menu){    	    	
		menu.add(0,MENU_VERSIONLOG, 0, R.string.menu_versionlog);
		menu.add(1,MENU_EXIT, 1, R.string.menu_exit);	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		switch(item.getItemId()){
			case MENU_VERSIONLOG:
				showVersionLog();
				break;
			case MENU_EXIT:
				exit();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    public void initTitleBar(){
        RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.titleBar);
        TextView txt = (TextView)titlebar.findViewById(R.id.txt);
        txt.setText(R.string.app_name);
        Button rightBtn = (Button)titlebar.findViewById(R.id.rightBtn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("退出");
        rightBtn.setOnClickListener(rightBtnClickListener);
        // The bar is filled in and then hidden, so its exit button is not shown; exit stays
        // reachable from the options menu.
        titlebar.setVisibility(View.GONE);
    }
	
	View.OnClickListener rightBtnClickListener = 
		new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				exit();
				finish();
			}				
		};
		
	//初始化GridView 
    public void setGridViewAdapter(){
    	ArrayList<HashMap<String, Object>> data =new ArrayList<HashMap<String, Object>>();
        
        HashMap<String, Object> map1 = new HashMap<String, Object>();  
        map1.put("imageView1",R.drawable.page_report);
        map1.put("textView1", "一键报案");  
        // The click switch dispatches on tagid, not on grid position.
        map1.put("tagid", GIRDITEM_REPORT);  
        data.add(map1);  
        
        HashMap<String, Object> map2 = new HashMap<String, Object>();  
        map2.put("imageView1",R.drawable.page_surver);
        map2.put("textView1", "自助查勘");  
        map2.put("tagid", GIRDITEM_SURVER);  
        data.add(map2);  
        
        HashMap<String, Object> map3 = new HashMap<String, Object>();  
        map3.put("imageView1",R.drawable.page_compensate);
        map3.put("textView1", "自助索赔");  
        map3.put("tagid", GIRDITEM_COMPENSATE);  
        data.add(map3);  
        
        HashMap<String, Object> map4 = new HashMap<String, Object>();  
        map4.put("imageView1",R.drawable.page_other);
        map4.put("textView1", "车险服务");  
        map4.put("tagid", GIRDITEM_OTHER);  
        data.add(map4);
        
        HashMap<String, Object> map5 = new HashMap<String, Object>();  
        map5.put("imageView1",R.drawable.page_storefronts);
        map5.put("textView1","门店查询");  
        map5.put("tagid", GIRDITEM_STOREFRONTS);  
        data.add(map5);
        
        PageGirdViewAdapter gvAdapter = new PageGirdViewAdapter(
        							mContext,R.layout.page3_gridview_adapter,data);
        mGridView.setAdapter(gvAdapter);
    }
    
  //GridView单击事件
  	AdapterView.OnItemClickListener mGridViewOnItemClickListener = 
  		new AdapterView.OnItemClickListener(){

  			@Override
  			public void onItemClick(AdapterView<?> parent, View view,
  					int position, long id) {
  				PageGirdViewAdapter adapter = (PageGirdViewAdapter) parent.getAdapter();
  				@SuppressWarnings("unchecked")
  				HashMap<String,Object> map = (HashMap<String,Object>) adapter.getItem(position);
  				// tagid is stored as an Integer, so going through toString and valueOf gives back
  				// the same int.
  				int tagid = Integer.valueOf(map.get("tagid").toString());
  				switch(tagid){
  					//一键报案
  					case GIRDITEM_REPORT:
  						Intent REPORTIntent = new Intent(mContext,ReportCase.class);
  						startActivity(REPORTIntent);
  						break;
  					//自助查勘	
  					case GIRDITEM_SURVER:
  						Intent SURVERIntent =new Intent();
  						SURVERIntent.putExtra("TaskFlowType","VIP查勘");
  						// Both account tiles pass the target class as the "classname" extra along
  						// with the flow type. setClass then picks Main when G.ISLOGIN is true and
  						// Login otherwise.
  						SURVERIntent.putExtra("classname",Main.class);
  						if(G.ISLOGIN){
  							SURVERIntent.setClass(mContext,Main.class);
  						}else{
  							SURVERIntent.setClass(mContext,Login.class);
  						}
  						
  						startActivity(SURVERIntent);
  						break;
  					//自助索赔
  					case GIRDITEM_COMPENSATE:
  						// The Main target given in this constructor is replaced by whichever
  						// setClass call runs below.
  						Intent COMPENSATEIntent = new Intent(mContext,Main.class);
  						COMPENSATEIntent.putExtra("TaskFlowType","VIP理赔");
  						COMPENSATEIntent.putExtra("classname",Main.class);
  						if(G.ISLOGIN){
  							COMPENSATEIntent.setClass(mContext,Main.class);
  						}else{
  							COMPENSATEIntent.setClass(mContext,Login.class);  	
  						}
  						
  						startActivity(COMPENSATEIntent);
  						break;
  					//车险服务
  					case GIRDITEM_OTHER:
  						Intent OTHERIntent = new Intent(mContext,ServiceActivity.class);
  						startActivity(OTHERIntent);
  						break;
  					//门店查询
  					case GIRDITEM_STOREFRONTS:
  						String url = "http://"+G.RequestAddress+
  								"/InsuranceService/Store.aspx";
						Intent STOREFRONTSIntent = new Intent(mContext,
								                        StorefrontSearch.class);
						STOREFRONTSIntent.putExtra("url", url);
						// The tile's own label becomes the title passed to StorefrontSearch.
						STOREFRONTSIntent.putExtra("title", 
								map.get("textView1").toString());
  						startActivity(STOREFRONTSIntent);
  						break;
  					default:
  						break;
  				}
  			}   		
  		};
  		
  	public void showVersionLog(){
  		String aboutMsg="";
    	InputStream is = this.getResources().openRawResource(R.raw.updatelog); 
    	if(is!=null){
    		BufferedReader reader;
    		try {
    			// The raw file is decoded as GBK and its lines are joined with no separator, so
    			// the file's line breaks are gone before parsing.
    			reader = new BufferedReader(new InputStreamReader(is,"GBK"));
    			StringBuilder sb = new StringBuilder();
    			String line;
				while ((line=reader.readLine())!=null) {
					sb.append(line);    
				}
														
				// Every backslash is doubled first, so a backslash in the file reaches the text as
				// a literal backslash instead of starting a JSON escape.
				JSONObject verInfo = new JSONObject(sb.substring(0).replace("\\", "\\\\"));
				is.close();
				aboutMsg="";
				//获取当前版本信息
				JSONArray jsons = verInfo.getJSONArray("versionInfo");
				// The last array element is treated as the current version and shown first. With
				// three entries, index 2 is shown as current, then the loop below shows index 1
				// and then 0.
				if(jsons.length()>0)
				{
					aboutMsg = aboutMsg+"当前版本编号:"+jsons.getJSONObject(jsons.length()-1).getString("version")+"\n";
			    	aboutMsg = aboutMsg+"版本日期:"+jsons.getJSONObject(jsons.length()-1).getString("date")+"\n";
					aboutMsg = aboutMsg+"更新内容:"+jsons.getJSONObject(jsons.length()-1).getString("content")+"\n";
					aboutMsg = aboutMsg+"\n\n";
				}
				//显示历史版本信息
				for(int i=(jsons.length()-2);i>=0;i--)
				{
					aboutMsg = aboutMsg+"版本编号:"+jsons.getJSONObject(i).getString("version")+"\n";
				    aboutMsg = aboutMsg+"版本日期:"+jsons.getJSONObject(i).getString("date")+"\n";
					aboutMsg = aboutMsg+"更新内容:"+jsons.getJSONObject(i).getString("content")+"\n";
					aboutMsg = aboutMsg+"\n\n";
				}	
			} catch (IOException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}catch(Exception e)
    		{
    			
    		}
    	}
    	
    	// The dialog is shown even when aboutMsg is empty.
    	AlertDialog.Builder dialog=new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.menu_versionlog_dialogTitle);
        dialog.setMessage(aboutMsg);
        dialog.setPositiveButton("确定", null);
        dialog.show();
  	}
  	
  	public void exit(){
  		//退出服务
  		Intent i = new Intent(this,NetService.class);
        // Stops the service started in onCreate. Clearing the login flag makes the survey and
        // claim tiles go through Login again.
        stopService(i);
       
        G.ISLOGIN = false;
        finish();
  	}
}
