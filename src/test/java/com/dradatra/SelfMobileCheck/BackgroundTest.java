/*
 * Tests the work NetService and PushService do with no screen open: a network location fix landing
 * in the next created task, the update check against a version the back office publishes, and push
 * registration, delivery and acknowledgement. Each test runs the real app against BackEnd through
 * the AppSupport helpers and steps the main looper itself. The application, location manager and
 * notification shadow are shared fields. After every test the location statics are cleared and the
 * installed version is published again, so the next test starts with no fix and no newer version
 * on offer.
 */
package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.backend;
import static com.dradatra.SelfMobileCheck.AppSupport.createTask;
import static com.dradatra.SelfMobileCheck.AppSupport.logIn;
import static com.dradatra.SelfMobileCheck.AppSupport.post;
import static com.dradatra.SelfMobileCheck.AppSupport.row;
import static com.dradatra.SelfMobileCheck.AppSupport.title;
import static com.dradatra.SelfMobileCheck.AppSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dradatra.global.G;
import com.dradatra.location.BaiduLocation;
import com.dradatra.pushservice.PushReceiver;
import com.dradatra.pushservice.PushService;
import com.dradatra.pushservice.SystemConfig;
import com.dradatra.service.NetService;
import com.dradatra.updateapp.UpdateApp;
import com.dradatra.updateapp.UpdateAppDoalog;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.BackEnd;

