/*
 * Exercises the end of a guided task: the claim's bank form, the upload confirmation and
 * NetService's background upload of queued photos. Each test creates a task through AppSupport and
 * walks GuidedTakePicture page by page, taking a photo on each, until the upload button appears.
 * It then checks the flow state on the back end, the local TaskFlow, TaskStep and TaskStack rows,
 * and the broadcasts the application shadow recorded. TaskStack.IsRequest traces each photo: 0
 * when taken, 1 once a successful upload queues it, 2 once NetService has sent it. Failure cases
 * set local ids the server does not know and check that nothing advances.
 */
package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.backend;
import static com.dradatra.SelfMobileCheck.AppSupport.clickPositive;
import static com.dradatra.SelfMobileCheck.AppSupport.createTask;
import static com.dradatra.SelfMobileCheck.AppSupport.giveBack;
import static com.dradatra.SelfMobileCheck.AppSupport.latestMessage;
import static com.dradatra.SelfMobileCheck.AppSupport.open;
import static com.dradatra.SelfMobileCheck.AppSupport.openPhotoPages;
import static com.dradatra.SelfMobileCheck.AppSupport.query;
import static com.dradatra.SelfMobileCheck.AppSupport.takePhoto;
import static com.dradatra.SelfMobileCheck.AppSupport.text;
import static com.dradatra.SelfMobileCheck.AppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradatra.service.NetService;
import com.dradatra.service.WorkerThread;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 15-17: the claim's bank form, uploading a task, and NetService's background upload, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * The message shown once the upload has gone through; claim tests poll for it because the bank
	 * details are posted first.
	 */
	private static final String UPLOADING = "正在上传所有文件!";

	/** GuidedTask's 开始, then a photo on each page until the upload page appears. */
	private GuidedTakePicture photoPages(HashMap<String, Object> map) throws Exception {
		// The loop ends when the current layout has an upload button, since findViewById returns
		// null until then; each round moves to the next page and takes a photo for that step,
		// giving five photos for a survey and two for a claim, as the TaskStack rows below show.
		GuidedTakePicture page = openPhotoPages(Robolectric.buildActivity(GuidedTask.class, new Intent().putExtra("map", map)).setup().get());
		for (int step = 0; page.findViewById(R.id.stepUploadBtn) == null; step++) {
			page.findViewById(R.id.nextStepBtn).performClick();
			takePhoto(page, step);
		}
		return page;
	}

	/**
	 * Clicks a row in a picker screen, then uses giveBack to hand the picker's result to the page.
	 */
	private static void pickRow(Activity page, Activity screen, int list, int position) {
		((ListView) screen.findViewById(list)).performItemClick(null, position, position);
		giveBack(page, screen);
	}

	/**
	 * Always takes row 0 of both pickers, which the claim test then expects to see on the back
	 * end.
	 */
	private static void fillBankForm(GuidedTakePicture page, String cardNum) {
		page.findViewById(R.id.bankNameLayout).performClick();
		pickRow(page, open(page, BankList.class), R.id.main_banklist_listView, 0);
		page.findViewById(R.id.bankAreaLayout).performClick();
		pickRow(page, open(page, CityList.class), R.id.citylist_cityListView, 0);
		((EditText) page.findViewById(R.id.accountName)).setText("张三");
		((EditText) page.findViewById(R.id.cardNum)).setText(cardNum);
	}

	/** Changes local rows through the app's own database class. */
	private static void change(String sql) {
		// Goes through the app's SQLite_Manager so the edit lands in the same database the app
		// reads, and closes it straight away.
		SQLite_Manager db = new SQLite_Manager(RuntimeEnvironment.getApplication());
		db.ExecSQL(sql);
		db.Close();
	}

	/**
	 * getBroadcastIntents keeps every broadcast sent during the test, so the count covers the
	 * whole test so far.
	 */
	private static int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			n += action.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	@Test
	public void bankFormPicksBankAndCityGroupsTheCardAndChecksFields() throws Exception {
		GuidedTakePicture page = photoPages(createTask("鄂A40001", "VIP理赔", "A40001"));
		page.findViewById(R.id.bankNameLayout).performClick();
		BankList banks = open(page, BankList.class);
		ListView bankList = (ListView) banks.findViewById(R.id.main_banklist_listView);
		// Fourteen banks, each row with a logo drawable in its first child.
		assertEquals(14, bankList.getCount());
		for (int i = 0; i < bankList.getCount(); i++)
			assertNotNull(((ImageView) ((ViewGroup) bankList.getAdapter().getView(i, null, bankList)).getChildAt(0)).getDrawable());
		// Row 2 returns the code "104" under BANK_TYPE_CODE and shows its bank name on the page.
		pickRow(page, banks, R.id.main_banklist_listView, 2);
		assertEquals("104", shadowOf(banks).getResultIntent().getStringExtra(Bank.BANK_TYPE_CODE));
		assertEquals("中国银行", text(page, R.id.bankName));

		page.findViewById(R.id.bankAreaLayout).performClick();
		CityList cities = open(page, CityList.class);
		ListView cityList = (ListView) cities.findViewById(R.id.citylist_cityListView);
		EditText search = (EditText) cities.findViewById(R.id.citylist_searchEdit);
		int all = cityList.getCount();
		// Worked timing: 300 ms after the first key the second key restarts the wait, 400 ms later
		// the list is still whole, and 100 ms after that, 500 ms since the last key, it is
		// filtered to one city.
		search.append("武");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		search.append("汉");
		// each keystroke restarts the 500 ms wait
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(all, cityList.getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, cityList.getCount());
		pickRow(page, cities, R.id.citylist_cityListView, 0);
		assertEquals("武汉市", text(page, R.id.bankArea));

		EditText card = (EditText) page.findViewById(R.id.cardNum);
		// Typed one character at a time so the field's formatting runs on each keystroke, turning
		// 16 digits into four groups of four.
		for (char c : "6222021234567890".toCharArray())
			card.append(String.valueOf(c));
		assertEquals("6222 0212 3456 7890", card.getText().toString());
		// Uploading without an account name gives the missing-account message.
		page.findViewById(R.id.stepUploadBtn).performClick();
		assertEquals(page.getString(R.string.bankinfo_tipsdialog_bankaccountLack_message), latestMessage());
		((EditText) page.findViewById(R.id.accountName)).setText("张三");
		// Appending "12" makes 18 digits, which fails the length check; the 16 and 19 digits used
		// in the other tests both pass it.
		card.append("12");
		page.findViewById(R.id.stepUploadBtn).performClick();
		assertEquals(page.getString(R.string.bankinfo_tipsdialog_cardnumLenght_message), latestMessage());
	}

	@Test
	public void surveyUploadUpdatesTheFlowQueuesThePhotosAndReturnsToMain() throws Exception {
		HashMap<String, Object> map = createTask("鄂A40002", "VIP查勘", "A40002");
		GuidedTakePicture page = photoPages(map);
		String id = map.get("ID").toString();
		// Five photos taken, none queued yet.
		assertEquals(List.of("0", "0", "0", "0", "0"), query("select IsRequest from TaskStack where ID = ?", id));
		page.findViewById(R.id.stepUploadBtn).performClick();
		// The first dialog asks for confirmation; confirming shows the uploading message.
		assertEquals(page.getString(R.string.stepSurveyUploadContentMsg), latestMessage());
		clickPositive();
		assertEquals(UPLOADING, latestMessage());
		// Both flow states become 2 on the server and locally, Step6 is set to 1, and all five
		// photos are queued.
		assertEquals("2", backend().flow((String) map.get("TaskFlowID")).get("ReportState"));
		assertEquals("2", backend().flow((String) map.get("TaskFlowID")).get("FrontOperatorState"));
		assertEquals(List.of("2"), query("select FrontOperatorState from TaskFlow where ID = ?", id));
		assertEquals(List.of("1"), query("select Step6 from TaskStep where ID = ?", id));
		assertEquals(List.of("1", "1", "1", "1", "1"), query("select IsRequest from TaskStack where ID = ?", id));
		// Exactly one broadcast with WorkerThread's action follows a successful upload.
		assertEquals(1, broadcasts(WorkerThread.WORKERTHREADACTION));
		// Confirming again starts Main for the same flow type and finishes the page.
		clickPositive();
		Intent main = shadowOf(page).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("VIP查勘", main.getStringExtra("TaskFlowType"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void failedFlowUpdateShowsTheFailureAndLeavesTheUploadOpen() throws Exception {
		HashMap<String, Object> map = createTask("鄂A40006", "VIP查勘", "A40006");
		String id = map.get("ID").toString();
		// a flow id the server does not know
		change("update TaskFlow set TaskFlowID = 9999 where ID = " + id);
		// The server rejects the flow update: the connection failure is shown and no photo is
		// queued.
		GuidedTakePicture page = photoPages(map);
		page.findViewById(R.id.stepUploadBtn).performClick();
		clickPositive();
		assertEquals("连接服务器失败!", latestMessage());
		assertEquals(List.of("0", "0", "0", "0", "0"), query("select IsRequest from TaskStack where ID = ?", id));
		// A fresh page built from the same intent still offers an enabled upload button, so the
		// user can retry.
		GuidedTakePicture again = Robolectric.buildActivity(GuidedTakePicture.class, page.getIntent()).setup().get();
		assertTrue(again.findViewById(R.id.stepUploadBtn).isEnabled());
	}

	@Test
	public void claimUploadPostsTheBankDetailsFirst() throws Exception {
		HashMap<String, Object> map = createTask("鄂A40003", "VIP理赔", "A40003");
		GuidedTakePicture page = photoPages(map);
		fillBankForm(page, "6222021234567890123");
		page.findViewById(R.id.stepUploadBtn).performClick();
		assertEquals(page.getString(R.string.stepCompensateUploadContentMsg), latestMessage());
		clickPositive();
		// Polled because the bank details are posted first, before the uploading message appears.
		waitFor(() -> UPLOADING.equals(latestMessage()));
		Map<String, String> task = backend().taskOfCase((String) map.get("CaseNo"));
		// The bank fields come from row 0 of each picker and the form, and are stored with the
		// case on the server.
		assertEquals("6222021234567890123", task.get("cardnum"));
		assertEquals("中国工商银行", task.get("bankname"));
		assertEquals("北京市", task.get("bankarea"));
		assertEquals("张三", task.get("accountname"));
		assertEquals("2", backend().flow((String) map.get("TaskFlowID")).get("ReportState"));
		// Both claim photos are queued.
		assertEquals(List.of("1", "1"), query("select IsRequest from TaskStack where ID = ?", map.get("ID").toString()));
	}

	@Test
	public void refusedBankDetailsShowTheServerMessageAndUploadNothing() throws Exception {
		HashMap<String, Object> map = createTask("鄂A40004", "VIP理赔", "A40004");
		// a task id the server does not know
		change("update Task set TaskID = 9999 where TID = " + map.get("TID"));
		GuidedTakePicture page = photoPages(map);
		fillBankForm(page, "6222021234567890");
		page.findViewById(R.id.stepUploadBtn).performClick();
		clickPositive();
		// The server's refusal of the bank details is shown as it came back.
		waitFor(() -> "任务9999不存在，银行账户信息未保存".equals(latestMessage()));
		String id = map.get("ID").toString();
		// Nothing advances: the flow stays at 0 on both sides, no photo is queued, no WorkerThread
		// broadcast is sent and the page stays open.
		assertEquals(List.of("0"), query("select FrontOperatorState from TaskFlow where ID = ?", id));
		assertEquals(List.of("0", "0"), query("select IsRequest from TaskStack where ID = ?", id));
		assertEquals("0", backend().flow((String) map.get("TaskFlowID")).get("FrontOperatorState"));
		assertEquals(0, broadcasts(WorkerThread.WORKERTHREADACTION));
		assertFalse(page.isFinishing());
	}

	@Test
	public void netServiceUploadsEveryQueuedPhotoAndMainShowsProgress() throws Exception {
		// Created before the upload so the service already exists when the photos are queued.
		ServiceController<NetService> service = Robolectric.buildService(NetService.class).create();
		HashMap<String, Object> map = createTask("鄂A40005", "VIP查勘", "A40005");
		GuidedTakePicture page = photoPages(map);
		int before = backend().uploadedFiles().size();
		page.findViewById(R.id.stepUploadBtn).performClick();
		// The first click confirms the upload and the second dismisses the uploading dialog, which
		// starts Main.
		clickPositive();
		clickPositive();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(page).getNextStartedActivity()).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list1);
		// First waits for a partial count from 1/5 to 4/5, showing progress mid-upload, then for
		// the finished text.
		waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.progressTxt).matches("[1-4]/5"));
		waitFor(() -> "已完成".equals(text(list.getChildAt(0), R.id.text4)));
		assertEquals("5/5", text(list.getChildAt(0), R.id.progressTxt));
		String id = map.get("ID").toString();
		assertEquals(List.of("2", "2", "2", "2", "2"), query("select IsRequest from TaskStack where ID = ?", id));
		List<File> files = backend().uploadedFiles();
		// Five new files, each filed under a TaskID/VIP查勘 folder pair.
		assertEquals(before + 5, files.size());
		for (File f : files.subList(before, files.size()))
			assertEquals(map.get("TaskID") + "/VIP查勘", f.getParentFile().getParentFile().getName() + "/" + f.getParentFile().getName());
		// One progress broadcast per photo.
		assertEquals(5, broadcasts(Main.PROGRESSRECEIVER));
		service.destroy();
		// once the service is gone, its 5-minute round no longer uploads what is queued
		change("update TaskStack set IsRequest = 1 where ID = " + id);
		// Advances the main looper five minutes so any scheduled round would be due, then sleeps a
		// second for any thread it might start; rows still at 1 show nothing was uploaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Thread.sleep(1000);
		assertEquals(List.of("1", "1", "1", "1", "1"), query("select IsRequest from TaskStack where ID = ?", id));
	}
}
