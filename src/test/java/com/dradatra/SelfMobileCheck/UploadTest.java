package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.backend;
import static com.dradatra.SelfMobileCheck.AppSupport.logIn;
import static com.dradatra.SelfMobileCheck.AppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradatra.androidcamera.PreviewImage;
import com.dradatra.service.NetService;
import com.dradatra.service.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 15-17: the claim's bank form, uploading a task, and NetService's background upload, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private static final String UPLOADING = "正在上传所有文件!";

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** First column of each row, through the app's own database class. */
	private static List<String> query(String sql, String... args) {
		SQLite_Manager db = new SQLite_Manager(RuntimeEnvironment.getApplication());
		Cursor c = db.rawQuery(sql, args);
		List<String> values = new ArrayList<>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		db.Close();
		return values;
	}

	/** What the stand-in keeps for a task or flow ("tasks" or "flows"), by its id. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> stored(String table, Object id) throws Exception {
		Field f = stub.BackEnd.class.getDeclaredField(table);
		f.setAccessible(true);
		synchronized (backend()) {
			return new HashMap<>(((Map<String, Map<String, String>>) f.get(backend())).get(String.valueOf(id)));
		}
	}

	/** Logs in and creates a task on CreateTask; returns the task map its success dialog hands to GuidedTask. */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> createTask(String plate, String flow) throws Exception {
		logIn(plate, flow);
		CreateTask create = Robolectric.buildActivity(CreateTask.class, new Intent().putExtra("TaskFlowType", flow)).setup().get();
		((EditText) create.findViewById(R.id.caseNoTxt)).setText(plate.substring(1));
		create.findViewById(R.id.createBtn).performClick();
		String done = create.getString(R.string.tipsdialog_createtask_success_title);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		clickPositive();
		return (HashMap<String, Object>) shadowOf(create).getNextStartedActivity().getSerializableExtra("map");
	}

	/** The phone's media provider, asked by the platform to scan the camera's output file: it answers with the file's own uri. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** GuidedTask's 开始, then a photo on each page (the camera writes the file) until the upload page appears. */
	private GuidedTakePicture photoPages(HashMap<String, Object> map) throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		GuidedTask steps = Robolectric.buildActivity(GuidedTask.class, new Intent().putExtra("map", map)).setup().get();
		steps.findViewById(R.id.rightBtn).performClick();
		GuidedTakePicture page = Robolectric.buildActivity(GuidedTakePicture.class, shadowOf(steps).getNextStartedActivity()).setup().get();
		ViewGroup pages = (ViewGroup) page.findViewById(R.id.mScrollLayout);
		for (int step = 0; page.findViewById(R.id.stepUploadBtn) == null; step++) {
			page.findViewById(R.id.nextStepBtn).performClick();
			GridView grid = (GridView) pages.getChildAt(step).findViewById(R.id.mGridView);
			grid.performItemClick(null, grid.getCount() - 1, 0);
			PreviewImage preview = open(page, PreviewImage.class);
			IntentForResult camera = shadowOf(preview).getNextStartedActivityForResult();
			Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			Files.write(new File(out.getPath()).toPath(), jpeg.toByteArray());
			shadowOf(preview).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
			preview.findViewById(R.id.cancelBtn).performClick();
			giveBack(page, preview);
		}
		return page;
	}

	/** The screen that the page last started for a result. */
	private static <T extends Activity> T open(Activity page, Class<T> screen) {
		return Robolectric.buildActivity(screen, shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
	}

	private static void giveBack(Activity page, Activity screen) {
		shadowOf(page).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void pickRow(Activity page, Activity screen, int list, int position) {
		((ListView) screen.findViewById(list)).performItemClick(null, position, position);
		giveBack(page, screen);
	}

	private static void fillBankForm(GuidedTakePicture page, String cardNum) {
		page.findViewById(R.id.bankNameLayout).performClick();
		pickRow(page, open(page, BankList.class), R.id.main_banklist_listView, 0);
		page.findViewById(R.id.bankAreaLayout).performClick();
		pickRow(page, open(page, CityList.class), R.id.citylist_cityListView, 0);
		((EditText) page.findViewById(R.id.accountName)).setText("张三");
		((EditText) page.findViewById(R.id.cardNum)).setText(cardNum);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			n += action.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	@Test
	public void bankFormPicksBankAndCityGroupsTheCardAndChecksFields() throws Exception {
		GuidedTakePicture page = photoPages(createTask("鄂A40001", "VIP理赔"));
		page.findViewById(R.id.bankNameLayout).performClick();
		BankList banks = open(page, BankList.class);
		ListView bankList = (ListView) banks.findViewById(R.id.main_banklist_listView);
		assertEquals(14, bankList.getCount());
		for (int i = 0; i < bankList.getCount(); i++)
			assertNotNull(((ImageView) ((ViewGroup) bankList.getAdapter().getView(i, null, bankList)).getChildAt(0)).getDrawable());
		pickRow(page, banks, R.id.main_banklist_listView, 2);
		assertEquals("104", shadowOf(banks).getResultIntent().getStringExtra(Bank.BANK_TYPE_CODE));
		assertEquals("中国银行", text(page.getWindow().getDecorView(), R.id.bankName));

		page.findViewById(R.id.bankAreaLayout).performClick();
		CityList cities = open(page, CityList.class);
		ListView cityList = (ListView) cities.findViewById(R.id.citylist_cityListView);
		EditText search = (EditText) cities.findViewById(R.id.citylist_searchEdit);
		int all = cityList.getCount();
		search.append("武");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		search.append("汉");
		// each keystroke restarts the 500 ms wait
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(all, cityList.getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, cityList.getCount());
		pickRow(page, cities, R.id.citylist_cityListView, 0);
		assertEquals("武汉市", text(page.getWindow().getDecorView(), R.id.bankArea));

		EditText card = (EditText) page.findViewById(R.id.cardNum);
		for (char c : "6222021234567890".toCharArray())
			card.append(String.valueOf(c));
		assertEquals("6222 0212 3456 7890", card.getText().toString());
		page.findViewById(R.id.stepUploadBtn).performClick();
		assertEquals(page.getString(R.string.bankinfo_tipsdialog_bankaccountLack_message), latestMessage());
		((EditText) page.findViewById(R.id.accountName)).setText("张三");
		card.append("12");
		page.findViewById(R.id.stepUploadBtn).performClick();
		assertEquals(page.getString(R.string.bankinfo_tipsdialog_cardnumLenght_message), latestMessage());
	}

	@Test
	public void surveyUploadUpdatesTheFlowQueuesThePhotosAndReturnsToMain() throws Exception {
		HashMap<String, Object> map = createTask("鄂A40002", "VIP查勘");
		GuidedTakePicture page = photoPages(map);
		String id = map.get("ID").toString();
		assertEquals(List.of("0", "0", "0", "0", "0"), query("select IsRequest from TaskStack where ID = ?", id));
		page.findViewById(R.id.stepUploadBtn).performClick();
		assertEquals(page.getString(R.string.stepSurveyUploadContentMsg), latestMessage());
		clickPositive();
		assertEquals(UPLOADING, latestMessage());
		assertEquals("2", stored("flows", map.get("TaskFlowID")).get("ReportState"));
		assertEquals("2", stored("flows", map.get("TaskFlowID")).get("FrontOperatorState"));
		assertEquals(List.of("2"), query("select FrontOperatorState from TaskFlow where ID = ?", id));
		assertEquals(List.of("1"), query("select Step6 from TaskStep where ID = ?", id));
		assertEquals(List.of("1", "1", "1", "1", "1"), query("select IsRequest from TaskStack where ID = ?", id));
		assertEquals(1, broadcasts(WorkerThread.WORKERTHREADACTION));
		clickPositive();
		Intent main = shadowOf(page).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("VIP查勘", main.getStringExtra("TaskFlowType"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void claimUploadPostsTheBankDetailsFirst() throws Exception {
		HashMap<String, Object> map = createTask("鄂A40003", "VIP理赔");
		GuidedTakePicture page = photoPages(map);
		fillBankForm(page, "6222021234567890123");
		page.findViewById(R.id.stepUploadBtn).performClick();
		assertEquals(page.getString(R.string.stepCompensateUploadContentMsg), latestMessage());
		clickPositive();
		waitFor(() -> UPLOADING.equals(latestMessage()));
		Map<String, String> task = stored("tasks", map.get("TaskID"));
		assertEquals("6222021234567890123", task.get("cardnum"));
		assertEquals("中国工商银行", task.get("bankname"));
		assertEquals("北京市", task.get("bankarea"));
		assertEquals("张三", task.get("accountname"));
		assertEquals("2", stored("flows", map.get("TaskFlowID")).get("ReportState"));
		assertEquals(List.of("1", "1"), query("select IsRequest from TaskStack where ID = ?", map.get("ID").toString()));
	}

	@Test
	public void refusedBankDetailsShowTheServerMessageAndUploadNothing() throws Exception {
		HashMap<String, Object> map = createTask("鄂A40004", "VIP理赔");
		// a task id the server does not know
		SQLite_Manager db = new SQLite_Manager(RuntimeEnvironment.getApplication());
		db.ExecSQL("update Task set TaskID = 9999 where TID = " + map.get("TID"));
		db.Close();
		GuidedTakePicture page = photoPages(map);
		fillBankForm(page, "6222021234567890");
		page.findViewById(R.id.stepUploadBtn).performClick();
		clickPositive();
		waitFor(() -> "任务9999不存在，银行账户信息未保存".equals(latestMessage()));
		String id = map.get("ID").toString();
		assertEquals(List.of("0"), query("select FrontOperatorState from TaskFlow where ID = ?", id));
		assertEquals(List.of("0", "0"), query("select IsRequest from TaskStack where ID = ?", id));
		assertEquals("0", stored("flows", map.get("TaskFlowID")).get("FrontOperatorState"));
		assertEquals(0, broadcasts(WorkerThread.WORKERTHREADACTION));
		assertFalse(page.isFinishing());
	}

	@Test
	public void netServiceUploadsEveryQueuedPhotoAndMainShowsProgress() throws Exception {
		ServiceController<NetService> service = Robolectric.buildService(NetService.class).create();
		HashMap<String, Object> map = createTask("鄂A40005", "VIP查勘");
		GuidedTakePicture page = photoPages(map);
		int before = backend().uploadedFiles().size();
		page.findViewById(R.id.stepUploadBtn).performClick();
		clickPositive();
		clickPositive();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(page).getNextStartedActivity()).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list1);
		waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.progressTxt).matches("[1-4]/5"));
		waitFor(() -> "已完成".equals(text(list.getChildAt(0), R.id.text4)));
		assertEquals("5/5", text(list.getChildAt(0), R.id.progressTxt));
		String id = map.get("ID").toString();
		assertEquals(List.of("2", "2", "2", "2", "2"), query("select IsRequest from TaskStack where ID = ?", id));
		List<File> files = backend().uploadedFiles();
		assertEquals(before + 5, files.size());
		for (File f : files.subList(before, files.size()))
			assertEquals(map.get("TaskID") + "/VIP查勘", f.getParentFile().getParentFile().getName() + "/" + f.getParentFile().getName());
		assertEquals(5, broadcasts(Main.PROGRESSRECEIVER));
		service.destroy();
	}
}
