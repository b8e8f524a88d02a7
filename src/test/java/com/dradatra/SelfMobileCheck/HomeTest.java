/*
 * Checks the entry screens Default and Page3: where each grid item leads, their menu items, the
 * case-report dialer and the services screen, and that R ids match the merged resources. G.ISLOGIN
 * is static and decides whether the survey items go through Login or straight to Main, so tests
 * set it first and put it back to false at the end.
 */
package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.click;
import static com.dradatra.SelfMobileCheck.AppSupport.latestMessage;
import static com.dradatra.SelfMobileCheck.AppSupport.latestTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.dradatra.global.G;
import com.dradatra.location.ServiceActivity;
import com.dradatra.service.NetService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-5 and 22: the two home grids, their menu, the report screen and the services screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void homeGridOpensEachTargetAndStartsNetService() {
		// Logged out, the survey items are routed through Login.
		G.ISLOGIN = false;
		Default home = Robolectric.setupActivity(Default.class);
		// Creating Default starts NetService.
		assertEquals(NetService.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(6, ((GridView) home.findViewById(R.id.mGridView)).getAdapter().getCount());
		assertEquals(ReportCase.class.getName(), click(home, 0).getComponent().getClassName());
		Intent survey = click(home, 1);
		assertEquals(Login.class.getName(), survey.getComponent().getClassName());
		assertEquals("VIP查勘", survey.getStringExtra("TaskFlowType"));
		assertEquals(Main.class, survey.getSerializableExtra("classname"));
		assertEquals("VIP理赔", click(home, 2).getStringExtra("TaskFlowType"));
		assertEquals(ServiceActivity.class.getName(), click(home, 3).getComponent().getClassName());
		Intent store = click(home, 4);
		// The store item hands a web screen a URL built on the request address.
		assertEquals("http://127.0.0.1:8087/InsuranceService/Store.aspx", store.getStringExtra("url"));
		assertEquals(ProgressSearch.class, click(home, 5).getSerializableExtra("classname"));
		G.ISLOGIN = true;
		// Logged in, the same item opens Main directly.
		assertEquals(Main.class.getName(), click(home, 1).getComponent().getClassName());
		// Reset so later tests start logged out.
		G.ISLOGIN = false;
	}

	@Test
	public void page3GridSendsSurveyAndClaimThroughLogin() {
		G.ISLOGIN = false;
		Page3 page = Robolectric.setupActivity(Page3.class);
		assertEquals(5, ((GridView) page.findViewById(R.id.mGridView)).getAdapter().getCount());
		assertEquals(ReportCase.class.getName(), click(page, 0).getComponent().getClassName());
		for (int position : new int[] { 1, 2 }) {
			Intent intent = click(page, position);
			assertEquals(Login.class.getName(), intent.getComponent().getClassName());
			// Login reads the target class on create
			Robolectric.buildActivity(Login.class, intent).setup();
			// After Login has read it, the extra still names Main.
			assertEquals(Main.class, intent.getSerializableExtra("classname"));
		}
		assertEquals("门店查询", click(page, 4).getStringExtra("title"));
	}

	@Test
	public void versionLogListsCurrentVersionFirst() {
		Default home = Robolectric.setupActivity(Default.class);
		shadowOf(home).clickMenuItem(home.MENU_VERSIONLOG);
		String msg = latestMessage();
		String current = G.getVersionID(home);
		// msg is passed as the failure message so the whole text shows when the check fails.
		assertTrue(msg, msg.startsWith("当前版本编号:" + current + "\n"));
		assertTrue(msg, msg.contains("\n版本编号:"));
	}

	@Test
	public void exitStopsNetServiceAndLogsOut() {
		G.ISLOGIN = true;
		Page3 page = Robolectric.setupActivity(Page3.class);
		shadowOf(page).clickMenuItem(page.MENU_EXIT);
		// The exit item stops NetService, clears ISLOGIN and finishes the page.
		assertEquals(NetService.class.getName(), shadowOf(page.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(G.ISLOGIN);
		assertTrue(page.isFinishing());
	}

	@Test
	public void reportCaseDialsThePoliceTheAmbulanceAndTheHotline() {
		ReportCase report = Robolectric.setupActivity(ReportCase.class);
		// Buttons and numbers are paired by index.
		int[] buttons = { R.id.call110Btn, R.id.call120Btn, R.id.callPingANMsgBtn };
		String[] numbers = { "tel:110", "tel:120", "tel:95511" };
		for (int i = 0; i < 3; i++) {
			report.findViewById(buttons[i]).performClick();
			Intent call = shadowOf(report).getNextStartedActivity();
			// ACTION_CALL places the call rather than only opening the dialer.
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals(numbers[i], call.getDataString());
		}
	}

	@Test
	public void servicesScreenShowsNotYetOpenTips() {
		ServiceActivity service = Robolectric.setupActivity(ServiceActivity.class);
		assertEquals("车险服务", ((TextView) service.findViewById(R.id.serviceTitleBar).findViewById(R.id.txt)).getText().toString());
		// The services screen shows its under-construction dialog as soon as it opens.
		assertEquals(service.getString(R.string.tipsdialog_servicecontruction_title), latestTitle());
	}

	@Test
	public void everyDefinedResourceKeepsItsRJavaId() throws Exception {
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		// Every int field of every nested R class is looked up by name in the app package's
		// resources. Names the resource table does not know give 0 and are skipped; every other
		// name must map to the same id as in R.
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				if (f.getType() != int.class)
					continue;
				int found = res.getIdentifier(f.getName(), type.getSimpleName(), "com.dradatra.SelfMobileCheck");
				if (found != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), found);
					checked++;
				}
			}
		}
		// More than 200 matches guards against the loop checking nothing at all.
		assertTrue(checked > 200);
	}
}
