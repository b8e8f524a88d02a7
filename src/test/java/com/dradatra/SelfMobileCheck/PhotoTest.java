/*
 * Drives a task through GuidedTask and the GuidedTakePicture pages with real JPEGs from
 * AppSupport.takePhoto, then checks the local TaskStack queue, the TaskStep progress row, the
 * grids and the photo gallery. Each test creates its own task through createTask, with a new case
 * number from the static counter, so step rows and photo folders are not shared between tests; the
 * plate and its registration are reused. The step and id helpers tie what the screens do to what
 * the database records, through the task map's ID.
 */
package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.cameraOutput;
import static com.dradatra.SelfMobileCheck.AppSupport.clickPositive;
import static com.dradatra.SelfMobileCheck.AppSupport.createTask;
import static com.dradatra.SelfMobileCheck.AppSupport.giveBack;
import static com.dradatra.SelfMobileCheck.AppSupport.grid;
import static com.dradatra.SelfMobileCheck.AppSupport.open;
import static com.dradatra.SelfMobileCheck.AppSupport.openPhotoPages;
import static com.dradatra.SelfMobileCheck.AppSupport.query;
import static com.dradatra.SelfMobileCheck.AppSupport.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradatra.adapter.GirdViewAdapter;
import com.dradatra.androidcamera.PreviewImage;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11-14: guided steps, photo pages, taking a photo, viewing and deleting photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/**
	 * Incremented before each use, so case numbers run 20001, 20002 and so on across the run; the
	 * tenth gives 200010.
	 */
	private static int cases;

	/** Creates a task of the flow with a photo folder of its own; gives the intent that opens GuidedTask on it. */
	private static Intent guidedTask(String flow) throws Exception {
		return new Intent().putExtra("map", createTask("鄂A20001", flow, "2000" + ++cases));
	}

	private static ViewGroup scroll(Activity pages) {
		return (ViewGroup) pages.findViewById(R.id.mScrollLayout);
	}

	private static String step(Object id, String column) {
		// Reads the first row only; throws if the task has no TaskStep row.
		return query("select " + column + " from TaskStep where ID = ?", id.toString()).get(0);
	}

	private static boolean visible(Activity pages, int button) {
		return pages.findViewById(button).getVisibility() == View.VISIBLE;
	}

	private static Object id(Intent guided) {
		// ID is the key the app uses for the task's TaskStep row, its TaskStack rows and the
		// gallery's id extra.
		return ((HashMap<?, ?>) guided.getSerializableExtra("map")).get("ID");
	}

	@Test
	public void guidedTaskEnablesStepsUpToTheCurrentOneAndOpensThem() throws Exception {
		Intent intent = guidedTask(TaskManager.TASKFLOWTYPE_SURVEY);
		GuidedTask task = Robolectric.buildActivity(GuidedTask.class, intent).setup().get();
		ViewGroup steps = (ViewGroup) task.findViewById(R.id.contentLayout);
		// One button per step of the single survey list.
		assertEquals(TaskManager.TASK_SURVEY_STEPCOUNT_SINGLE, steps.getChildCount());
		for (int i = 0; i < steps.getChildCount(); i++) {
			Button button = (Button) steps.getChildAt(i).findViewById(R.id.button);
			int title = (Integer) TaskManager.TASK_STEPCOUNT_SINGLE_DATA.get(i).get("title");
			assertEquals(task.getString(title), button.getText().toString());
			// On a fresh task only the first step is open.
			assertEquals(i == 0, button.isEnabled());
			// Step 6 shows no image; every other step does.
			assertEquals(i == 6 ? View.GONE : View.VISIBLE, steps.getChildAt(i).findViewById(R.id.image).getVisibility());
		}
		task.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		Intent start = shadowOf(task).getNextStartedActivity();
		assertEquals(GuidedTakePicture.class.getName(), start.getComponent().getClassName());
		// With nothing done yet, 开始 opens step 0.
		assertEquals(0, start.getIntExtra("step", -1));
		assertEquals(intent.getSerializableExtra("map"), start.getSerializableExtra("map"));
		steps.getChildAt(0).findViewById(R.id.button).performClick();
		// The first step's own button also opens step 0.
		assertEquals(0, shadowOf(task).getNextStartedActivity().getIntExtra("step", -1));
	}

	@Test
	public void photoPagesShowUnlockedStepsAndMoveByButtonsAndSwipe() throws Exception {
		GuidedTakePicture pages = openPhotoPages(Robolectric.buildActivity(GuidedTask.class, guidedTask(TaskManager.TASKFLOWTYPE_SURVEY)).setup().get());
		ViewGroup layout = scroll(pages);
		// A fresh task shows only the first page.
		assertEquals(1, layout.getChildCount());
		assertEquals(pages.getString(R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE0), ((TextView) layout.findViewById(R.id.titleTxt)).getText().toString());
		assertEquals(pages.getString(R.string.TASK_STEPCOUNT_SINGLE_DATA_MSG0), ((TextView) layout.findViewById(R.id.msgTxt)).getText().toString());
		assertNotNull(((ImageView) layout.findViewById(R.id.img)).getDrawable());
		// An empty page's grid holds only the add tile.
		assertEquals(GirdViewAdapter.ADDPICTURE, grid(pages, 0).getAdapter().getItem(0));
		// With a single page neither navigation button shows.
		assertFalse(visible(pages, R.id.backStepBtn) || visible(pages, R.id.nextStepBtn));
		takePhoto(pages, 0);
		// A photo on step 0 unlocks page 1.
		assertEquals(2, layout.getChildCount());
		assertTrue(visible(pages, R.id.nextStepBtn) && !visible(pages, R.id.backStepBtn));
		pages.findViewById(R.id.nextStepBtn).performClick();
		assertTrue(visible(pages, R.id.backStepBtn) && !visible(pages, R.id.nextStepBtn));
		pages.findViewById(R.id.nextStepBtn).performClick(); // last page: stays
		// Page 1's only tile is its add tile, and tapping it opens the preview for CurrentStep 1,
		// which proves the move.
		grid(pages, 1).performItemClick(null, 0, 0);
		assertEquals(1, shadowOf(pages).getNextStartedActivity().getIntExtra("CurrentStep", -1));
		pages.findViewById(R.id.backStepBtn).performClick();
		assertTrue(visible(pages, R.id.nextStepBtn) && !visible(pages, R.id.backStepBtn));
		// a swipe to the left moves to the next page
		assertTrue(layout.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		// The swipe starts 10 px from the right edge, moves 40 px left five times and lifts 200 px
		// left of the start within 120 ms, which the layout takes as a move to the next page.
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
		Intent intent = guidedTask(TaskManager.TASKFLOWTYPE_SURVEY);
		HashMap<?, ?> map = (HashMap<?, ?>) intent.getSerializableExtra("map");
		ActivityController<GuidedTask> task = Robolectric.buildActivity(GuidedTask.class, intent).setup();
		GuidedTakePicture pages = openPhotoPages(task.get());
		File photo = takePhoto(pages, 0);
		assertTrue(photo.length() > 0);
		// Exactly one row is queued for the photo.
		assertEquals("1", query("select count(*) from TaskStack").get(0));
		// The joined columns are the task ID, action 2, the photo path, IsRequest 0 and Level 0.
		assertEquals(map.get("ID") + "|2|" + photo + "|0|0",
				query("select ID||'|'||Action||'|'||[Values]||'|'||IsRequest||'|'||[Level] from TaskStack").get(0));
		// The Data column is JSON naming the task, its flow id and the flow type.
		JSONObject data = new JSONObject(query("select Data from TaskStack").get(0));
		assertEquals(map.get("TaskID"), data.getString("TaskID"));
		assertEquals(map.get("TaskFlowID"), data.getString("TaskFlowID"));
		assertEquals(TaskManager.TASKFLOWTYPE_SURVEY, data.getString("TaskFlowType"));
		// After the first photo CurrentStep is 1, Step0 is marked 1 and Step1 is still -1.
		assertEquals("1|1|-1", step(map.get("ID"), "CurrentStep||'|'||Step0||'|'||Step1"));
		// The new photo comes first and the add tile stays last.
		assertEquals(photo.getPath(), grid(pages, 0).getAdapter().getItem(0));
		assertEquals(GirdViewAdapter.ADDPICTURE, grid(pages, 0).getAdapter().getItem(1));
		assertEquals(2, scroll(pages).getChildCount());
		assertEquals(pages.getString(R.string.TASK_STEPCOUNT_SINGLE_DATA_TITLE1),
				((TextView) scroll(pages).getChildAt(1).findViewById(R.id.titleTxt)).getText().toString());
		// back on the step list, the next step is open and 开始 goes there
		task.pause().stop().restart().start().resume();
		// After the restart pass, step 1 is open and step 2 is still closed.
		ViewGroup steps = (ViewGroup) task.get().findViewById(R.id.contentLayout);
		assertTrue(steps.getChildAt(1).findViewById(R.id.button).isEnabled());
		assertFalse(steps.getChildAt(2).findViewById(R.id.button).isEnabled());
		task.get().findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		assertEquals(1, shadowOf(task.get()).getNextStartedActivity().getIntExtra("step", -1));
	}

	@Test
	public void cancellingTheCameraQueuesNothing() throws Exception {
		Intent intent = guidedTask(TaskManager.TASKFLOWTYPE_SURVEY);
		GuidedTakePicture pages = openPhotoPages(Robolectric.buildActivity(GuidedTask.class, intent).setup().get());
		// On an empty page position 0 is the add tile.
		grid(pages, 0).performItemClick(null, 0, 0);
		PreviewImage preview = open(pages, PreviewImage.class);
		Intent camera = shadowOf(preview).getNextStartedActivity();
		File photo = cameraOutput(camera);
		assertTrue(photo.exists()); // for a target below 30, Android creates the output file, empty, as the camera starts
		// The camera reports RESULT_CANCELED, so there is no photo.
		shadowOf(preview).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertTrue(preview.isFinishing());
		// The empty output file is removed, leaving the photo folder empty.
		assertEquals(0, photo.getParentFile().list().length);
		// The default is true, so a missing isNewPic would fail the check as well.
		assertFalse(shadowOf(preview).getResultIntent().getBooleanExtra("isNewPic", true));
		giveBack(pages, preview);
		assertEquals("0", query("select count(*) from TaskStack").get(0));
		assertEquals("0", step(id(intent), "CurrentStep"));
		assertEquals(1, grid(pages, 0).getCount());
		assertEquals(1, scroll(pages).getChildCount());
	}

	@Test
	public void secondToLastPhotoStepUnlocksTheUploadPageAndRetakesKeepTheStep() throws Exception {
		// A compensate task, whose step list differs from the survey one.
		Intent intent = guidedTask(TaskManager.TASKFLOWTYPE_COMPENSATE);
		GuidedTakePicture pages = openPhotoPages(Robolectric.buildActivity(GuidedTask.class, intent).setup().get());
		takePhoto(pages, 0);
		pages.findViewById(R.id.nextStepBtn).performClick();
		takePhoto(pages, 1); // TaskStepCount - 3: marks the last photo step too and opens everything
		// CurrentStep jumps to 4, and Step1, Step2 and Step3 read 1, 1 and -1.
		assertEquals("4|1|1|-1", step(id(intent), "CurrentStep||'|'||Step1||'|'||Step2||'|'||Step3"));
		// Four pages, the last holding the upload button and the bank account fields.
		assertEquals(4, scroll(pages).getChildCount());
		assertNotNull(scroll(pages).getChildAt(3).findViewById(R.id.stepUploadBtn));
		assertNotNull(scroll(pages).getChildAt(3).findViewById(R.id.bankAccountLayout));
		pages.findViewById(R.id.backStepBtn).performClick();
		takePhoto(pages, 0); // a step already done does not move CurrentStep back
		assertEquals("4", step(id(intent), "CurrentStep"));
		// Three photos make three queue rows, the retake included.
		assertEquals("3", query("select count(*) from TaskStack").get(0));
		GuidedTask task = Robolectric.buildActivity(GuidedTask.class, intent).setup().get();
		// The compensate flow shows its own tip text.
		assertEquals(task.getString(R.string.guidedtask_txt_tips_compensate),
				((TextView) task.findViewById(R.id.guidedtask_txt_tips)).getText().toString());
		assertTrue(((ViewGroup) task.findViewById(R.id.contentLayout)).getChildAt(3).findViewById(R.id.button).isEnabled());
		GuidedTakePicture last = openPhotoPages(task); // opens the last step
		assertEquals(4, scroll(last).getChildCount());
		assertTrue(visible(last, R.id.backStepBtn) && !visible(last, R.id.nextStepBtn));
	}

	@Test
	public void deletingAPhotoRemovesItsFileAndQueueRowAndGridTile() throws Exception {
		Intent intent = guidedTask(TaskManager.TASKFLOWTYPE_SURVEY);
		GuidedTakePicture pages = openPhotoPages(Robolectric.buildActivity(GuidedTask.class, intent).setup().get());
		takePhoto(pages, 0);
		takePhoto(pages, 0);
		// Both paths are read before the tap, since deleting changes the grid.
		String kept = (String) grid(pages, 0).getAdapter().getItem(0), tapped = (String) grid(pages, 0).getAdapter().getItem(1);
		// Tapping a photo tile, not the add tile, opens PhotoGallery for a result.
		grid(pages, 0).performItemClick(null, 1, 1);
		PhotoGallery gallery = open(pages, PhotoGallery.class);
		Intent view = gallery.getIntent();
		// The path extra is the photo folder, and selected is the tapped file.
		assertEquals(new File(tapped).getParent(), view.getStringExtra("path"));
		assertEquals(tapped, view.getStringExtra("selected"));
		assertEquals(id(intent), view.getStringExtra("id"));
		assertEquals(2, ((MyGallery) gallery.findViewById(R.id.mGallery)).getCount());
		Button delete = (Button) gallery.findViewById(R.id.titleBar).findViewById(R.id.rightBtn);
		assertEquals("删除", delete.getText().toString());
		// The click only asks; confirming the dialog does the delete.
		delete.performClick();
		clickPositive();
		assertFalse(new File(tapped).exists());
		assertTrue(new File(kept).exists());
		// Only the kept photo's path remains in TaskStack.
		assertEquals(kept, query("select group_concat([Values]) from TaskStack").get(0));
		assertEquals(1, ((MyGallery) gallery.findViewById(R.id.mGallery)).getCount());
		// The left button leaves the gallery with isChange set, so the page reloads its grid.
		gallery.findViewById(R.id.titleBar).findViewById(R.id.leftBtn).performClick();
		assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("isChange", false));
		giveBack(pages, gallery);
		// One photo plus the add tile.
		assertEquals(2, grid(pages, 0).getCount());
		assertEquals(kept, grid(pages, 0).getAdapter().getItem(0));
		// deleting the last photo, then pressing 删除 again on the empty gallery
		grid(pages, 0).performItemClick(null, 0, 0);
		gallery = open(pages, PhotoGallery.class);
		delete = (Button) gallery.findViewById(R.id.titleBar).findViewById(R.id.rightBtn);
		delete.performClick();
		clickPositive();
		assertFalse(new File(kept).exists());
		// Pressing 删除 again with no photos left, and confirming, must not fail and leaves the
		// gallery empty.
		delete.performClick();
		clickPositive();
		assertEquals(0, ((MyGallery) gallery.findViewById(R.id.mGallery)).getCount());
	}
}
