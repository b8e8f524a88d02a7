/*
 * Holds one task record as a flat set of string columns that are read from, or written to, a
 * database table named Task. The Cursor constructor copies every column of the cursor's first row
 * through the setters. CreatTask builds a ContentValues from a subset of the fields, inserts it
 * through SQLite_Manager and reports success as a boolean. Setters store values as given,
 * including null, and every getter turns null into an empty string, so callers never see null.
 * Column names in both paths are literal strings and must match the table's column names exactly.
 */
package com.dradatra.SelfMobileCheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TaskModel {
	/**
	 * The C_ fields start as empty strings, so any that CreatTask writes without an earlier setter
	 * call is stored as an empty string, not NULL; TID and C_Tag are not written by CreatTask at
	 * all.
	 */
	private String TID = "";
	private String C_TaskState = "";
	private String C_MediaConnect = "";
	private String C_SMSID = "";
	private String C_TotalFileNum = "";
	private String C_UploadedNum = "";
	private String C_IsHurtTask = "";
	private String C_IsBigTask = "";
	private String C_IsVipTask = "";
	private String C_TaskTime = "";
	private String C_SerialNo = "";
	private String C_Tag = "";

	/**
	 * The S_ fields start as null, and ContentValues.put keeps a null String as a null value. An
	 * unset S_ field written by CreatTask therefore becomes a NULL column, while its getter still
	 * returns an empty string.
	 */
	private String S_TaskID;
	private String S_CaseNo;
	private String S_IsRiskTask;
	private String S_CarNum;
	private String S_CarDriver;
	private String S_CarOwnerName;
	private String S_CarOwnerPhone;
	private String S_CaseAddress;
	private String S_FrontOperator;
	private String S_BackOperator;
	private String S_BackCurrentState;
	private String S_CurrentState;
	private String S_CurrentStateTime;
	private String S_FilePath;
	private String S_TaskType;
	private String S_EstMount;
	private String S_AuditMount;
	private String S_FixedMount;
	private String S_Latitude;
	private String S_Longitude;
	private String S_Memo;
	private String S_CaseType;

	private String S_UpLoadTime;
	private String S_SurveyTime;
	private String S_ReportTime;
	private String S_CarType;
	private String S_GarageType;
	private String S_GarageName;

	/**
	 * Leaves every field at its declared default; callers fill it through setters before calling
	 * CreatTask.
	 */
	public TaskModel() {
	}

	/**
	 * Reads only the row the cursor lands on after moveToFirst and does not close the cursor, so
	 * the caller still owns it. Every column named below must be in the query's projection:
	 * getColumnIndex returns -1 for an unknown name, and getString(-1) throws.
	 */
	public TaskModel(Cursor cur) {
		// The cursor must hold at least one row, or the first getString below throws. A column
		// holding SQL NULL comes back as null and is stored as is.
		cur.moveToFirst();
		setTID(cur.getString(cur.getColumnIndex("TID")));
		setC_TaskState(cur.getString(cur.getColumnIndex("C_TaskState")));
		setC_MediaConnect(cur.getString(cur.getColumnIndex("C_MediaConnect")));
		setC_SMSID(cur.getString(cur.getColumnIndex("C_SMSID")));
		setC_TotalFileNum(cur.getString(cur.getColumnIndex("C_TotalFileNum")));
		setC_UploadedNum(cur.getString(cur.getColumnIndex("C_UploadedNum")));
		setC_IsHurtTask(cur.getString(cur.getColumnIndex("C_IsHurtTask")));
		setC_IsBigTask(cur.getString(cur.getColumnIndex("C_IsBigTask")));
		setC_IsVipTask(cur.getString(cur.getColumnIndex("C_IsVipTask")));
		setC_TaskTime(cur.getString(cur.getColumnIndex("C_TaskTime")));
		setC_SerialNo(cur.getString(cur.getColumnIndex("C_SerialNo")));
		setC_Tag(cur.getString(cur.getColumnIndex("C_Tag")));

		// S_TaskID and several columns below are read here but left out of CreatTask's insert, so
		// a round trip through CreatTask does not carry them.
		setS_TaskID(cur.getString(cur.getColumnIndex("S_TaskID")));
		setS_CaseNo(cur.getString(cur.getColumnIndex("S_CaseNo")));
		setS_IsRiskTask(cur.getString(cur.getColumnIndex("S_IsRiskTask")));
		setS_CarNum(cur.getString(cur.getColumnIndex("S_CarNum")));
		setS_CarDriver(cur.getString(cur.getColumnIndex("S_CarDriver")));
		setS_CarOwnerName(cur.getString(cur.getColumnIndex("S_CarOwnerName")));
		setS_CarOwnerPhone(cur.getString(cur.getColumnIndex("S_CarOwnerPhone")));
		setS_CaseAddress(cur.getString(cur.getColumnIndex("S_CaseAddress")));
		setS_FrontOperator(cur.getString(cur.getColumnIndex("S_FrontOperator")));
		setS_BackOperator(cur.getString(cur.getColumnIndex("S_BackOperator")));
		setS_BackCurrentState(cur.getString(cur
				.getColumnIndex("S_BackCurrentState")));
		setS_CurrentState(cur.getString(cur.getColumnIndex("S_CurrentState")));
		setS_CurrentStateTime(cur.getString(cur
				.getColumnIndex("S_CurrentStateTime")));
		setS_FilePath(cur.getString(cur.getColumnIndex("S_FilePath")));
		setS_TaskType(cur.getString(cur.getColumnIndex("S_TaskType")));
		setS_EstMount(cur.getString(cur.getColumnIndex("S_EstMount")));
		setS_AuditMount(cur.getString(cur.getColumnIndex("S_AuditMount")));
		setS_FixedMount(cur.getString(cur.getColumnIndex("S_FixedMount")));
		setS_Latitude(cur.getString(cur.getColumnIndex("S_Latitude")));
		setS_Longitude(cur.getString(cur.getColumnIndex("S_Longitude")));
		setS_Memo(cur.getString(cur.getColumnIndex("S_Memo")));
		setS_CaseType(cur.getString(cur.getColumnIndex("S_CaseType")));

		// These last six columns are read here only; CreatTask omits all of them.
		setS_UpLoadTime(cur.getString(cur.getColumnIndex("S_UpLoadTime")));
		setS_SurveyTime(cur.getString(cur.getColumnIndex("S_SurveyTime")));
		setS_ReportTime(cur.getString(cur.getColumnIndex("S_ReportTime")));
		setS_CarType(cur.getString(cur.getColumnIndex("S_CarType")));
		setS_GarageType(cur.getString(cur.getColumnIndex("S_GarageType")));
		setS_GarageName(cur.getString(cur.getColumnIndex("S_GarageName")));
	}

	/**
	 * Inserts the current field values as a new row of the Task table and returns true only when
	 * Insert reports a value greater than zero. It opens its own SQLite_Manager on each call, and
	 * exceptions from the manager propagate to the caller as declared.
	 */
	public boolean CreatTask(Context context) throws Exception {
		boolean result = false;
		SQLite_Manager m_SQLManager = new SQLite_Manager(context);
		// Only the 24 columns put below are written; TID, C_Tag and fourteen S_ columns, such as
		// the coordinates and the three amounts, are left out of the insert.
		ContentValues cv = new ContentValues();
		cv.put("S_CaseNo", S_CaseNo);
		cv.put("S_IsRiskTask", S_IsRiskTask);
		cv.put("S_CarOwnerName", S_CarOwnerName);
		cv.put("S_CarOwnerPhone", S_CarOwnerPhone);
		cv.put("S_CarNum", S_CarNum);
		cv.put("S_CarDriver", S_CarDriver);
		cv.put("S_CaseAddress", S_CaseAddress);
		cv.put("S_FrontOperator", S_FrontOperator);
		cv.put("S_FilePath", S_FilePath);
		cv.put("S_TaskType", S_TaskType);
		cv.put("S_BackCurrentState", S_BackCurrentState);
		cv.put("S_CurrentState", S_CurrentState);
		cv.put("S_Memo", S_Memo);
		cv.put("S_CurrentStateTime", S_CurrentStateTime);

		cv.put("C_TotalFileNum", C_TotalFileNum);
		cv.put("C_UploadedNum", C_UploadedNum);
		cv.put("C_TaskTime", C_TaskTime);
		cv.put("C_TaskState", C_TaskState);
		cv.put("C_MediaConnect", C_MediaConnect);
		cv.put("C_IsHurtTask", C_IsHurtTask);
		cv.put("C_IsBigTask", C_IsBigTask);
		cv.put("C_IsVipTask", C_IsVipTask);
		cv.put("C_SMSID", C_SMSID);
		cv.put("C_SerialNo", C_SerialNo);

		// For example, an Insert result of 5 gives true, while 0 or -1 leaves result false; the
		// exact meaning of the returned number rests with SQLite_Manager.
		if (m_SQLManager.Insert("Task", cv) > 0)
			result = true;
		// The manager is created per call and not reused, so it is closed here after the insert,
		// before the result is returned.
		m_SQLManager.Close();
		return result;
	}

	// C
	public void setTID(String value) {
		// Setters accept null unchanged; the null-to-empty mapping happens only in the getters, so
		// the stored value may still be null.
		TID = value;
	}

	public String getTID() {
		// Every getter below follows this pattern: a null field, such as one set from a NULL
		// database column, reads as an empty string, so null and empty values look identical to
		// callers.
		if (TID == null)
			return "";
		return TID;
	}

	public void setC_TaskState(String value) {
		C_TaskState = value;
	}

	public String getC_TaskState() {
		if (C_TaskState == null)
			return "";
		return C_TaskState;
	}

	public void setC_MediaConnect(String value) {
		C_MediaConnect = value;
	}

	public String getC_MediaConnect() {
		if (C_MediaConnect == null)
			return "";
		return C_MediaConnect;
	}

	public void setC_SMSID(String value) {
		C_SMSID = value;
	}

	public String getC_SMSID() {
		if (C_SMSID == null)
			return "";
		return C_SMSID;
	}

	public void setC_TotalFileNum(String value) {
		C_TotalFileNum = value;
	}

	/**
	 * Counts are kept as strings, so a caller comparing C_TotalFileNum with C_UploadedNum must
	 * parse them itself. An unset value reads as an empty string, which Integer.parseInt rejects.
	 */
	public String getC_TotalFileNum() {
		if (C_TotalFileNum == null)
			return "";
		return C_TotalFileNum;
	}

	public void setC_UploadedNum(String value) {
		C_UploadedNum = value;
	}

	public String getC_UploadedNum() {
		if (C_UploadedNum == null)
			return "";
		return C_UploadedNum;
	}

	public void setC_IsHurtTask(String value) {
		C_IsHurtTask = value;
	}

	public String getC_IsHurtTask() {
		if (C_IsHurtTask == null)
			return "";
		return C_IsHurtTask;
	}

	public void setC_IsBigTask(String value) {
		C_IsBigTask = value;
	}

	public String getC_IsBigTask() {
		if (C_IsBigTask == null)
			return "";
		return C_IsBigTask;
	}

	public void setC_IsVipTask(String value) {
		C_IsVipTask = value;
	}

	public String getC_IsVipTask() {
		if (C_IsVipTask == null)
			return "";
		return C_IsVipTask;
	}

	public void setC_TaskTime(String value) {
		C_TaskTime = value;
	}

	public String getC_TaskTime() {
		if (C_TaskTime == null)
			return "";
		return C_TaskTime;
	}

	public void setC_SerialNo(String value) {
		C_SerialNo = value;
	}

	public String getC_SerialNo() {
		if (C_SerialNo == null)
			return "";
		return C_SerialNo;
	}

	public void setC_Tag(String value) {
		C_Tag = value;
	}

	public String getC_Tag() {
		if (C_Tag == null)
			return "";
		return C_Tag;
	}

	// S
	public void setS_TaskID(String value) {
		// S_ getters behave like the C_ ones, but because these fields begin as null, a freshly
		// constructed model returns an empty string from each until it is set.
		S_TaskID = value;
	}

	public String getS_TaskID() {
		if (S_TaskID == null)
			return "";
		return S_TaskID;
	}

	public void setS_CaseNo(String value) {
		S_CaseNo = value;
	}

	public String getS_CaseNo() {
		if (S_CaseNo == null)
			return "";
		return S_CaseNo;
	}

	public void setS_IsRiskTask(String value) {
		S_IsRiskTask = value;
	}

	public String getS_IsRiskTask() {
		if (S_IsRiskTask == null)
			return "";
		return S_IsRiskTask;
	}

	public void setS_CarNum(String value) {
		S_CarNum = value;
	}

	public String getS_CarNum() {
		if (S_CarNum == null)
			return "";
		return S_CarNum;
	}

	public void setS_CarDriver(String value) {
		S_CarDriver = value;
	}

	public String getS_CarDriver() {
		if (S_CarDriver == null)
			return "";
		return S_CarDriver;
	}

	public void setS_CarOwnerName(String value) {
		S_CarOwnerName = value;
	}

	public String getS_CarOwnerName() {
		if (S_CarOwnerName == null)
			return "";
		return S_CarOwnerName;
	}

	public void setS_CarOwnerPhone(String value) {
		S_CarOwnerPhone = value;
	}

	public String getS_CarOwnerPhone() {
		if (S_CarOwnerPhone == null)
			return "";
		return S_CarOwnerPhone;
	}

	public void setS_CaseAddress(String value) {
		S_CaseAddress = value;
	}

	public String getS_CaseAddress() {
		if (S_CaseAddress == null)
			return "";
		return S_CaseAddress;
	}

	public void setS_FrontOperator(String value) {
		S_FrontOperator = value;
	}

	public String getS_FrontOperator() {
		if (S_FrontOperator == null)
			return "";
		return S_FrontOperator;
	}

	public void setS_BackOperator(String value) {
		S_BackOperator = value;
	}

	public String getS_BackOperator() {
		if (S_BackOperator == null)
			return "";
		return S_BackOperator;
	}

	public void setS_BackCurrentState(String value) {
		S_BackCurrentState = value;
	}

	public String getS_BackCurrentState() {
		if (S_BackCurrentState == null)
			return "";
		return S_BackCurrentState;
	}

	public void setS_CurrentState(String value) {
		S_CurrentState = value;
	}

	public String getS_CurrentState() {
		if (S_CurrentState == null)
			return "";
		return S_CurrentState;
	}

	public void setS_CurrentStateTime(String value) {
		S_CurrentStateTime = value;
	}

	public String getS_CurrentStateTime() {
		if (S_CurrentStateTime == null)
			return "";
		return S_CurrentStateTime;
	}

	public void setS_FilePath(String value) {
		S_FilePath = value;
	}

	public String getS_FilePath() {
		if (S_FilePath == null)
			return "";
		return S_FilePath;
	}

	public void setS_TaskType(String value) {
		S_TaskType = value;
	}

	public String getS_TaskType() {
		if (S_TaskType == null)
			return "";
		return S_TaskType;
	}

	/**
	 * The three amounts and the two coordinates are plain strings with no numeric checks; whatever
	 * the cursor or the caller supplies is kept verbatim.
	 */
	public void setS_EstMount(String value) {
		S_EstMount = value;
	}

	public String getS_EstMount() {
		if (S_EstMount == null)
			return "";
		return S_EstMount;
	}

	public void setS_AuditMount(String value) {
		S_AuditMount = value;
	}

	public String getS_AuditMount() {
		if (S_AuditMount == null)
			return "";
		return S_AuditMount;
	}

	public void setS_FixedMount(String value) {
		S_FixedMount = value;
	}

	public String getS_FixedMount() {
		if (S_FixedMount == null)
			return "";
		return S_FixedMount;
	}

	public void setS_Latitude(String value) {
		S_Latitude = value;
	}

	public String getS_Latitude() {
		if (S_Latitude == null)
			return "";
		return S_Latitude;
	}

	public void setS_Longitude(String value) {
		S_Longitude = value;
	}

	public String getS_Longitude() {
		if (S_Longitude == null)
			return "";
		return S_Longitude;
	}

	public void setS_Memo(String value) {
		S_Memo = value;
	}

	public String getS_Memo() {
		if (S_Memo == null)
			return "";
		return S_Memo;
	}

	public void setS_CaseType(String value) {
		S_CaseType = value;
	}

	public String getS_CaseType() {
		if (S_CaseType == null)
			return "";
		return S_CaseType;
	}

	public void setS_UpLoadTime(String value) {
		S_UpLoadTime = value;
	}

	public String getS_UpLoadTime() {
		if (S_UpLoadTime == null)
			return "";
		return S_UpLoadTime;
	}

	public void setS_SurveyTime(String value) {
		S_SurveyTime = value;
	}

	public String getS_SurveyTime() {
		if (S_SurveyTime == null)
			return "";
		return S_SurveyTime;
	}

	public void setS_ReportTime(String value) {
		S_ReportTime = value;
	}

	public String getS_ReportTime() {
		if (S_ReportTime == null)
			return "";
		return S_ReportTime;
	}

	public void setS_CarType(String value) {
		S_CarType = value;
	}

	public String getS_CarType() {
		if (S_CarType == null)
			return "";
		return S_CarType;
	}

	public void setS_GarageType(String value) {
		S_GarageType = value;
	}

	public String getS_GarageType() {
		if (S_GarageType == null)
			return "";
		return S_GarageType;
	}

	public void setS_GarageName(String value) {
		S_GarageName = value;
	}

	/**
	 * Like the other five fields declared last, S_GarageName is filled only by the Cursor
	 * constructor or its setter, and CreatTask never persists it.
	 */
	public String getS_GarageName() {
		if (S_GarageName == null)
			return "";
		return S_GarageName;
	}

}
