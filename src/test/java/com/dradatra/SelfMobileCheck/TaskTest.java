/*
 * Covers the task list, creating a new case and importing a case number from SMS, logging in
 * through AppSupport and following the intents each screen starts. SmsProvider, registered under
 * the authority "sms", serves the inbox the import reads. Results are checked on both sides: the
 * back end's record of what was sent, and rows of the local Task, TaskFlow and TaskStep tables
 * read with row(). BaiduLocation.LOCATION_ADDRESS is static and is cleared before each test, so
 * new tasks carry no address.
 */
package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.backend;
import static com.dradatra.SelfMobileCheck.AppSupport.clickPositive;
import static com.dradatra.SelfMobileCheck.AppSupport.latestMessage;
import static com.dradatra.SelfMobileCheck.AppSupport.latestTitle;
import static com.dradatra.SelfMobileCheck.AppSupport.logIn;
import static com.dradatra.SelfMobileCheck.AppSupport.row;
import static com.dradatra.SelfMobileCheck.AppSupport.submitCase;
import static com.dradatra.SelfMobileCheck.AppSupport.text;
import static com.dradatra.SelfMobileCheck.AppSupport.title;
import static com.dradatra.SelfMobileCheck.AppSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dradatra.global.G;
import com.dradatra.location.BaiduLocation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8, 9 and 10: the task list, creating a task, importing the case number from an SMS. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	/** The phone's SMS app: content://sms/inbox over an in-memory table. */
	public static class SmsProvider extends ContentProvider {
		/**
		 * Set in onCreate, which Robolectric.setupContentProvider calls, so query and insert can
		 * rely on it.
		 */
		SQLiteDatabase db;

		public boolean onCreate() {
			// A null path gives an in-memory database, so every provider instance starts with an
			// empty table.
			db = SQLiteDatabase.create(null);
			// Holds only the columns inbox() fills; _id autoincrements, so later inserts always
			// get higher ids.
			db.execSQL("create table sms(_id integer primary key autoincrement, address text, body text, date integer)");
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The URI is ignored: any path queries the single sms table with the caller's
			// projection, selection and sort.
			return db.query("sms", projection, selection, args, null, null, sort);
		}

		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
		}

		/**
		 * The remaining provider methods report no type and zero rows changed.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void noLocationFix() {
		// Clearing the static address makes tasks made in any test show the no-location text on
		// the task list.
		BaiduLocation.LOCATION_ADDRESS = "";
	}

	/** Logs in and follows Login's start of the task list. */
	private static Main openMain(String plate, String flow) throws Exception {
		// logIn starts Main from the application context, so the intent is taken from the
		// application shadow and replayed with its extras to build Main.
		logIn(plate, flow);
		Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Main.class, toMain).setup().get();
	}

	/** Logs in, then "新案件" on the task list. */
	private static CreateTask openCreate(String plate, String flow) throws Exception {
		Main main = openMain(plate, flow);
		// The title bar's right button on the task list starts CreateTask.
		main.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		return Robolectric.buildActivity(CreateTask.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void surveyCreateSendsGarageTypeStoresRowsAndOpensGuidedTask() throws Exception {
		CreateTask screen = openCreate("鄂T10001", "VIP查勘");
		assertEquals("创建自助查勘", title(screen));
		// A blank number is rejected before anything is sent, with a tip asking for a case number.
		submitCase(screen, " ");
		assertEquals("请输入报案号！", text(screen, R.id.createTaskTipsTxt));
		// Picks the 4S garage and the two-party accident radio buttons, which the back end should
		// receive as GarageType and CaseType.
		screen.findViewById(R.id.garage_4s).performClick();
		screen.findViewById(R.id.caseType_much).performClick();
		// Given without a prefix, the case is stored as "00-13000000001", the key every lookup
		// below uses.
		submitCase(screen, "13000000001");
		waitForDialog(screen.getString(R.string.tipsdialog_createtask_success_title));

		Map<String, String> sent = backend().taskOfCase("00-13000000001");
		assertEquals("4S店", sent.get("GarageType"));
		assertEquals("双方事故", sent.get("CaseType"));
		assertEquals("VIP查勘", sent.get("TaskFlowType"));
		// The local Task row carries the TaskID the back end was sent, linking the two records.
		Map<String, String> task = row("Task", "CaseNo", "00-13000000001");
		assertEquals(sent.get("TaskID"), task.get("TaskID"));
		assertEquals("鄂T10001", task.get("CarNum"));
		Map<String, String> flow = row("TaskFlow", "TID", task.get("TID"));
		assertEquals("VIP查勘", flow.get("TaskFlowType"));
		// A survey flow has 11 steps and starts at step 0; the claim test below expects 4 steps.
		assertEquals("11", flow.get("TaskStepCount"));
		assertEquals("0", row("TaskStep", "ID", flow.get("ID")).get("CurrentStep"));

		// Confirming the success dialog starts GuidedTask with the new flow's map and finishes the
		// create screen.
		clickPositive();
		Intent guided = shadowOf(screen).getNextStartedActivity();
		assertEquals(GuidedTask.class.getName(), guided.getComponent().getClassName());
		HashMap<?, ?> map = (HashMap<?, ?>) guided.getSerializableExtra("map");
		assertEquals(flow.get("ID"), map.get("ID"));
		assertEquals("00-13000000001", map.get("CaseNo"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void claimCreateHasNoGarageAndTakesTheCheckedCaseType() throws Exception {
		CreateTask screen = openCreate("鄂T10002", "VIP理赔");
		assertEquals("创建自助索赔", title(screen));
		assertEquals(View.GONE, screen.findViewById(R.id.garageRadioGroup).getVisibility());
		// A number that already has the "00-" prefix is kept as given.
		submitCase(screen, "00-13000000002");
		waitForDialog(screen.getString(R.string.tipsdialog_createtask_success_title));
		Map<String, String> sent = backend().taskOfCase("00-13000000002");
		// The garage group is hidden for claims, so an empty garage type is sent, and with no
		// radio clicked the case type defaults to single-party.
		assertEquals("", sent.get("GarageType"));
		assertEquals("单方事故", sent.get("CaseType"));
		Map<String, String> task = row("Task", "CaseNo", "00-13000000002");
		assertEquals("4", row("TaskFlow", "TID", task.get("TID")).get("TaskStepCount"));
	}

	@Test
	public void refusedCreateShowsTheServerMessageAndStoresNothing() throws Exception {
		backend();
		// Writes a user name the back end does not know straight into preferences, skipping login,
		// and opens CreateTask with only the flow type extra.
		Bundle user = new Bundle();
		user.putString("UserName", "鄂T99999");
		G.CreateUserPreferences(RuntimeEnvironment.getApplication(), user);
		CreateTask screen = Robolectric.buildActivity(CreateTask.class, new Intent().putExtra("TaskFlowType", "VIP查勘")).setup().get();
		submitCase(screen, "13000000003");
		waitForDialog(screen.getString(R.string.tipsdialog_title));
		// The server's refusal text is shown as it came back, while the screen's tip gives the
		// generic failure and the number field is cleared.
		assertEquals("用户鄂T99999不存在，无法创建任务", latestMessage());
		assertEquals("创建任务失败!", text(screen, R.id.createTaskTipsTxt));
		assertEquals("", text(screen, R.id.caseNoTxt));
		assertEquals(null, row("Task", "CaseNo", "00-13000000003"));
		// A refused create stores no Task row and keeps the screen open for another try.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void taskListShowsItsFlowAndDeletesATaskWithItsPhotos() throws Exception {
		Main main = openMain("鄂T10004", "VIP查勘");
		// Opening Main shows the location prompt; ticking the checkbox that is its first child
		// before confirming saves AccessLocation as true.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.tipsdialog_location_title), latestTitle());
		((CheckBox) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setChecked(true);
		clickPositive();
		assertTrue(G.LoadSystemSettingPreferences(main).getBoolean("AccessLocation"));

		// Two flows of one case, survey and claim, made directly through TaskManager; the list
		// below shows only the survey, since Main was opened for VIP查勘.
		new TaskManager(main, "单方事故", "VIP查勘", "13000000004", "综合修理厂").creatTaskMain();
		new TaskManager(main, "单方事故", "VIP理赔", "13000000004", "").creatTaskMain();
		File surveyPhoto = new File(G.getCurrentFilePath("00-13000000004", 0, "VIP查勘"));
		File claimPhoto = new File(G.getCurrentFilePath("00-13000000004", 0, "VIP理赔"));
		assertTrue(surveyPhoto.createNewFile() && claimPhoto.createNewFile());
		// Reopening Main reloads the list, and the unchanged latest dialog proves the location
		// prompt was not shown again once the preference was saved.
		final Main again = Robolectric.buildActivity(Main.class, main.getIntent()).setup().get();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

		ListView list = (ListView) again.findViewById(R.id.list1);
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("00-13000000004", text(item, R.id.text1));
		assertTrue(text(item, R.id.text2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("没有获取到位置信息", text(item, R.id.text3));
		assertEquals("开始", text(item, R.id.text4));

		@SuppressWarnings("unchecked")
		Map<String, Object> shown = (Map<String, Object>) list.getAdapter().getItem(0);
		// Menu item id 1 carries menu info pointing at row 0; getMenuInfo is overridden so
		// onContextItemSelected can find the row it acts on.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(item, 0, 0);
		again.onContextItemSelected(new RoboMenuItem(1) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		assertEquals(0, list.getAdapter().getCount());
		// Deleting removes the Task and TaskFlow rows and the survey's photo folder for this case.
		assertEquals(null, row("Task", "TID", (String) shown.get("TID")));
		assertEquals(null, row("TaskFlow", "ID", (String) shown.get("ID")));
		assertFalse(new File(G.STORAGEPATH + "00-13000000004/VIP查勘/").exists());
		// the claim of the same case keeps its rows and photos
		assertTrue(claimPhoto.exists());
		// The claim of the same case keeps its TaskFlow row, so deletion is scoped to one flow.
		assertNotNull(row("TaskFlow", "TaskFlowType", "VIP理赔"));

		// The right button now starts CreateTask with the list's own flow type.
		again.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(CreateTask.class.getName(), next.getComponent().getClassName());
		assertEquals("VIP查勘", next.getStringExtra("TaskFlowType"));
	}

	/**
	 * Registers SmsProvider under "sms" and inserts each body in order from the same sender with
	 * the current time, so later bodies get higher ids and equal or later dates.
	 */
	private static SmsProvider inbox(String... bodies) {
		SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		for (String body : bodies) {
			ContentValues v = new ContentValues();
			v.put("address", "95511");
			v.put("body", body);
			v.put("date", System.currentTimeMillis());
			// The path only shapes the returned URI, since the provider always writes the one sms
			// table.
			sms.insert(Uri.parse("content://sms/inbox"), v);
		}
		return sms;
	}

	@Test
	public void importOffersTheNewestInsurerCaseNumberAndFillsTheField() throws Exception {
		// the newest insurer SMS with a number wins; PINGANSMSREG takes 8 to 11 digits
		inbox("您的报案号为13000000005，请保留。【中国平安】", "您的报案号为1300000006，请保留。【中国平安】",
				"感谢您选择车险服务。【中国平安】", "验证码12345678，请勿泄露。【某银行】");
		CreateTask screen = openCreate("鄂T10005", "VIP查勘");
		// On the create screen the title-bar right button starts the import, not a new case.
		screen.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		waitForDialog(screen.getString(R.string.tipsdialog_createtask_success_title));
		// The second message's ten-digit number wins over the first one's eleven digits, and the
		// message without a number and the one with a different signature are passed over.
		assertTrue(latestMessage().endsWith("提取报案号为:1300000006"));
		// Confirming the dialog copies the extracted number into the case-number field.
		clickPositive();
		assertEquals("1300000006", text(screen, R.id.caseNoTxt));
	}

	@Test
	public void importWithoutAnInsurerCaseNumberShowsTheFailureDialog() throws Exception {
		// The signed message has no number and the numbered one carries another signature, so
		// nothing qualifies.
		inbox("感谢您选择车险服务。【中国平安】", "您的报案号为13000000007。【某保险】");
		CreateTask screen = openCreate("鄂T10006", "VIP查勘");
		screen.findViewById(R.id.titleBar).findViewById(R.id.rightBtn).performClick();
		waitForDialog(screen.getString(R.string.tipsdialog_createtask_import_failure_title));
		// After a failed import the field stays empty.
		assertEquals("", text(screen, R.id.caseNoTxt));
	}
}
