package com.dradatra.SelfMobileCheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.dradatra.global.G;
import com.dradatra.network.Http_Manager;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.BackEnd;

/** Test helpers: the back-end stand-in where the app's settings point, and waiting for the app's threads. */
public class AppSupport {
	private static BackEnd backend;

	public static BackEnd backend() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		G.setRequestAddress(app);
		int pushPort = app.getResources().getInteger(app.getResources().getIdentifier("app_PushPort", "integer", app.getPackageName()));
		if (backend == null)
			backend = BackEnd.start(Uri.parse(G.REQUESTURL).getPort(), pushPort, new File("target/backend-data"));
		return backend;
	}

	/** Idles the main looper, to which the app's threads post, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** A call of the app's own kind (form POST) to the stand-in, e.g. a back-office call. */
	public static JSONObject post(String path, String... keysAndValues) throws Exception {
		String[] keys = new String[keysAndValues.length / 2], values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keysAndValues[2 * i];
			values[i] = keysAndValues[2 * i + 1];
		}
		return new Http_Manager().HttpPost("http://" + G.RequestAddress + path, keys, values);
	}

	/** Registers the plate with the stand-in and logs in on the Login screen, as a user would. */
	public static void logIn(String plate, String taskFlowType) throws Exception {
		backend();
		post("/InsuranceService/Service/RegisterAccount", "CarNum", plate, "PassWord", new MD5().toMd5("pw"), "UserClass", "3",
				"RealName", "张三", "Telephone", "13800000000", "VipClass", "普通", "PolicyNum", "P" + plate);
		Intent intent = new Intent().putExtra("TaskFlowType", taskFlowType).putExtra("classname", Main.class);
		final Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
		((EditText) login.findViewById(R.id.uNameTxt)).setText(plate);
		((EditText) login.findViewById(R.id.uPwdTxt)).setText("pw");
		login.findViewById(R.id.loginBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}
}
