/*
 * Tests logging in from the launcher screen against the test cloud. typed fills both fields and
 * clicks login, then returns without waiting, so tests that expect a server answer poll for it.
 * The shared login helper drives a full successful login and returns the home screen. A success
 * must store the session as both a preference and business data, keep only the MD5 of the password
 * in business data, and open home on the camera tab. Other tests cover TLS, a wrong password, an
 * empty field that sends no request, the show-password toggle persisting across screen starts, and
 * the last user name being filled in.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.mycarmera.MyCameraFragment;
import com.pellarel.rain.util.MD5Util;
import com.pellarel.smallraindrops.again.R;

import org.junit.Test;

import support.AppTest;

/** Logging in from the launcher screen. */
public class LoginTest extends AppTest {

	/**
	 * Returns right after the click; any asynchronous result is left to the caller.
	 */
	private LoginActivity typed(String user, String pwd) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.userName)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		login.findViewById(R.id.loginAction).performClick();
		return login;
	}

	@Test
	public void logInStoresTheSessionAndOpensHomeOnTheCameraTab() {
		cloud.addUser("ann@example.com", "secret1");
		HomeFragmentActivity home = login("ann@example.com", "secret1");
		assertEquals(home.getString(R.string.login_action_login_succ), lastToast());
		HfApplication app = HfApplication.getInstance();
		// The stored session must map back to the user in the cloud, and the business-data copy
		// must equal the preference.
		assertEquals("ann@example.com", cloud.userOfSession(app.getPreference("sessionId")));
		assertEquals(app.getPreference("sessionId"), app.getBusinessDate("sessionId"));
		assertEquals(MD5Util.getMD5Encoding("secret1"), app.getBusinessDate("loginPwd"));
		// No value saved in the "sp_config" preferences may equal the plain password.
		assertFalse(app.getSharedPreferences("sp_config", 0).getAll().containsValue("secret1"));
		assertEquals(cloud.userId("ann@example.com"), app.getPreference("userId"));
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof MyCameraFragment);
	}

	@Test
	public void logInReachesTheServiceOverTls() {
		cloud.addUser("ann@example.com", "secret1");
		login("ann@example.com", "secret1");
		// The prefix includes the query mark, so this checks the login request URL itself.
		assertTrue(cloud.overTls("service/login/phonelogin?"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		cloud.addUser("ann@example.com", "secret1");
		LoginActivity login = typed("ann@example.com", "wrong");
		waitUntil("the refusal", () -> login.getString(R.string.login_action_usererror).equals(lastToast()));
		// No screen is started and the stored session maps to no cloud user.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(cloud.userOfSession(HfApplication.getInstance().getPreference("sessionId")));
	}

	@Test
	public void emptyFieldSendsNothing() {
		LoginActivity login = typed("ann@example.com", "");
		// Checked without waiting, so the empty-field check happens synchronously on the click.
		assertEquals(login.getString(R.string.login_action_input_error), lastToast());
		// The cloud recorded no login request at all.
		assertNull(cloud.lastRequest("service/login/phonelogin"));
	}

	@Test
	public void showPasswordIsKeptAcrossStarts() {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.showPwd).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((EditText) login.findViewById(R.id.password)).getInputType());
		// A fresh instance shows the visible type too, so the choice is stored rather than kept in
		// the activity.
		LoginActivity again = start(LoginActivity.class);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((EditText) again.findViewById(R.id.password)).getInputType());
		// The shadow records which drawable resource the icon was created from.
		assertEquals(R.drawable.ico_login_password_hide, shadowOf(((ImageView) again.findViewById(R.id.showPwd)).getDrawable()).getCreatedFromResId());
		again.findViewById(R.id.showPwd).performClick();
		// A second click reverts the choice, and the third start shows the plain password type
		// again.
		EditText hidden = start(LoginActivity.class).findViewById(R.id.password);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, hidden.getInputType());
	}

	@Test
	public void nextStartFillsInTheLastUserName() {
		cloud.addUser("ann@example.com", "secret1");
		login("ann@example.com", "secret1");
		LoginActivity next = start(LoginActivity.class);
		assertEquals("ann@example.com", ((EditText) next.findViewById(R.id.userName)).getText().toString());
	}
}
