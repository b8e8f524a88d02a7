/*
 * Opens the system camera as soon as it starts, writing the photo to a path built from the task's
 * case number, current step and flow type. When the camera returns OK, onActivityResult waits up
 * to four seconds for the file and hands it to SaveImage. The save listener then shows a
 * downsampled preview and marks the step done in the task's TaskStep row. The cancel button, the
 * back key, a cancelled camera and a missing file all finish with RESULT_OK and an isNewPic extra.
 * That extra tells the caller whether a photo was saved during this visit, and the take-picture
 * button starts another capture.
 */
package com.dradatra.androidcamera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dradatra.SelfMobileCheck.R;
import com.dradatra.SelfMobileCheck.SQLite_Manager;
import com.dradatra.SelfMobileCheck.TaskManager;
import com.dradatra.global.G;
import com.dradatra.memory.MemoryControl;

import java.io.File;
import java.util.HashMap;

public class PreviewImage extends Activity {
	private ImageView image;
	private Button cancelBtn;
	private Button takePicBtn;
	private Context mContext;
	private HashMap<String, Object> taskMap;
	private int CurrentStep;

	/**
	 * Runs after SaveImage finishes. If the current step's column is not already 1, it sets it to
	 * 1 and advances CurrentStep. With TaskStepCount 10: step 3 sets Step3 and moves to 4. Step 7
	 * (count minus 3) sets Step7 and Step8 and moves to 10. Step 8 (count minus 2) returns before
	 * any update is written.
	 */
	SaveImage.ISaveFinishListener mISaveFinishListener = new SaveImage.ISaveFinishListener() {
		@Override
		public void saveFinish(String path) {
			setImage(path);
			isNewPic = true;

			String ID = taskMap.get("ID").toString();
			int TaskStepCount = Integer.valueOf(taskMap.get("TaskStepCount")
					.toString());
			SQLite_Manager m_SQLManager = new SQLite_Manager(mContext);

			String ColumnName = "";
			Cursor cur = m_SQLManager.Select("TaskStep", new String[] { "*" },
					"ID = ?", new String[] { ID });
			if (cur != null) {
				ColumnName = "Step" + CurrentStep;
				// moveToFirst expects a TaskStep row with this ID; the column lookup assumes a
				// StepN column exists for the current step.
				cur.moveToFirst();
				int state = cur.getInt(cur.getColumnIndex(ColumnName));
				cur.close();
				// A step already marked 1 is left as it is, so retaking a photo for a finished
				// step changes no columns.
				if (state != 1) {
					ContentValues cv = new ContentValues();
					cv.put(ColumnName, 1);
					int step = CurrentStep + 1;
					if (CurrentStep == (TaskStepCount - 2)) {
						m_SQLManager.Close();
						return;
					}
					if(CurrentStep == TaskStepCount - 3){
						ColumnName = "Step" + (CurrentStep+1);
						cv.put(ColumnName, 1);
						step = CurrentStep+3;
					} 
					cv.put("CurrentStep", step);
					m_SQLManager.Update("TaskStep", cv, "ID = ? ",
							new String[] { ID });
				}
			}
			m_SQLManager.Close();
		}
	};

	View.OnClickListener cancelBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent data = new Intent();
			data.putExtra("isNewPic", isNewPic);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	View.OnClickListener takePicBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			capture();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.previewimage);
		mContext = this;
		image = (ImageView) findViewById(R.id.image);
		image.setOnTouchListener(new ImgOnTouchListener());
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(cancelBtnOnClickListener);
		takePicBtn = (Button) findViewById(R.id.takePicBtn);
		takePicBtn.setOnClickListener(takePicBtnOnClickListener);

		Intent intent = getIntent();
		// The map must hold ID and CaseNo, which capture reads; CurrentStep defaults to -1 when
		// the extra is missing.
		taskMap = (HashMap<String, Object>) intent.getSerializableExtra("map");
		CurrentStep = intent.getIntExtra("CurrentStep", -1);
		isNewPic = false;
		capture();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * True once any capture in this activity has been saved; it is returned to the caller on every
	 * exit.
	 */
	private boolean isNewPic = false;
	protected final int RESULT_IMAGE_CAPTURE = 100;
	private final int RESULT_START_CAPTURE = 101;

	/**
	 * Reloads taskMap from TaskManager by ID, so the flow type and the TaskStepCount later read by
	 * the save listener come from current data rather than the intent extra.
	 */
	public void capture() {
		MemoryControl.clearMemory(mContext, null);

		String id = taskMap.get("ID").toString();
		String caseno = taskMap.get("CaseNo").toString();
		taskMap = TaskManager.GetCurrentTaskMap(mContext, id);
		String TaskFlowType = taskMap.get("TaskFlowType").toString();
		currentImgPath = getCurrentImaPath(caseno, CurrentStep, TaskFlowType);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File f = new File(currentImgPath);
		Uri u = Uri.fromFile(f);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(intent, RESULT_IMAGE_CAPTURE);
	}

	public static String getCurrentImaPath(String caseno, int step,
			String taskflowtype) {
		return G.getCurrentFilePath(caseno, step, taskflowtype);
	}

	public void setImage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at a fraction of the full size because the preview only needs a small image.
		opts.inSampleSize = 6;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setImageBitmap(bm);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_IMAGE_CAPTURE:
				boolean fileExists = false;
				try {
					// Each miss sleeps one second on the main thread, so a missing file blocks the
					// screen for about four seconds before the failure toast.
					for (int i = 0; i < 4; i++) {
						if (sleepFindFile(currentImgPath)) {
							fileExists = true;
							break;
						}
					}
					if (fileExists) {
						newCurrentImgPath = currentImgPath;
						this.savePicture();
					} else {
						G.showToast(mContext, "保存图片失败！", true);

						Intent data2 = new Intent();
						data2.putExtra("isNewPic", isNewPic);
						setResult(RESULT_OK, data2);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		} else {
			// On cancel the camera may leave an empty file at the target path, so a zero-length
			// file is deleted; for a path with no file this does nothing.
			File f = new File(currentImgPath);
			if (f.length() == 0) f.delete();
			Intent data2 = new Intent();
			data2.putExtra("isNewPic", isNewPic);
			setResult(RESULT_OK, data2);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks the path once and sleeps one second when the file is not there yet, so the caller's
	 * loop sets the total wait.
	 */
	public boolean sleepFindFile(String path) {
		boolean found = false;
		File f = new File(path);
		if (f.exists())
			found = true;
		else {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("find", path + found);
		return found;
	}

	/**
	 * currentImgPath is the camera's target; newCurrentImgPath holds it only between a confirmed
	 * capture and the save.
	 */
	private String currentImgPath = "", newCurrentImgPath = "";

	public void savePicture() {
		File file = new File(newCurrentImgPath);
	
		if (file.exists()) {
			SaveImage save = new SaveImage(mContext, file.getAbsolutePath(),
					taskMap, CurrentStep);
			save.setISaveFinishListener(mISaveFinishListener);
			save.save();
			// Clearing the path makes a second call do nothing until the next confirmed capture
			// sets it again.
			newCurrentImgPath = "";
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the result before finish so the caller receives isNewPic even when the user leaves
		// with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("isNewPic", isNewPic);
			setResult(RESULT_OK, data);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
