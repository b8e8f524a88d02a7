package com.dradatra.SelfMobileCheck;

import static com.dradatra.SelfMobileCheck.AppSupport.backend;
import static com.dradatra.SelfMobileCheck.AppSupport.logIn;
import static com.dradatra.SelfMobileCheck.AppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dradatra.global.G;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 and 7: log in and register against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private Login openLogin(String flow, Class<?> target) {
		Intent intent = new Intent().putExtra("classname", target);
		if (flow != null)
			intent.putExtra("TaskFlowType", flow);
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	private void typeAndLogIn(Login login, String name, String pwd) {
		((EditText) login.findViewById(R.id.uNameTxt)).setText(name);
		((EditText) login.findViewById(R.id.uPwdTxt)).setText(pwd);
		login.findViewById(R.id.loginBtn).performClick();
	}

	@Test
	public void loginWithEmptyFieldsAlertsAndWrongPasswordShowsServerMessage() throws Exception {
		backend();
		Login login = openLogin("VIP查勘", Main.class);
		assertEquals(login.getString(R.string.tipsdialog_attention_title_survey),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		typeAndLogIn(login, "", "x");
		assertEquals("帐号密码不能为空", latestMessage());
		logIn("鄂A10001", "VIP查勘");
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
		AppSupport.post("/InsuranceService/Service/RegisterAccount", "CarNum", "鄂A10002", "PassWord", new MD5().toMd5("secret"),
				"UserClass", "3", "RealName", "李四", "Telephone", "13900000000", "VipClass", "普通", "PolicyNum", "P2");
		final Login login = openLogin(null, ProgressSearch.class);
		typeAndLogIn(login, "鄂A10002", "secret");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(ProgressSearch.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("李四", G.LoadUserPreferences(login).getString("RealName"));
		assertEquals("鄂A10002", G.PUSHID);
		assertEquals(true, G.ISLOGIN);
		G.ISLOGIN = false;
	}

	@Test
	public void registerChecksFieldsAndHandsThePlateBackToLogin() throws Exception {
		backend();
		Login login = openLogin("VIP理赔", Main.class);
		login.findViewById(R.id.rightBtn).performClick();
		Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
		final RegisterAccount reg = Robolectric.buildActivity(RegisterAccount.class, open).setup().get();
		TextView error = (TextView) reg.findViewById(R.id.errorText);
		int[] fields = { R.id.carNumTxt, R.id.realNameTxt, R.id.telephoneTxt, R.id.policyNumTxt, R.id.regPwdTxt, R.id.regPwd2Txt };
		String[] values = { "鄂A10003", "王五", "13700000000", "P3", "abc", "abd" };
		for (int i = 0; i < fields.length - 1; i++)
			((EditText) reg.findViewById(fields[i])).setText(values[i]);
		reg.findViewById(R.id.regBtn).performClick();
		assertEquals("请检查是否有未输入项！", error.getText().toString());
		((EditText) reg.findViewById(R.id.regPwd2Txt)).setText(values[5]);
		reg.findViewById(R.id.regBtn).performClick();
		assertEquals("2次密码不一致", error.getText().toString());
		((EditText) reg.findViewById(R.id.regPwd2Txt)).setText("abc");
		reg.findViewById(R.id.regBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestMessage() != null && latestMessage().contains("鄂A10003");
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reg.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		shadowOf(login).receiveResult(open, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		assertEquals("鄂A10003", ((EditText) login.findViewById(R.id.uNameTxt)).getText().toString());
		// the same plate again is refused with the server's message
		reg.findViewById(R.id.regBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestMessage().contains("已注册");
			}
		});
	}
}
