/*
 * Shared helpers for the Robolectric tests. They start one BackEnd on the ports the app's own
 * settings name, drive the app's screens the way a user would (typing, clicking, answering
 * dialogs, playing the camera), and read back what the app stored in its local SQLite database.
 * The app's threads post their results to the main looper, so most helpers idle it after acting,
 * and waitFor polls a condition between idles. Higher helpers stack on lower ones: createTask
 * calls logIn, which calls backend, post, openLogin and typeAndLogIn. A test that creates a task
 * therefore also leaves a registered plate and a logged-in user behind.
 */
package com.dradatra.SelfMobileCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradatra.androidcamera.PreviewImage;
import com.dradatra.global.G;
import com.dradatra.network.Http_Manager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.BackEnd;

/** Test helpers: the back-end stand-in where the app's settings point, waiting for the app's threads, and what a user does on the screens. */
public class AppSupport {
	/**
	 * Static, so it lives for the whole JVM run and is shared by every test class; backend()
	 * starts it once and hands back the same one afterwards.
	 */
	private static BackEnd backend;

	public static BackEnd backend() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Sets G.REQUESTURL and G.RequestAddress from the app's settings on every call, so later
		// post calls can build URLs even when an earlier test started the server. This must run
		// before the port is read from G.REQUESTURL below.
		G.setRequestAddress(app);
		// The push port is looked up by resource name through getIdentifier, not through R.
		int pushPort = app.getResources().getInteger(app.getResources().getIdentifier("app_PushPort", "integer", app.getPackageName()));
		// Only the first call binds the ports; later calls reuse the running server and ignore the
		// ports computed above, so the settings must not change during a run.
		if (backend == null)
			backend = BackEnd.start(Uri.parse(G.REQUESTURL).getPort(), pushPort, new File("target/backend-data"));
		return backend;
	}

	/** Idles the main looper, to which the app's threads post, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of idling and a 20 ms sleep, so about ten seconds of waiting before
		// giving up.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			// Idling runs everything the app's background threads have posted to the main thread
			// so far.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last check after the loop, so a condition that never turns true fails with an
		// assertion instead of returning quietly.
		assertTrue(condition.call());
	}

	/** A call of the app's own kind (form POST) to the stand-in, e.g. a back-office call. */
	public static JSONObject post(String path, String... keysAndValues) throws Exception {
		// Arguments are read as key, value, key, value. With an odd count the integer division
		// drops the last item, e.g. five items give two keys.
		String[] keys = new String[keysAndValues.length / 2], values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keysAndValues[2 * i];
			values[i] = keysAndValues[2 * i + 1];
		}
		// Goes through the app's own Http_Manager so the request is encoded the way the app
		// encodes its own; G.RequestAddress must already be set, which backend() does.
		return new Http_Manager().HttpPost("http://" + G.RequestAddress + path, keys, values);
	}

	/** The Login screen, asked to open the target (with the flow, if any) once logged in. */
	public static Login openLogin(String flow, Class<?> target) {
		// The target is passed as a Class object, which Intent stores as a Serializable extra
		// under classname.
		Intent intent = new Intent().putExtra("classname", target);
		// Without a flow no TaskFlowType extra is put at all.
		if (flow != null)
			intent.putExtra("TaskFlowType", flow);
		// setup() runs create, start and resume, so the views are in place for typeAndLogIn.
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	/** Types the name and password on Login and presses its button. */
	public static void typeAndLogIn(Login login, String name, String pwd) {
		((EditText) login.findViewById(R.id.uNameTxt)).setText(name);
		((EditText) login.findViewById(R.id.uPwdTxt)).setText(pwd);
		// The click only starts the login; the outcome arrives later on the main looper, so
		// callers such as logIn wait afterwards.
		login.findViewById(R.id.loginBtn).performClick();
	}

	/** Registers the plate with the stand-in and logs in on the Login screen, as a user would. */
	public static void logIn(String plate, String taskFlowType) throws Exception {
		// Needed before post, which builds its URL from G.RequestAddress.
		backend();
		// The password is sent as the MD5 of pw while typeAndLogIn types the plain pw. The result
		// is not checked, so a plate already registered by an earlier test does not stop the
		// login.
		post("/InsuranceService/Service/RegisterAccount", "CarNum", plate, "PassWord", new MD5().toMd5("pw"), "UserClass", "3",
				"RealName", "张三", "Telephone", "13800000000", "VipClass", "普通", "PolicyNum", "P" + plate);
		Login login = openLogin(taskFlowType, Main.class);
		typeAndLogIn(login, plate, "pw");
		// Login finishing is taken as the sign that the login went through.
		waitFor(() -> login.isFinishing());
	}

	/** The message of the latest dialog, or null. */
	public static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into the text null instead of a null result.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The title of the latest dialog, or null. */
	public static String latestTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Waits until a dialog with the title shows. */
	public static void waitForDialog(String title) throws Exception {
		// The title picks the right dialog and isShowing leaves out a dismissed one. When
		// latestTitle is null, equals is false and the second call, which would otherwise fail on
		// a null dialog, never runs.
		waitFor(() -> title.equals(latestTitle()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Clicks the latest dialog's positive button and runs what it posts. */
	public static void clickPositive() {
		// Throws if no dialog has been shown yet, since getLatestAlertDialog is then null.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the button's handler and anything it posts, such as starting the next
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the case number on CreateTask and presses its button. */
	public static void submitCase(CreateTask screen, String caseNo) {
		((EditText) screen.findViewById(R.id.caseNoTxt)).setText(caseNo);
		// Returns without waiting; createTask waits for the success dialog.
		screen.findViewById(R.id.createBtn).performClick();
	}

	/** Logs in and creates a task of the flow on CreateTask (stored as "00-" + caseNo); returns the task map its success dialog hands to GuidedTask. */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> createTask(String plate, String flow, String caseNo) throws Exception {
		logIn(plate, flow);
		// Built with the same flow as the login, after logIn has left the user logged in.
		CreateTask create = Robolectric.buildActivity(CreateTask.class, new Intent().putExtra("TaskFlowType", flow)).setup().get();
		submitCase(create, caseNo);
		// The title comes from the app's strings, so the check follows the resource.
		waitForDialog(create.getString(R.string.tipsdialog_createtask_success_title));
		// Confirming the success dialog is what starts GuidedTask.
		clickPositive();
		// getNextStartedActivity also takes the intent off Robolectric's queue.
		Intent guided = shadowOf(create).getNextStartedActivity();
		assertEquals(GuidedTask.class.getName(), guided.getComponent().getClassName());
		// The map extra is the stored task; PhotoTest reads ID, TaskID and TaskFlowID from it.
		return (HashMap<String, Object>) guided.getSerializableExtra("map");
	}

	/** The text of a TextView in the parent. */
	public static String text(View parent, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if no
		// view has the id.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of a TextView on the screen. */
	public static String text(Activity screen, int id) {
		// The search starts at the decor view, so it covers the whole window.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The text of the screen's own title bar. */
	public static String title(Activity screen) {
		// Searching inside titleBar picks the txt of this bar rather than the first txt found
		// anywhere on the screen.
		return text(screen.findViewById(R.id.titleBar), R.id.txt);
	}

	/** Clicks an item of the screen's grid; gives the activity it started. */
	public static Intent click(Activity screen, int position) {
		((GridView) screen.findViewById(R.id.mGridView)).performItemClick(null, position, position);
		// Null when the click started nothing. The intent is taken off the queue, so the next
		// click sees only its own.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The screen that the page last started for a result. */
	public static <T extends Activity> T open(Activity page, Class<T> screen) {
		// Reuses the intent the page started for a result, so the screen sees the extras the page
		// sent; throws NullPointerException if nothing was started for a result.
		return Robolectric.buildActivity(screen, shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands the result of a screen started for a result back to the page. */
	public static void giveBack(Activity page, Activity screen) {
		// The screen's own intent goes back as the request so the page can match it; the code and
		// data are whatever the screen set before finishing.
		shadowOf(page).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The phone's media provider: for a target below 30, Android scans the camera's file:// output into a content:// uri (same path here). */
	public static class MediaProvider extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(path).build());
			return out;
		}

		/**
		 * onCreate must return true for the provider to load; the table operations below only
		 * return null or zero.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Opens the photo pages through GuidedTask's 开始 button, with the phone's media provider there for the camera. */
	public static GuidedTakePicture openPhotoPages(GuidedTask task) {
		// Registered before the click so the camera flow finds a provider on the media authority.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The right button of GuidedTask's title bar is its 开始 button.
		task.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		GuidedTakePicture pages = Robolectric.buildActivity(GuidedTakePicture.class, shadowOf(task).getNextStartedActivity()).setup().get();
		// Runs what the pages posted during setup before they are handed to the test.
		shadowOf(Looper.getMainLooper()).idle();
		return pages;
	}

	/** The photo grid of a page. */
	public static GridView grid(Activity pages, int page) {
		// Each child of mScrollLayout is one page, in step order; a page not yet unlocked has no
		// child, so getChildAt gives null and the search throws.
		return (GridView) ((ViewGroup) pages.findViewById(R.id.mScrollLayout)).getChildAt(page).findViewById(R.id.mGridView);
	}

	/** The file that the camera intent asks the camera to write. */
	public static File cameraOutput(Intent camera) {
		// EXTRA_OUTPUT holds a file uri here, so its path is the file itself.
		return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** Taps the add tile of the page, plays the camera (writes a JPEG, RESULT_OK), returns (返回) to the page; gives the photo. */
	public static File takePhoto(GuidedTakePicture pages, int page) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // photos are named by the time
		GridView grid = grid(pages, page);
		// The add tile is always the last one, e.g. with one photo taken the count is 2 and
		// position 1 is tapped.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		// The tap starts PreviewImage for a result; open builds it from that intent.
		PreviewImage preview = open(pages, PreviewImage.class);
		// CurrentStep tells PreviewImage which page the photo belongs to.
		assertEquals(page, preview.getIntent().getIntExtra("CurrentStep", -1));
		Intent camera = shadowOf(preview).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = cameraOutput(camera);
		// Writes a real 40 by 30 JPEG where the camera was asked to write, so the app has an
		// actual image to read and show.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so PreviewImage has to find the photo at the output path.
		shadowOf(preview).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth() < 40); // shown sampled down
		// cancelBtn is the 返回 button; the next two checks require that it finishes with RESULT_OK
		// and isNewPic true.
		preview.findViewById(R.id.cancelBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra("isNewPic", false));
		// Handing the result back is what makes the page record and show the photo.
		giveBack(pages, preview);
		// Runs what the page posts after the result, such as redrawing its grid.
		shadowOf(Looper.getMainLooper()).idle();
		return photo;
	}

	/** One row of a local table as strings, or null. */
	public static Map<String, String> row(String table, String where, String arg) {
		SQLite_Manager db = new SQLite_Manager(RuntimeEnvironment.getApplication());
		// Only the value goes through a bind argument; the table and column names go into the SQL
		// text as given.
		Cursor c = db.rawQuery("select * from " + table + " where " + where + " = ?", new String[] { arg });
		Map<String, String> row = null;
		// Only the first matching row is read; no match gives null.
		if (c.moveToFirst()) {
			row = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.put(c.getColumnName(i), c.getString(i));
		}
		// Both the cursor and the app's database helper are closed before returning, so the map
		// outlives the connection.
		c.close();
		db.Close();
		return row;
	}

	/** First column of each row, through the app's own database class. */
	public static List<String> query(String sql, String... args) {
		SQLite_Manager db = new SQLite_Manager(RuntimeEnvironment.getApplication());
		// args are bound to the ? placeholders in order.
		Cursor c = db.rawQuery(sql, args);
		List<String> values = new ArrayList<>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		db.Close();
		return values;
	}
}
