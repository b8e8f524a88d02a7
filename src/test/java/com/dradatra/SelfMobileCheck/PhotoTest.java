package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.logIn;
import static com.dradatra.SelfMobileCheck.AppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradatra.adapter.GirdViewAdapter;
import com.dradatra.androidcamera.PreviewImage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11-14: guided steps, photo pages, taking a photo, viewing and deleting photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/** The phone's media provider: for a target below 30, Android scans the camera's file:// output into a content:// uri (same path here). */
	public static class Media extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(path).build());
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Creates a task of the flow on CreateTask as a user would; gives the intent that opens GuidedTask. */
	private Intent createTask(String flow) throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		logIn("鄂A20001", flow);
		final CreateTask create = Robolectric.buildActivity(CreateTask.class, new Intent().putExtra("TaskFlowType", flow)).setup().get();
		shadowOf(create).clearNextStartedActivities(); // Login's
		((EditText) create.findViewById(R.id.caseNoTxt)).setText("2000" + System.identityHashCode(create)); // a photo folder of its own
		create.findViewById(R.id.createBtn).performClick();
		final String title = create.getString(R.string.tipsdialog_createtask_success_title);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		confirm();
		Intent guided = shadowOf(create).getNextStartedActivity();
		assertEquals(GuidedTask.class.getName(), guided.getComponent().getClassName());
		return guided;
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the photo pages through GuidedTask's 开始 button. */
	private static GuidedTakePicture start(GuidedTask task) {
		task.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		GuidedTakePicture pages = Robolectric.buildActivity(GuidedTakePicture.class, shadowOf(task).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return pages;
	}

	private static ViewGroup scroll(Activity pages) {
		return (ViewGroup) pages.findViewById(R.id.mScrollLayout);
	}

	private static GridView grid(Activity pages, int page) {
		return (GridView) scroll(pages).getChildAt(page).findViewById(R.id.mGridView);
	}

	/** Taps the add tile of the page, plays the camera (writes a JPEG, RESULT_OK), returns to the page; gives the photo. */
	private File takePhoto(GuidedTakePicture pages, int page) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // photos are named by the time
		GridView grid = grid(pages, page);
		grid.performItemClick(null, grid.getCount() - 1, 0);
		Intent request = shadowOf(pages).getNextStartedActivity();
		assertEquals(page, request.getIntExtra("CurrentStep", -1));
		PreviewImage preview = Robolectric.buildActivity(PreviewImage.class, request).setup().get();
		Intent camera = shadowOf(preview).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(preview).receiveResult(camera, Activity.RESULT_OK, null);
		preview.findViewById(R.id.cancelBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra("isNewPic", false));
		shadowOf(pages).receiveResult(request, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return photo;
	}

	/** First column of the first row of the app's database. */
	private static String value(String sql, String... args) {
		SQLite_Manager db = new SQLite_Manager(RuntimeEnvironment.getApplication());
		Cursor cur = db.rawQuery(sql, args);
		cur.moveToFirst();
		String value = cur.getString(0);
		cur.close();
		db.Close();
		return value;
	}

	private static String step(Object id, String column) {
		return value("select " + column + " from TaskStep where ID = ?", id.toString());
	}

	private static boolean visible(Activity pages, int button) {
		return pages.findViewById(button).getVisibility() == View.VISIBLE;
	}

	private static Object id(Intent guided) {
		return ((HashMap<?, ?>) guided.getSerializableExtra("map")).get("ID");
	}

	@Test
	public void guidedTaskEnablesStepsUpToTheCurrentOneAndOpensThem() throws Exception {
		Intent intent = createTask(TaskManager.TASKFLOWTYPE_SURVEY);
		GuidedTask task = Robolectric.buildActivity(GuidedTask.class, intent).setup().get();
		ViewGroup steps = (ViewGroup) task.findViewById(R.id.contentLayout);
		assertEquals(TaskManager.TASK_SURVEY_STEPCOUNT_SINGLE, steps.getChildCount());
		for (int i = 0; i < steps.getChildCount(); i++) {
			Button button = (Button) steps.getChildAt(i).findViewById(R.id.button);
			int title = (Integer) TaskManager.TASK_STEPCOUNT_SINGLE_DATA.get(i).get("title");
			assertEquals(task.getString(title), button.getText().toString());
			assertEquals(i == 0, button.isEnabled());
			assertEquals(i == 6 ? View.GONE : View.VISIBLE, steps.getChildAt(i).findViewById(R.id.image).getVisibility());
		}
		task.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		Intent start = shadowOf(task).getNextStartedActivity();
		assertEquals(GuidedTakePicture.class.getName(), start.getComponent().getClassName());
		assertEquals(0, start.getIntExtra("step", -1));
		assertEquals(intent.getSerializableExtra("map"), start.getSerializableExtra("map"));
		steps.getChildAt(0).findViewById(R.id.button).performClick();
		assertEquals(0, shadowOf(task).getNextStartedActivity().getIntExtra("step", -1));
	}

	@Test
	public void photoPagesShowUnlockedStepsAndMoveByButtonsAndSwipe() throws Exception {
		GuidedTakePicture pages = start(Robolectric.buildActivity(GuidedTask.class, createTask(TaskManager.TASKFLOWTYPE_SURVEY)).setup().get());
		ViewGroup layout = scroll(pages);
		assertEquals(1, layout.getChildCount());
		assertEquals(pages.getString(R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE0), ((TextView) layout.findViewById(R.id.titleTxt)).getText().toString());
		assertEquals(pages.getString(R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG0), ((TextView) layout.findViewById(R.id.msgTxt)).getText().toString());
		assertNotNull(((ImageView) layout.findViewById(R.id.img)).getDrawable());
		assertEquals(GirdViewAdapter.ADDPICTURE, grid(pages, 0).getAdapter().getItem(0));
		assertFalse(visible(pages, R.id.backStepBtn) || visible(pages, R.id.nextStepBtn));
		takePhoto(pages, 0);
		assertEquals(2, layout.getChildCount());
		assertTrue(visible(pages, R.id.nextStepBtn) && !visible(pages, R.id.backStepBtn));
		pages.findViewById(R.id.nextStepBtn).performClick();
		assertTrue(visible(pages, R.id.backStepBtn) && !visible(pages, R.id.nextStepBtn));
		pages.findViewById(R.id.nextStepBtn).performClick(); // last page: stays
		grid(pages, 1).performItemClick(null, 0, 0);
		assertEquals(1, shadowOf(pages).getNextStartedActivity().getIntExtra("CurrentStep", -1));
		pages.findViewById(R.id.backStepBtn).performClick();
		assertTrue(visible(pages, R.id.nextStepBtn) && !visible(pages, R.id.backStepBtn));
		// a swipe to the left moves to the next page
		assertTrue(layout.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() - 10;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int i = 1; i <= 5; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 40 * i, 20, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 200, 20, 0));
		assertTrue(visible(pages, R.id.backStepBtn) && !visible(pages, R.id.nextStepBtn));
		grid(pages, 1).performItemClick(null, 0, 0);
		assertEquals(1, shadowOf(pages).getNextStartedActivity().getIntExtra("CurrentStep", -1));
	}

	@Test
	public void takingAPhotoQueuesItAdvancesTheStepAndShowsIt() throws Exception {
		Intent intent = createTask(TaskManager.TASKFLOWTYPE_SURVEY);
		HashMap<?, ?> map = (HashMap<?, ?>) intent.getSerializableExtra("map");
		ActivityController<GuidedTask> task = Robolectric.buildActivity(GuidedTask.class, intent).setup();
		GuidedTakePicture pages = start(task.get());
		File photo = takePhoto(pages, 0);
		assertTrue(photo.length() > 0);
		assertEquals("1", value("select count(*) from TaskStack"));
		assertEquals(map.get("ID") + "|2|" + photo + "|0|0", value("select ID||'|'||Action||'|'||[Values]||'|'||IsRequest||'|'||[Level] from TaskStack"));
		JSONObject data = new JSONObject(value("select Data from TaskStack"));
		assertEquals(map.get("TaskID"), data.getString("TaskID"));
		assertEquals(map.get("TaskFlowID"), data.getString("TaskFlowID"));
		assertEquals(TaskManager.TASKFLOWTYPE_SURVEY, data.getString("TaskFlowType"));
		assertEquals("1|1|-1", step(map.get("ID"), "CurrentStep||'|'||Step0||'|'||Step1"));
		assertEquals(photo.getPath(), grid(pages, 0).getAdapter().getItem(0));
		assertEquals(GirdViewAdapter.ADDPICTURE, grid(pages, 0).getAdapter().getItem(1));
		assertEquals(2, scroll(pages).getChildCount());
		assertEquals(pages.getString(R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE1),
				((TextView) scroll(pages).getChildAt(1).findViewById(R.id.titleTxt)).getText().toString());
		// back on the step list, the next step is open and 开始 goes there
		task.pause().stop().restart().start().resume();
		ViewGroup steps = (ViewGroup) task.get().findViewById(R.id.contentLayout);
		assertTrue(steps.getChildAt(1).findViewById(R.id.button).isEnabled());
		assertFalse(steps.getChildAt(2).findViewById(R.id.button).isEnabled());
		task.get().findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		assertEquals(1, shadowOf(task.get()).getNextStartedActivity().getIntExtra("step", -1));
	}

	@Test
	public void cancellingTheCameraQueuesNothing() throws Exception {
		Intent intent = createTask(TaskManager.TASKFLOWTYPE_SURVEY);
		GuidedTakePicture pages = start(Robolectric.buildActivity(GuidedTask.class, intent).setup().get());
		grid(pages, 0).performItemClick(null, 0, 0);
		Intent request = shadowOf(pages).getNextStartedActivity();
		PreviewImage preview = Robolectric.buildActivity(PreviewImage.class, request).setup().get();
		shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(preview.isFinishing());
		assertFalse(shadowOf(preview).getResultIntent().getBooleanExtra("isNewPic", true));
		shadowOf(pages).receiveResult(request, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		assertEquals("0", value("select count(*) from TaskStack"));
		assertEquals("0", step(id(intent), "CurrentStep"));
		assertEquals(1, grid(pages, 0).getCount());
		assertEquals(1, scroll(pages).getChildCount());
	}

	@Test
	public void secondToLastPhotoStepUnlocksTheUploadPageAndRetakesKeepTheStep() throws Exception {
		Intent intent = createTask(TaskManager.TASKFLOWTYPE_COMPENSATE);
		GuidedTakePicture pages = start(Robolectric.buildActivity(GuidedTask.class, intent).setup().get());
		takePhoto(pages, 0);
		pages.findViewById(R.id.nextStepBtn).performClick();
		takePhoto(pages, 1); // TaskStepCount - 3: marks the last photo step too and opens everything
		assertEquals("4|1|1|-1", step(id(intent), "CurrentStep||'|'||Step1||'|'||Step2||'|'||Step3"));
		assertEquals(4, scroll(pages).getChildCount());
		assertNotNull(scroll(pages).getChildAt(3).findViewById(R.id.stepUploadBtn));
		assertNotNull(scroll(pages).getChildAt(3).findViewById(R.id.bankAccountLayout));
		pages.findViewById(R.id.backStepBtn).performClick();
		takePhoto(pages, 0); // a step already done does not move CurrentStep back
		assertEquals("4", step(id(intent), "CurrentStep"));
		assertEquals("3", value("select count(*) from TaskStack"));
		GuidedTask task = Robolectric.buildActivity(GuidedTask.class, intent).setup().get();
		assertEquals(task.getString(R.string.guidedtask_txt_tips_compensate),
				((TextView) task.findViewById(R.id.guidedtask_txt_tips)).getText().toString());
		assertTrue(((ViewGroup) task.findViewById(R.id.contentLayout)).getChildAt(3).findViewById(R.id.button).isEnabled());
		GuidedTakePicture last = start(task); // opens the last step
		assertEquals(4, scroll(last).getChildCount());
		assertTrue(visible(last, R.id.backStepBtn) && !visible(last, R.id.nextStepBtn));
	}

	@Test
	public void deletingAPhotoRemovesItsFileAndQueueRowAndGridTile() throws Exception {
		Intent intent = createTask(TaskManager.TASKFLOWTYPE_SURVEY);
		GuidedTakePicture pages = start(Robolectric.buildActivity(GuidedTask.class, intent).setup().get());
		takePhoto(pages, 0);
		takePhoto(pages, 0);
		String kept = (String) grid(pages, 0).getAdapter().getItem(0), tapped = (String) grid(pages, 0).getAdapter().getItem(1);
		grid(pages, 0).performItemClick(null, 1, 1);
		Intent view = shadowOf(pages).getNextStartedActivity();
		assertEquals(new File(tapped).getParent(), view.getStringExtra("path"));
		assertEquals(tapped, view.getStringExtra("selected"));
		assertEquals(id(intent), view.getStringExtra("id"));
		PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, view).setup().get();
		assertEquals(2, ((MyGallery) gallery.findViewById(R.id.mGallery)).getCount());
		Button delete = (Button) gallery.findViewById(R.id.titleBar).findViewById(R.id.rightBtn);
		assertEquals("删除", delete.getText().toString());
		delete.performClick();
		confirm();
		assertFalse(new File(tapped).exists());
		assertTrue(new File(kept).exists());
		assertEquals(kept, value("select group_concat([Values]) from TaskStack"));
		assertEquals(1, ((MyGallery) gallery.findViewById(R.id.mGallery)).getCount());
		gallery.findViewById(R.id.titleBar).findViewById(R.id.leftBtn).performClick();
		assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("isChange", false));
		shadowOf(pages).receiveResult(view, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		assertEquals(2, grid(pages, 0).getCount());
		assertEquals(kept, grid(pages, 0).getAdapter().getItem(0));
	}
}
