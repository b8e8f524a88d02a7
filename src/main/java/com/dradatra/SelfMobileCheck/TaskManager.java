/*
 * Creates and tracks claim tasks for the signed-in user. creatTaskMain posts a task built from
 * stored user preferences and the current location to the server and copies the server's task row
 * into the local Task table. It then calls creatTaskFlow, which posts a task flow, stores it in
 * TaskFlow and seeds a TaskStep row under the same ID. Static helpers push a flow's state to the
 * server and the local row, read a flow joined with its task, read its current step, and pick one
 * of four static step lists by flow type and case type. Requests carry their columns as
 * "key=value" pairs joined by "^".
 */
package com.dradatra.SelfMobileCheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.dradatra.global.G;
import com.dradatra.location.BaiduLocation;
import com.dradatra.network.Http_Manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskManager {
	
	/**
	 * These two case-type strings and the two flow-type strings below are matched with equals in
	 * creatTaskFlow and getStepData, so a caller must pass them exactly as written here.
	 */
	public final static String TASK_CASETYPE_SINGLE = "单方事故";
	public final static String TASK_CASETYPE_MUCH = "双方事故";
	public final static String TASKFLOWTYPE_SURVEY = "VIP查勘";
	public final static String TASKFLOWTYPE_COMPENSATE = "VIP理赔";
	public final static String GARAGETYPE_COMPREHENSIVE = "综合修理厂";
	public final static String GARAGETYPE_4S = "4S店";
	
	//VIP查勘
	public final static int TASK_SURVEY_STEPCOUNT_SINGLE = 7;
	/**
	 * Each count equals the number of entries in the matching step list below (7, 11, 4 and 5,
	 * each list ending with the shared upload step), and creatTaskFlow stores the count as
	 * TaskStepCount, so a list and its count must change together.
	 */
	public final static int TASK_SURVEY_STEPCOUNT_MUCH = 11;
	
	//VIP理赔
	public final static int TASK_COMPENSATE_SINGLE_STEPCOUNT = 4;
	public final static int TASK_COMPENSATE_MUCH_STEPCOUNT = 5;
	
	private Context mContext;
	/**
	 * Set once by the constructor; these four values are read only by creatTaskMain, while
	 * mContext is also used by creatTaskFlow.
	 */
	private String taskFlowType;
	private String caseType;
	private String caseNo;
	private String garageType;
	
	/**
	 * Each entry is a map from addStepData holding resource ids under title, msg and img, in step
	 * order; the list is created before its static block runs, so the block can fill it.
	 */
	public static List<HashMap<String,Object>> TASK_STEPCOUNT_SINGLE_DATA = new ArrayList<HashMap<String,Object>>();
	static{
		addStepData(TASK_STEPCOUNT_SINGLE_DATA, R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE0, R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG0, R.drawable.task_survey_single_step0);
		addStepData(TASK_STEPCOUNT_SINGLE_DATA, R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE1, R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG1, R.drawable.task_survey_single_step1);
		addStepData(TASK_STEPCOUNT_SINGLE_DATA, R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE2, R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG2, R.drawable.task_survey_single_step2);
		addStepData(TASK_STEPCOUNT_SINGLE_DATA, R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE3, R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG3, R.drawable.task_survey_single_step3);
		addStepData(TASK_STEPCOUNT_SINGLE_DATA, R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE4, R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG4, R.drawable.task_survey_single_step4);
		addStepData(TASK_STEPCOUNT_SINGLE_DATA, R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE5, R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG5, R.drawable.task_survey_single_step5);
		addStepData(TASK_STEPCOUNT_SINGLE_DATA, R.string.stepUploadTitleMsg,R.string.stepSurveyUploadContentMsg,R.drawable.icon);
	}
	public static List<HashMap<String,Object>> TASK_STEPCOUNT_MUCH_DATA = new ArrayList<HashMap<String,Object>>();
	static{
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE0, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG0, R.drawable.task_survey_much_step0);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE1, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG1, R.drawable.task_survey_much_step1);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE2, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG2, R.drawable.task_survey_much_step2);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE3, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG3, R.drawable.task_survey_much_step3);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE4, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG4, R.drawable.task_survey_much_step4);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE5, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG5, R.drawable.task_survey_much_step5);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE6, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG6, R.drawable.task_survey_much_step6);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE7, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG7, R.drawable.task_survey_much_step7);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE8, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG8, R.drawable.task_survey_much_step8);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.TASK_STEPCOUNT_MUCH_DATA_TITLE9, R.string.TASK_STEPCOUNT_MUCH_DATA_MSG9, R.drawable.task_survey_much_step9);
		addStepData(TASK_STEPCOUNT_MUCH_DATA, R.string.stepUploadTitleMsg,R.string.stepSurveyUploadContentMsg,R.drawable.icon);
	}
	
	public static List<HashMap<String,Object>>  TASK_COMPENSATE_SINGLE_DATA = new ArrayList<HashMap<String,Object>>();
	static{
		addStepData(TASK_COMPENSATE_SINGLE_DATA, R.string.TASK_COMPENSATE_SINGLE_DATA_TITLE0, R.string.TASK_COMPENSATE_SINGLE_DATA_MSG0, R.drawable.task_compensate_single_step0);
		addStepData(TASK_COMPENSATE_SINGLE_DATA, R.string.TASK_COMPENSATE_SINGLE_DATA_TITLE1, R.string.TASK_COMPENSATE_SINGLE_DATA_MSG1, R.drawable.task_compensate_single_step1);
		// This compensation step reuses the last survey-step image rather than an image of its
		// own.
		addStepData(TASK_COMPENSATE_SINGLE_DATA, R.string.TASK_COMPENSATE_SINGLE_DATA_TITLE2, R.string.TASK_COMPENSATE_SINGLE_DATA_MSG2, R.drawable.task_survey_single_step5);
		addStepData(TASK_COMPENSATE_SINGLE_DATA, R.string.stepUploadTitleMsg,R.string.stepCompensateUploadContentMsg,R.drawable.icon);
	}
	public static List<HashMap<String,Object>>  TASK_COMPENSATE_MUCH_DATA = new ArrayList<HashMap<String,Object>>();
	static{
		addStepData(TASK_COMPENSATE_MUCH_DATA, R.string.TASK_COMPENSATE_MUCH_DATA_TITLE0, R.string.TASK_COMPENSATE_MUCH_DATA_MSG0, R.drawable.task_compensate_much_step0);
		addStepData(TASK_COMPENSATE_MUCH_DATA, R.string.TASK_COMPENSATE_MUCH_DATA_TITLE1, R.string.TASK_COMPENSATE_MUCH_DATA_MSG1, R.drawable.task_compensate_much_step1);
		addStepData(TASK_COMPENSATE_MUCH_DATA, R.string.TASK_COMPENSATE_MUCH_DATA_TITLE2, R.string.TASK_COMPENSATE_MUCH_DATA_MSG2, R.drawable.task_compensate_much_step2);
		addStepData(TASK_COMPENSATE_MUCH_DATA, R.string.TASK_COMPENSATE_MUCH_DATA_TITLE3, R.string.TASK_COMPENSATE_MUCH_DATA_MSG3, R.drawable.task_survey_single_step5);
		addStepData(TASK_COMPENSATE_MUCH_DATA, R.string.stepUploadTitleMsg,R.string.stepCompensateUploadContentMsg,R.drawable.icon);
	}
	
	/**
	 * Nothing is checked here; a null caseno makes creatTaskMain throw at its prefix check, which
	 * sits outside its try block.
	 */
	public TaskManager(Context ctx, String casetype, String taskflowtype , String caseno , String GarageType){
		mContext = ctx;
		caseType = casetype;
		caseNo = caseno;
		taskFlowType = taskflowtype;
		garageType = GarageType;
	}
 
	/**
	 * Returns null if HttpPost throws, the raw CreateTask response if success is false or a later
	 * local step fails or throws, and otherwise whatever creatTaskFlow returns for the new task.
	 */
	public JSONObject creatTaskMain(){
		JSONObject json = null;
		// Missing preference keys give null, which string concatenation below sends as the text
		// "null".
		Bundle b = G.LoadUserPreferences(mContext);
		String carNum = b.getString("CarNum");
		String carOwnerName = b.getString("RealName");
		String carOwnerPhone = b.getString("Telephone");
		String frontOperator = b.getString("UserName");
		String userName = b.getString("UserName");
		String userID = b.getString("UserID");
		String time = G.getPhoneCurrentTime();
		String caseAddress = BaiduLocation.LOCATION_ADDRESS;
		String latitude = BaiduLocation.LOCATION_LATITUDE;
		String longitude = BaiduLocation.LOCATION_LONGITUDE;
		 
		String CaseNo = caseNo;		
		// Adds the "00-" prefix unless it is already at the start, e.g. "1234" becomes "00-1234"
		// while "00-1234" is kept unchanged.
		if (caseNo.indexOf("00-") !=0 ){
			CaseNo = "00-" +caseNo;
		}
		 
		// Builds e.g. "CaseNo=00-1234^TaskType=vip^CarOwnerName=..." with values appended as they
		// are.
		StringBuffer fields = new StringBuffer();  
		fields.append("CaseNo="+CaseNo);  
		fields.append("^");   
		fields.append("TaskType=vip");    
		fields.append("^");  
		fields.append("CarOwnerName="+carOwnerName);
		fields.append("^");  
		fields.append("CarOwnerPhone="+carOwnerPhone);
		fields.append("^");  
		fields.append("FrontOperator="+frontOperator);
		fields.append("^");  
		fields.append("CarNum="+carNum);	        
		fields.append("^");  
		fields.append("CaseAddress="+caseAddress);
		fields.append("^");  
		fields.append("Latitude="+latitude);
		fields.append("^");  
		fields.append("Longitude="+longitude);
		fields.append("^");  
		fields.append("CaseType="+caseType);
		fields.append("^");  
		// The same phone time is used for both SurveyTime and ReportTime.
		fields.append("SurveyTime="+time);	    //查勘员提交报告时间   
		fields.append("^");  
		fields.append("ReportTime="+time);		//车主报案时间  
		fields.append("^");  
		fields.append("GarageType="+garageType); 
		
		String URL = G.REQUESTURL + "/CreateTask";		
		// Keys and Values are paired by index, so both arrays must keep the same order and length.
		String []Keys ={"fields","username","caseno","taskflowtype"};  
		String []Values ={fields.toString(),userName,CaseNo,taskFlowType};  
 
		Http_Manager http = new  Http_Manager();
		try { 
			json = http.HttpPost(URL, Keys, Values);
			
			// A null response or a missing success key throws here and lands in the catch below.
			if (json.getBoolean("success")){				
				String msg = json.getString("msg");
				// For CreateTask, msg is a JSON array text; its first element is the created task,
				// and an empty array throws at getJSONObject(0).
				JSONArray jsonarry = new JSONArray(msg);				
				JSONObject taskJson = jsonarry.getJSONObject(0);	
				
				// The local Task row is filled from the server's returned values, not from the
				// values sent above.
				SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);	
				ContentValues cv = new ContentValues();
				
				String taskid = taskJson.getString("TaskID");
				String caseno = taskJson.getString("CaseNo");
				String carnum = taskJson.getString("CarNum");				
				cv.put("TaskID", taskid);
				cv.put("CaseNo", caseno);
				cv.put("CarNum", carnum);
				cv.put("CarOwnerName", taskJson.getString("CarOwnerName"));
				cv.put("CarOwnerPhone", taskJson.getString("CarOwnerPhone"));
				cv.put("CaseAddress", taskJson.getString("CaseAddress"));
				cv.put("FrontOperator", taskJson.getString("FrontOperator"));
				cv.put("AuditMount", taskJson.getString("AuditMount"));
				cv.put("Latitude", taskJson.getString("Latitude"));
				cv.put("Longitude", taskJson.getString("Longitude"));
				cv.put("CaseType", taskJson.getString("CaseType"));
				cv.put("UpLoadTime", taskJson.getString("UpLoadTime"));
				cv.put("SurveyTime", taskJson.getString("SurveyTime"));
				cv.put("ReportTime", taskJson.getString("ReportTime"));
				cv.put("BlameRatio", taskJson.getString("BlameRatio"));
				  
				// A positive result is the new row id; zero or negative skips the flow creation
				// entirely.
				long res = m_SQLManager.Insert("Task", cv);
				if (res > 0){
					// Looks up the local TID by the three columns just inserted; this TID links
					// the TaskFlow row to its Task row.
					Cursor cur = m_SQLManager.Select("Task",
							new String[]{"TID"},"TaskID = ? and CaseNo = ? and CarNum = ?",new String[]{taskid,caseno,carnum});
					if (cur != null){
						if (cur.moveToFirst()){
							String tid = cur.getString(0);
							// The CreateTask response is replaced by the CreateTaskFlow result,
							// which the caller then receives.
							json = creatTaskFlow(tid,taskid,caseType,taskFlowType,userID);	
						}
						cur.close();
					}					
				}
				m_SQLManager.Close();	
				Log.d("SelfMobileCheck", "create success");	
			} 
		} catch (Exception e) {
			e.printStackTrace();  
			Log.d("SelfMobileCheck", "create error"+e.getMessage());	
		}  
		return json;
	}
	
	/**
	 * Posts a new flow with the reporter as front operator and every state set to 0, then records
	 * it locally in TaskFlow and TaskStep. Returns null if HttpPost throws, otherwise the server
	 * response, which also carries "tid" once success is true.
	 */
	public JSONObject creatTaskFlow(String tid ,String taskid,String casetype,String taskflowtype,String reporter){
		JSONObject json = null;
		String time = G.getPhoneCurrentTime();
		
		StringBuffer fields = new StringBuffer(); 
		fields.append("TaskID="+taskid);  
		fields.append("^");   
		fields.append("Reporter="+reporter);    //创建人
		fields.append("^");  
		fields.append("ReportState=0");
		fields.append("^");  
		fields.append("FrontOperator="+reporter);
		fields.append("^");  
		fields.append("FrontOperatorState=0");
		fields.append("^");  
		fields.append("BackOperator=");
		fields.append("^");  
		fields.append("BackOperatorState=0");	        
		fields.append("^");  
		fields.append("TaskFlowType="+taskflowtype);  
		fields.append("^");  
		fields.append("EditTime="+time);	  
		fields.append("^");  
		fields.append("TaskSource=Android");
		fields.append("^");  
		fields.append("TaskFlowState=0"); 
		
		String URL = G.REQUESTURL + "/CreateTaskFlow";		
		String []Keys ={"fields","taskid","taskflowtype"};  
		String []Values ={fields.toString(),taskid,taskflowtype};  
				Http_Manager http = new  Http_Manager();
			try {
				json = http.HttpPost(URL, Keys, Values);
				
				if (json.getBoolean("success")){	
					//获取taskflowId
					String msg = json.getString("msg");	
					// Added before msg is parsed, so the returned JSON holds the local TID even if
					// parsing or the inserts below fail.
					json.put("tid", tid);
					//解析创建taskflows 返回参数
					JSONObject jsonObject = new JSONObject(msg);					
					String TaskFlowID = jsonObject.getString("TaskFlowID");
					//判断任务类型步骤总数
					int TaskStepCount = -1;
					if(taskflowtype.equals(TASKFLOWTYPE_SURVEY)){
						if (casetype.equals(TASK_CASETYPE_MUCH)) {
							TaskStepCount = TASK_SURVEY_STEPCOUNT_MUCH;
						}else if(casetype.equals(TASK_CASETYPE_SINGLE)){
							TaskStepCount = TASK_SURVEY_STEPCOUNT_SINGLE;
						}
					}else{
						if(taskflowtype.equals(TASKFLOWTYPE_COMPENSATE)){
							if (casetype.equals(TASK_CASETYPE_MUCH)) {
								TaskStepCount = TASK_COMPENSATE_MUCH_STEPCOUNT;
							}else if(casetype.equals(TASK_CASETYPE_SINGLE)){
								TaskStepCount = TASK_COMPENSATE_SINGLE_STEPCOUNT;
							}
						}	
					}
					
					SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);	
					ContentValues cv = new ContentValues();					
					cv.put("TID", tid);
					// TaskStep here starts at "1", while the TaskStep table row below starts
					// CurrentStep at 0.
					cv.put("TaskStep", "1");
					cv.put("TaskStepCount", TaskStepCount);
					cv.put("TaskFlowID", TaskFlowID);
					cv.put("CaseType", casetype);
					cv.put("TaskID", taskid);
					cv.put("Reporter", reporter);
					cv.put("ReporterState", "0");
					cv.put("FrontOperator", reporter);
					cv.put("FrontOperatorState", "0");
					cv.put("BackOperator", "");
					cv.put("BackOperatorState", "");
					cv.put("TaskFlowType", taskflowtype);
					cv.put("CreateTime", time); 
					long res = m_SQLManager.Insert("TaskFlow", cv);
					if (res > 0){
						Log.d("SelfMobileCheck", "creatTaskFlow success");
						Cursor cur = m_SQLManager.Select("TaskFlow",
								new String[]{"ID"},"TID = ? and TaskID = ? and TaskFlowID = ? ",
								new String[]{tid,taskid,TaskFlowID});
						if (cur != null){
							// The return of moveToFirst is not checked; with no matching row,
							// getString throws and the catch below logs it, leaving this TaskFlow
							// row without a TaskStep row.
							cur.moveToFirst();
							String _id = cur.getString(0);
							cur.close();							
							
							//向步骤表中增加一条任务步骤数据
							cv.clear();
							// The TaskStep row reuses the TaskFlow row's ID as its key, which is
							// the ID that getCurrentStep later looks up.
							cv.put("ID", _id);
							cv.put("CurrentStep", 0);
							
							// Fills Step0 through Step20 with -1, covering the 11 steps of the
							// longest list.
							for (int i =0;i<21;i++){
								cv.put("Step"+i, -1);
							}
							 
							res = m_SQLManager.Insert("TaskStep", cv);	
							if (res > 0){
								Log.d("SelfMobileCheck", "TaskStep success");	
							}
							
						}
					}
					m_SQLManager.Close();						
				}  
			} catch (Exception e) {
				Log.d("SelfMobileCheck", "creatTaskFlow error"+e.getMessage());
				e.printStackTrace();
			}   
		return json;
	}
	
	//更新任务
	public static boolean UpdateTaskFlow(Context ctx,String id,String taskflowid,String reporterstate){
		boolean rel = false;
		StringBuffer fields = new StringBuffer();   
		fields.append("ReportState="+reporterstate);	
		fields.append("^");     
		fields.append("FrontOperatorState="+ reporterstate);	
		
		String URL = G.REQUESTURL + "/UpdateTaskFlow";		
		String []Keys ={"fields","taskflowid"}; 
		
		String []Values ={fields.toString(),taskflowid};  
		Http_Manager http = new  Http_Manager(); 
		try {
			JSONObject json = http.HttpPost(URL, Keys, Values);
			
			if (json.getBoolean("success")){	
				SQLite_Manager m_SQLManager = new SQLite_Manager(ctx);	
				ContentValues cv = new ContentValues();				
				cv.put("ReporterState", reporterstate);
				cv.put("FrontOperatorState", reporterstate);
				
				long res = m_SQLManager.Update("TaskFlow",cv,"ID = ?",new String[]{id});
				if(res > 0){rel = true;}
				m_SQLManager.Close();
				Log.d("SelfMobileCheck", "UpdateTaskFlow success");
			}  
		} catch (Exception e) {
			Log.d("SelfMobileCheck", "UpdateTaskFlow error "+e.getMessage());
		} 
		return rel;
	}
	
	//根据任务流ID获取当前任务步骤HashMap数据集
	public static HashMap<String, Object> GetCurrentTaskMap(Context ctx,String id){
		
		HashMap<String, Object> map = null;
		
		String sql = "select f.*,t.* from Task as t,TaskFlow as f where f.TID = t.TID and f.ID = ?";
		
		SQLite_Manager m_SQLManager = new SQLite_Manager(ctx);	
		Cursor cur = m_SQLManager.rawQuery(sql,new String[]{id});
		// The map is created even when the cursor is null, so the caller then gets an empty map,
		// not null.
		map = new HashMap<String, Object>();
		if (cur != null){ 
			// The return of moveToFirst is not checked; with no matching row, getString throws,
			// and nothing here catches it.
			cur.moveToFirst();
			int count = cur.getColumnCount();
			for (int i =0; i<count;i++){
				String key = cur.getColumnName(i);
				String value = cur.getString(i);
				map.put(key, value);
			}
			cur.close();							
		}		
		m_SQLManager.Close();		
		
		return map;
	}
	
	/**
	 * Stores the three resource ids as Integer values; the order of calls sets the step order in
	 * the list.
	 */
	public static void addStepData(List<HashMap<String, Object>> list,int title,int msg,int img ){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("msg", msg);
		map.put("img", img);
		list.add(map);
	}
	
	//根据taskflowtype和任务类型 获取任务步骤列表
	public static List<HashMap<String, Object>> getStepData(String TaskFlowType , String casetype){
		List<HashMap<String, Object>> data ;
		if (TaskFlowType.equals(TASKFLOWTYPE_COMPENSATE)) {
			if (casetype.equals(TASK_CASETYPE_MUCH)) {
				data = TASK_COMPENSATE_MUCH_DATA;
			}else {
				data = TASK_COMPENSATE_SINGLE_DATA;
			}  
		} else {
			if (casetype.equals(TASK_CASETYPE_MUCH)) {
				data = TASK_STEPCOUNT_MUCH_DATA;
			}else {
				data = TASK_STEPCOUNT_SINGLE_DATA;
			}			
		} 
		return data;
	}
	
	/**
	 * Returns -1 when the query yields no cursor or no row.
	 */
	public static int getCurrentStep(Context ctx,String ID){
		int CurrentStep = -1;
		// ID is the TaskFlow row ID that creatTaskFlow copied into TaskStep.
		String sql = "select * from TaskStep "+" where ID = ?";
		SQLite_Manager m_SQLManager = new SQLite_Manager(ctx);	
		Cursor cur = m_SQLManager.rawQuery(sql, new String[]{ID});
		if (cur != null){
			if (cur.moveToFirst())
				CurrentStep = cur.getInt(cur.getColumnIndex("CurrentStep"));
			cur.close();
		}
		m_SQLManager.Close();
		return CurrentStep;
	}
}
