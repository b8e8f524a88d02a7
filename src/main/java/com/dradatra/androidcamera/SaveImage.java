/*
 * Queues a photo for upload instead of sending it: save builds one TaskStack row from the task map
 * and the photo path, inserts it through SQLite_Manager, then tells the listener.
 */
package com.dradatra.androidcamera;

import android.content.ContentValues;
import android.content.Context;

import com.dradatra.SelfMobileCheck.SQLite_Manager;
import com.dradatra.global.G;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 将拍好的照片加入上传队列(TaskStack)，任务上传时由WorkerThread上传
 */
public class SaveImage {
	private Context mContext;
	private String mPath;
	private HashMap<String, Object> taskMap;
	private int mStep;
	private ISaveFinishListener mISaveFinishListener;

	public interface ISaveFinishListener {
		public void saveFinish(String path);
	}

	public SaveImage(Context ctx, String path, HashMap<String, Object> map, int step) {
		mContext = ctx;
		mPath = path;
		taskMap = map;
		mStep = step;
	}

	public void setISaveFinishListener(ISaveFinishListener l) {
		mISaveFinishListener = l;
	}

	/**
	 * The task map must hold TaskID, TaskFlowID, TaskFlowType and ID; a missing key throws inside
	 * the try, no row is written, and the listener is still called afterwards.
	 */
	public void save() {
		try {
			JSONObject data = new JSONObject();
			data.put("TaskID", taskMap.get("TaskID").toString());
			data.put("TaskFlowID", taskMap.get("TaskFlowID").toString());
			data.put("TaskFlowType", taskMap.get("TaskFlowType").toString());
			ContentValues cv = new ContentValues();
			cv.put("ID", taskMap.get("ID").toString());
			// 2：上传文件
			cv.put("Action", 2);
			// REQUESTURL must already be set by G.setRequestAddress, or the stored URL holds only
			// the path.
			cv.put("RequestURL", G.REQUESTURL + "/UploadFile");
			cv.put("[Values]", mPath);
			cv.put("[Level]", mStep);
			// 0：等待任务上传
			cv.put("IsRequest", 0);
			cv.put("Data", data.toString());
			SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);
			m_SQLManager.Insert("TaskStack", cv);
			m_SQLManager.Close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mISaveFinishListener != null)
			mISaveFinishListener.saveFinish(mPath);
	}
}
