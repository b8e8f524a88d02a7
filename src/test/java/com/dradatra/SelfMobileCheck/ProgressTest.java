/*
 * Drives the progress search, compensation result and storefront search screens under Robolectric
 * against the back end that AppSupport provides. Cases are created with createTask and closed
 * through the back end's /admin/closeCase endpoint before a screen is opened. The search screens
 * are reached by clicking a position on a fresh Default home screen and replaying the intent that
 * click starts. Tests wait for the loading dialog to close before reading list rows as bar-joined
 * text. G.ISLOGIN is static shared state, so it is reset after every test.
 */
package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.backend;
import static com.dradatra.SelfMobileCheck.AppSupport.click;
import static com.dradatra.SelfMobileCheck.AppSupport.createTask;
import static com.dradatra.SelfMobileCheck.AppSupport.latestMessage;
import static com.dradatra.SelfMobileCheck.AppSupport.post;
import static com.dradatra.SelfMobileCheck.AppSupport.text;
import static com.dradatra.SelfMobileCheck.AppSupport.title;
import static com.dradatra.SelfMobileCheck.AppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradatra.global.G;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19-21: progress search, compensation result and storefront search against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	/**
	 * Runs after every test, pass or fail, so each test starts from a logged-out G.ISLOGIN
	 * whatever the previous one did.
	 */
	@After
	public void logOut() {
		G.ISLOGIN = false;
	}

	/**
	 * Builds a new Default activity, clicks the given home position and returns the intent that
	 * click started, so the caller can build the target screen with it; the tests below pair 5
	 * with ProgressSearch and 4 with StorefrontSearch.
	 */
	private Intent clickHome(int position) {
		return click(Robolectric.setupActivity(Default.class), position);
	}

	/** The texts of a list row (header rows included), joined by '|'. */
	private static String row(ListView list, int position) {
		// Asks the adapter for a freshly made row (convertView null) instead of reading an
		// on-screen child, so rows outside the visible area can be checked too; every child must
		// be a TextView or the cast throws, and children "a" and "b" give "a|b|", always with a
		// trailing bar.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++)
			b.append(((TextView) row.getChildAt(i)).getText()).append('|');
		return b.toString();
	}

	private static void waitUntilLoaded() throws Exception {
		// Takes whatever dialog is latest at call time, which must be the loading dialog the
		// screen just opened; calling this before the screen shows it would wait on an older
		// dialog instead.
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled by waitFor until the dialog is dismissed, which the screen does once its
				// background load has delivered.
				return !loading.isShowing();
			}
		});
	}

	@Test
	public void progressSearchListsTheUsersCasesAndOpensOnlyClosedOnes() throws Exception {
		// Two tasks on the same plate, one survey and one claim, so the search should list both of
		// this user's cases.
		createTask("鄂T19001", "VIP查勘", "T3191");
		createTask("鄂T19001", "VIP理赔", "T3192");
		// Closes only the survey case, with an empty item list, leaving one closed and one open
		// case.
		assertTrue(post("/admin/closeCase", "caseno", "00-T3191", "garagename", "顺安", "auditmount", "100", "items", "[]").getBoolean("success"));
		ProgressSearch search = Robolectric.buildActivity(ProgressSearch.class, clickHome(5)).setup().get();
		assertEquals("进度查询", title(search));
		final ListView list = (ListView) search.findViewById(R.id.list);
		// Must come before the count, since the list is filled only when the load finishes.
		waitUntilLoaded();
		assertEquals(2, list.getCount());
		String closed = row(list, 0), open = row(list, 1);
		// Location is matched as any bar-free text and the report time only by a leading
		// four-digit year, because both depend on when and where the task was made; the status
		// shows closed with the flow type in parentheses.
		assertTrue(closed, closed.matches("报案号：00-T3191\\|车牌号：鄂T19001\\|出险地点：[^|]*\\|报案时间：\\d{4}-[^|]+\\|案件状态：已结案\\(查勘\\)\\|"));
		assertTrue(open, open.startsWith("报案号：00-T3192|车牌号：鄂T19001|") && open.endsWith("|案件状态：进行中(理赔)|"));

		// Clicking the closed row starts CompensateResult with the case number and the flow type
		// as extras.
		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(search).getNextStartedActivity();
		assertEquals(CompensateResult.class.getName(), result.getComponent().getClassName());
		assertEquals("00-T3191", result.getStringExtra("caseno"));
		assertEquals("VIP查勘", result.getStringExtra("taskflowtype"));
		// Peeking does not consume the queue, so an identical intent after clicking the open row
		// proves no activity was started; a tip dialog is shown instead.
		Intent before = shadowOf(search).peekNextStartedActivity();
		list.performItemClick(null, 1, 1);
		assertSame(before, shadowOf(search).peekNextStartedActivity());
		assertEquals(search.getString(R.string.tipsdialog_progresssearch_adapter_message), latestMessage());
	}

	@Test
	public void compensateResultShowsTheClosedCaseWithPartsAndRepairs() throws Exception {
		createTask("鄂T20001", "VIP查勘", "T3201");
		// Two ItemType 1 items (parts) and one ItemType 2 item (repair), with an audit amount of
		// 1234.5.
		post("/admin/closeCase", "caseno", "00-T3201", "garagename", "顺安汽车综合修理厂", "auditmount", "1234.5", "items",
				"[{\"ItemType\":1,\"ItemName\":\"前保险杠\",\"ItemPrice\":\"800\",\"ItemCount\":\"1\"},"
						+ "{\"ItemType\":2,\"ItemName\":\"钣金\",\"ItemPrice\":\"134.5\",\"ItemCount\":\"1\"},"
						+ "{\"ItemType\":1,\"ItemName\":\"大灯\",\"ItemPrice\":\"150\",\"ItemCount\":\"2\"}]");
		// The same two extras ProgressSearch puts on the intent when a closed row is clicked.
		Intent intent = new Intent().putExtra("caseno", "00-T3201").putExtra("taskflowtype", "VIP查勘");
		CompensateResult result = Robolectric.buildActivity(CompensateResult.class, intent).setup().get();
		waitUntilLoaded();
		assertEquals("理赔结果", title(result));
		assertEquals("鄂T20001", text(result, R.id.compensateresult_CarNum));
		assertTrue(text(result, R.id.compensateresult_ReportTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("00-T3201", text(result, R.id.compensateresult_CaseNo));
		assertEquals("顺安汽车综合修理厂", text(result, R.id.compensateresult_GarageName));
		// The amount gets a yuan suffix, and the survey flow picks the assessed-amount label.
		assertEquals("1234.5元", text(result, R.id.compensateresult_totalamountTxt));
		assertEquals("定损金额：", text(result, R.id.compensateresult_totalamountFlowTypeTxt));

		ListView parts = (ListView) result.findViewById(R.id.partList), repairs = (ListView) result.findViewById(R.id.repairList);
		// Each list starts with a header row: three part rows are the header plus both ItemType 1
		// items in the order sent, and two repair rows are the header plus the single ItemType 2
		// item, with prices and counts shown as sent.
		assertEquals(3, parts.getCount());
		assertEquals("配件名称|单价|数量|", row(parts, 0));
		assertEquals("前保险杠|800|1|", row(parts, 1));
		assertEquals("大灯|150|2|", row(parts, 2));
		assertEquals(2, repairs.getCount());
		assertEquals("维修项目|工时费|", row(repairs, 0));
		assertEquals("钣金|134.5|", row(repairs, 1));
		// the lists sit in a ScrollView: each is made as tall as its rows
		assertTrue(parts.getLayoutParams().height > 0 && repairs.getLayoutParams().height > 0);
	}

	@Test
	public void compensateResultOfAnUnknownCaseLeavesTheFieldsEmpty() throws Exception {
		// Starts the back end without creating any case, so the lookup below finds nothing.
		backend();
		Intent intent = new Intent().putExtra("caseno", "00-UNKNOWN").putExtra("taskflowtype", "VIP理赔");
		CompensateResult result = Robolectric.buildActivity(CompensateResult.class, intent).setup().get();
		waitUntilLoaded();
		// An unknown case leaves every data field empty rather than showing an error.
		for (int id : new int[] { R.id.compensateresult_CarNum, R.id.compensateresult_CaseNo, R.id.compensateresult_GarageName,
				R.id.compensateresult_totalamountTxt })
			assertEquals("", text(result, id));
		// With VIP理赔 the label switches to the claim-amount wording, so the label follows the flow
		// type even when no data came back.
		assertEquals("理赔金额：", text(result, R.id.compensateresult_totalamountFlowTypeTxt));
		// No adapter is set at all for an unknown case, not merely an empty one.
		assertNull(((ListView) result.findViewById(R.id.partList)).getAdapter());
	}

	@Test
	public void storefrontSearchLoadsTheStandInsStorePage() throws Exception {
		backend();
		StorefrontSearch store = Robolectric.buildActivity(StorefrontSearch.class, clickHome(4)).setup().get();
		assertEquals("门店查询", title(store));
		WebView web = (WebView) store.findViewById(R.id.web);
		// The store page path is built on G.RequestAddress, the host the app sends its requests
		// to.
		String url = "http://" + G.RequestAddress + "/InsuranceService/Store.aspx";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// the page finished: the progress bar goes away
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, store.findViewById(R.id.Progresslayout).getVisibility());
		// Robolectric's WebView does not fetch: the same address serves the storefront page
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Reading the stream opens the connection, after which getResponseCode returns the status
		// already received; try-with-resources closes the stream even if an assertion fails.
		try (InputStream in = c.getInputStream()) {
			assertEquals(200, c.getResponseCode());
			// readAllBytes needs Java 9 or later.
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<title>门店查询</title>") && page.contains("顺安汽车综合修理厂"));
		}
	}
}