/** Jobs 18 (location), 23 (app update) and 24 (push): NetService's and PushService's background work. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * The only point GeocoderKnowingThePoint resolves, and the one networkFix reports.
	 */
	static final double LAT = 30.52, LON = 114.36;
	static final String ADDRESS = "湖北省武汉市洪山区珞喻路1号";

	/** The device's geocoder knows the point. (ShadowGeocoder keeps its answer per instance; the location client makes one per fix.) */
	@Implements(Geocoder.class)
	public static class GeocoderKnowingThePoint {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			List<Address> found = new ArrayList<>();
			// Exact double comparison holds because the fix is built from these same constants;
			// any other point gets an empty list.
			if (lat == LAT && lon == LON) {
				Address a = new Address(Locale.CHINA);
				a.setAddressLine(0, ADDRESS);
				found.add(a);
			}
			return found;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@After
	public void freshProcessForTheNextTest() throws Exception {
		// These statics outlive a test, so without clearing them a fix from one test would end up
		// in the next test's task.
		BaiduLocation.LOCATION_ADDRESS = BaiduLocation.LOCATION_LATITUDE = BaiduLocation.LOCATION_LONGITUDE = "";
		// Publishing the installed version with an empty file means later NetService checks find
		// nothing newer.
		publish(G.getVersionID(app), "current.apk", new byte[0]);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void networkFix() {
		// The network provider is enabled before the location is simulated.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// Runs what the fix triggers on the main looper before the test reads the result.
		idle();
	}

	/** Logs in and creates a survey task on CreateTask; returns the local Task row's address, latitude, longitude. */
	private static String[] createdPlace(String plate, String caseNo) throws Exception {
		// createTask stores the task under "00-" plus the case number, which the row lookup below
		// uses.
		createTask(plate, TaskManager.TASKFLOWTYPE_SURVEY, caseNo);
		Map<String, String> task = row("Task", "CaseNo", "00-" + caseNo);
		assertNotNull(task);
		return new String[] { task.get("CaseAddress"), task.get("Latitude"), task.get("Longitude") };
	}

	@Test
	@Config(shadows = GeocoderKnowingThePoint.class)
	public void aNetworkFixGoesIntoTheNextCreatedTask() throws Exception {
		backend();
		// Granted before NetService is created so the service starts with location access.
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		// Only created, never sent a start command.
		ServiceController<NetService> net = Robolectric.buildService(NetService.class).create();
		networkFix();
		// The geocoded address already sits in the static LOCATION_ADDRESS before any task exists.
		assertEquals(ADDRESS, BaiduLocation.LOCATION_ADDRESS);
		// Latitude and longitude are stored as text the way the doubles print, here 30.52 and
		// 114.36.
		assertArrayEquals(new String[] { ADDRESS, "30.52", "114.36" }, createdPlace("鄂A18001", "18001"));
		// getCaseLl returns a msg string holding a JSON array; its first element is this plate's
		// case on the server.
		JSONObject atServer = new JSONArray(post("/InsuranceService/Service/getCaseLl", "carnum", "鄂A18001").getString("msg")).getJSONObject(0);
		assertEquals(ADDRESS, atServer.getString("CaseAddress"));
		net.destroy();
	}

	@Test
	public void withoutAFixTheTaskListSaysNoLocation() throws Exception {
		backend();
		// location off on the device: no fix comes
		ServiceController<NetService> net = Robolectric.buildService(NetService.class).create();
		// No fix arrived and the statics were cleared after the previous test, so all three
		// columns are empty strings.
		assertArrayEquals(new String[] { "", "", "" }, createdPlace("鄂A18002", "18002"));
		// Main opened with the survey flow lists the survey tasks.
		Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("TaskFlowType", TaskManager.TASKFLOWTYPE_SURVEY)).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list1);
		// Calling getView for position 0 builds the first row directly, without waiting for the
		// list to lay out.
		TextView place = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text3);
		assertEquals("没有获取到位置信息", place.getText().toString());
		net.destroy();
	}

	/** The back office publishes a version of the app's module; the body is the file. */
	private static void publish(String version, String file, byte[] body) throws Exception {
		backend();
		// Module, version and file name go in the query string; the body is the file, sent raw.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + G.RequestAddress + "/admin/publishVersion?modulename=SelfMobileCheck&versionid="
				+ version + "&file=" + file).openConnection();
		// setDoOutput makes the request a POST with a body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		// Reading the input stream completes the request; the back office answers with JSON whose
		// success must be true.
		assertTrue(new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getBoolean("success"));
	}

	private boolean updateReceiverRegistered() {
		// A receiver for UPDATEAPPACTION stays registered while an update is in progress; the
		// tests wait for it to go as the sign the update logic ended.
		return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.getIntentFilter().hasAction(UpdateApp.UPDATEAPPACTION));
	}

	/** Creates NetService with a newer version published and opens the update dialog it asks for. */
	private UpdateAppDoalog updateDialog(ServiceController<NetService>[] net, byte[] apk) throws Exception {
		// 1.0.9 has to count as newer than the installed version for NetService to ask for the
		// dialog.
		publish("1.0.9", "SelfMobileCheck-1.0.9.apk", apk);
		// The controller goes back through the one-element array so the caller can destroy the
		// service at the end.
		net[0] = Robolectric.buildService(NetService.class).create();
		// The check runs off the main thread, so the test idles until the dialog activity has been
		// started.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateAppDoalog.class.getName(), ask.getComponent().getClassName());
		return Robolectric.buildActivity(UpdateAppDoalog.class, ask).setup().get();
	}

	@Test
	public void aNewerVersionIsOfferedAndYesDownloadsItAndOpensTheInstaller() throws Exception {
		backend();
		// First pass: with only the installed version published, the check must end with no dialog
		// and no notification.
		ServiceController<NetService> latest = Robolectric.buildService(NetService.class).create();
		// Waiting for the receiver to go proves the check has finished before asserting that
		// nothing was started.
		waitFor(() -> !updateReceiverRegistered());
		idle();
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertEquals(0, notifications.size());
		latest.destroy();

		byte[] apk = new byte[5000];
		// A seeded random body, so a cut-off or altered download would not compare equal.
		new java.util.Random(23).nextBytes(apk);
		@SuppressWarnings("unchecked")
		ServiceController<NetService>[] net = new ServiceController[1];
		UpdateAppDoalog dialog = updateDialog(net, apk);
		assertEquals("检测到新版本，是否更新！", ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
		// btn1 answers yes.
		dialog.findViewById(R.id.btn1).performClick();
		assertTrue(dialog.isFinishing());
		// Steps the looper one task at a time, ten at most, to catch the download notification
		// before it is cleared when the download ends.
		for (int i = 0; i < 10 && notifications.getNotification(UpdateApp.NOTIFIAPPUPDATE) == null; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("正在下载更新！", notifications.getNotification(UpdateApp.NOTIFIAPPUPDATE).tickerText.toString());
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's data uri points at the downloaded file, whose bytes must equal the
		// published ones.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The notification is cleared and the receiver unregistered once the installer has been
		// opened.
		waitFor(() -> notifications.size() == 0 && !updateReceiverRegistered());
		net[0].destroy();
	}

	@Test
	public void noOnTheUpdateDialogEndsWithoutDownloading() throws Exception {
		@SuppressWarnings("unchecked")
		ServiceController<NetService>[] net = new ServiceController[1];
		UpdateAppDoalog dialog = updateDialog(net, new byte[3000]);
		// The receiver is already registered while the dialog waits for an answer.
		assertTrue(updateReceiverRegistered());
		// btn2 answers no; the receiver must go without any download or notification.
		dialog.findViewById(R.id.btn2).performClick();
		waitFor(() -> !updateReceiverRegistered());
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertEquals(0, notifications.size());
		net[0].destroy();
	}

	@Test
	public void pushRegistersOnTheAlarmAndAPushNotifiesAndOpensTheSurveyList() throws Exception {
		BackEnd be = backend();
		String plate = "鄂A24001";
		logIn(plate, TaskManager.TASKFLOWTYPE_SURVEY);
		// Logging in starts PushService with the server address, push port and user id.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), start.getComponent().getClassName());
		assertEquals("127.0.0.1", start.getStringExtra("ip"));
		assertEquals(be.pushPort(), start.getIntExtra("port", 0));
		assertEquals(plate, start.getStringExtra("userid"));
		// another program holds the push port: the service starts and stops without its socket
		try (DatagramSocket taken = new DatagramSocket(10086)) {
			// Creating and destroying the service must not throw while the port is held elsewhere.
			Robolectric.buildService(PushService.class, start).create().destroy();
		}
		// startCommand passes flags 0 and start id 1.
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		// not registered yet: the push server refuses, nothing is shown
		assertFalse(post("/admin/push", "userid", plate, "taskid", "1").getBoolean("success"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Before registration the alarm repeats every 5000 ms.
		assertEquals(5000, alarms.peekNextScheduledAlarm().interval);
		// Sending the alarm's PendingIntent by hand plays the alarm going off, which makes the
		// service register with the push server.
		alarms.peekNextScheduledAlarm().operation.send();
		waitFor(() -> be.pushRegistered(plate));
		// the server's keep-alive resets the alarm
		waitFor(() -> alarms.peekNextScheduledAlarm().interval == 30000);

		// The admin push answers with the message's sequence number in msg; the service's
		// acknowledgement must carry it.
		String seq = post("/admin/push", "userid", plate, "taskid", "77").getString("msg");
		waitFor(() -> notifications.getNotification(PushReceiver.PUSH_NOTIFID) != null);
		Notification n = notifications.getNotification(PushReceiver.PUSH_NOTIFID);
		assertEquals("创建新任务77", n.tickerText.toString());
		waitFor(() -> be.ackedSeqNums(plate).contains(seq));
		// Still one notification after the acknowledgement.
		assertEquals(1, notifications.size());

		// Tapping the notification opens Main on the survey list, whose title is 自助查勘.
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		Main main = Robolectric.buildActivity(Main.class, open).setup().get();
		assertEquals("自助查勘", title(main));

		push.destroy();
		// Destroying the service closes the shared socket in SystemConfig and cancels the alarm.
		assertTrue(SystemConfig.udpSock.isClosed());
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
