/*
 * Robolectric tests that drive the Login and RegisterAccount screens against the server reached
 * through backend(). They check alert texts, saved preferences, the login flags and which activity
 * is started or returned to. AppSupport helpers open screens, type credentials, read the latest
 * dialog and wait for asynchronous replies. The tests reset G.ISLOGIN themselves because it is a
 * static field that outlives each screen.
 */
package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.backend;
import static com.dradatra.SelfMobileCheck.AppSupport.clickPositive;
import static com.dradatra.SelfMobileCheck.AppSupport.giveBack;
import static com.dradatra.SelfMobileCheck.AppSupport.latestMessage;
import static com.dradatra.SelfMobileCheck.AppSupport.latestTitle;
import static com.dradatra.SelfMobileCheck.AppSupport.logIn;
import static com.dradatra.SelfMobileCheck.AppSupport.open;
import static com.dradatra.SelfMobileCheck.AppSupport.openLogin;
import static com.dradatra.SelfMobileCheck.AppSupport.typeAndLogIn;
import static com.dradatra.SelfMobileCheck.AppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.dradatra.global.G;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 and 7: log in and register against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Covers the attention dialog for the survey entry, the local empty-field check, and a
	 * server-side password rejection that leaves the screen open and logged out.
	 */
	@Test
	public void loginWithEmptyFieldsAlertsAndWrongPasswordShowsServerMessage() throws Exception {
		backend();
		Login login = openLogin("VIP查勘", Main.class);
		assertEquals(login.getString(R.string.tipsdialog_attention_title_survey), latestTitle());
		typeAndLogIn(login, "", "x");
		assertEquals("帐号密码不能为空", latestMessage());
		logIn("鄂A10001", "VIP查勘");
		// Cleared after the helper login so the final assertion reflects only the wrong-password
		// attempt.
		G.ISLOGIN = false;
		typeAndLogIn(login, "鄂A10001", "wrong");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "密码错误".equals(latestMessage());
			}
		});
		assertEquals(false, login.isFinishing());
		assertEquals(false, G.ISLOGIN);
	}

	@Test
	public void loginSavesTheUserAndOpensTheTarget() throws Exception {
		backend();
		// The account is registered with the MD5 of secret while the test types the plain word, so
		// the login succeeds only if the screen hashes it the same way.
		AppSupport.post("/InsuranceService/Service/RegisterAccount", "CarNum", "鄂A10002", "PassWord", new MD5().toMd5("secret"),
				"UserClass", "3", "RealName", "李四", "Telephone", "13900000000", "VipClass", "普通", "PolicyNum", "P2");
		final Login login = openLogin(null, ProgressSearch.class);
		typeAndLogIn(login, "鄂A10002", "secret");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// A successful login finishes Login and starts the target class passed to openLogin.
		assertEquals(ProgressSearch.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("李四", G.LoadUserPreferences(login).getString("RealName"));
		// The push id ends up equal to the plate that logged in.
		assertEquals("鄂A10002", G.PUSHID);
		assertEquals(true, G.ISLOGIN);
		G.ISLOGIN = false;
		// the next Login shows the saved user but keeps no password
		Login again = openLogin(null, ProgressSearch.class);
		assertEquals("鄂A10002", ((EditText) again.findViewById(R.id.uNameTxt)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.uPwdTxt)).getText().toString());
	}

	@Test
	public void registerChecksFieldsAndHandsThePlateBackToLogin() throws Exception {
		backend();
		Login login = openLogin("VIP理赔", Main.class);
		login.findViewById(R.id.rightBtn).performClick();
		final RegisterAccount reg = open(login, RegisterAccount.class);
		TextView error = (TextView) reg.findViewById(R.id.errorText);
		int[] fields = { R.id.carNumTxt, R.id.realNameTxt, R.id.telephoneTxt, R.id.policyNumTxt, R.id.regPwdTxt, R.id.regPwd2Txt };
		String[] values = { "鄂A10003", "王五", "13700000000", "P3", "abc", "abd" };
		// Stops one short, leaving the confirm-password field empty to trigger the missing-field
		// error.
		for (int i = 0; i < fields.length - 1; i++)
			((EditText) reg.findViewById(fields[i])).setText(values[i]);
		reg.findViewById(R.id.regBtn).performClick();
		assertEquals("请检查是否有未输入项！", error.getText().toString());
		((EditText) reg.findViewById(R.id.regPwd2Txt)).setText(values[5]);
		// Submitting with a confirm value one character different triggers the mismatch error.
		reg.findViewById(R.id.regBtn).performClick();
		assertEquals("2次密码不一致", error.getText().toString());
		((EditText) reg.findViewById(R.id.regPwd2Txt)).setText("abc");
		reg.findViewById(R.id.regBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestMessage() != null && latestMessage().contains("鄂A10003");
			}
		});
		// Confirming the success dialog finishes registration with RESULT_OK; after giveBack,
		// Login shows the registered plate in its user-name field.
		clickPositive();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reg.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		giveBack(login, reg);
		assertEquals("鄂A10003", ((EditText) login.findViewById(R.id.uNameTxt)).getText().toString());
		// the same plate again is refused with the server's message
		reg.findViewById(R.id.regBtn).performClick();
		// The same form submitted again is refused by the server as already registered.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestMessage().contains("已注册");
			}
		});
	}
}
