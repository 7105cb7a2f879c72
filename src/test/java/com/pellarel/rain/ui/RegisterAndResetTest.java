/*
 * Exercises registration and password reset as they are reached from the login screen, including
 * the round trip that puts the entered email back into the login form. opened clicks a login
 * button and starts the requested screen with the login's own intent. returnResult waits until
 * that screen finishes and feeds its result code and intent back to the login, so the two calls
 * pair up in that order for each screen. The error tests start the screens directly: local
 * validation failures are read at once, while cloud refusals are awaited because their toasts come
 * later.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.pellarel.smallraindrops.again.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

/** Registering and resetting a forgotten password, from the login screen. */
public class RegisterAndResetTest extends AppTest {

	/**
	 * setText replaces the field's text, so retyping a field in the error tests overwrites the
	 * earlier value.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void toast(Activity a, int string) {
		// The wait's label is the expected text, so a timeout names the toast that never came.
		waitUntil(a.getString(string), () -> a.getString(string).equals(lastToast()));
	}

	/** Starts what the login screen started for a result; the result goes back to it once that finished. */
	private <T extends Activity> T opened(LoginActivity login, int view, Class<T> screen) {
		login.findViewById(view).performClick();
		// peek leaves the request queued for returnResult to take later, and reusing its intent
		// gives the screen whatever the login put in it.
		return start(screen, shadowOf(login).peekNextStartedActivityForResult().intent);
	}

	private void returnResult(LoginActivity login, Activity finished) {
		// The result code and intent are only final once the screen has finished, hence the wait
		// before reading them.
		waitUntil("the screen to close", finished::isFinishing);
		// get removes the request that opened only peeked, pairing this result with it.
		IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		// receiveResult runs the login's onActivityResult, which is expected to fill the user name
		// field the tests check.
		shadowOf(login).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@Test
	public void registerWithTheEmailedCode() {
		LoginActivity login = start(LoginActivity.class);
		RegisterActivity reg = opened(login, R.id.registerAction, RegisterActivity.class);
		Button send = reg.findViewById(R.id.refresh);
		// The send-code button is disabled until an email is typed.
		assertFalse(send.isEnabled());
		type(reg, R.id.userInput, "bob@example.com");
		send.performClick();
		// On this screen the countdown text is a bare number: "\\d+" matches "59" but not "59s",
		// which is the reset screen's format.
		waitUntil("the countdown", () -> send.getText().toString().matches("\\d+"));
		assertFalse(send.isEnabled()); // no second countdown while this one runs
		// The code is read from what the cloud sent to that address, so it is only known once the
		// send request has been served.
		type(reg, R.id.aphaInput, cloud.lastCode("bob@example.com"));
		type(reg, R.id.pwdInput, "secret2");
		type(reg, R.id.pwdInputAgin, "secret2");
		reg.findViewById(R.id.registerAction).performClick();
		toast(reg, R.string.register_user_succ);
		returnResult(login, reg);
		assertEquals("bob@example.com", ((EditText) login.findViewById(R.id.userName)).getText().toString());
		assertTrue(cloud.passwordIs("bob@example.com", "secret2"));
		// Logging in with the new password shows the account works end to end.
		login("bob@example.com", "secret2");
	}

	@Test
	public void registerErrors() {
		cloud.addUser("ann@example.com", "secret1");
		RegisterActivity reg = start(RegisterActivity.class);
		type(reg, R.id.userInput, "bob@example.com");
		type(reg, R.id.pwdInput, "secret2");
		type(reg, R.id.pwdInputAgin, "secret3");
		type(reg, R.id.aphaInput, "123456");
		reg.findViewById(R.id.registerAction).performClick();
		// The mismatched repeat password is caught locally, so the toast is read without waiting.
		assertEquals(reg.getString(R.string.register_user_againerror), lastToast());
		type(reg, R.id.pwdInputAgin, "secret2");
		type(reg, R.id.userInput, "not-an-email");
		reg.findViewById(R.id.refresh).performClick();
		// A malformed address fails the local check with the tonull toast.
		assertEquals(reg.getString(R.string.register_user_tonull), lastToast());
		// This confirms the local check stopped the send: no checkregemail request went out.
		assertNull(cloud.lastRequest("service/login/checkregemail"));
		type(reg, R.id.userInput, "bob@example.com");
		reg.findViewById(R.id.refresh).performClick();
		// Waiting first for the code and then for the countdown makes sure the send round trip has
		// finished before a wrong code is submitted.
		waitUntil("the code", () -> cloud.lastCode("bob@example.com") != null);
		waitUntil("the countdown", () -> ((Button) reg.findViewById(R.id.refresh)).getText().toString().matches("\\d+"));
		// Prefixing "1" always gives a code different from the one sent; for example, "4821" would
		// become "14821".
		type(reg, R.id.aphaInput, "1" + cloud.lastCode("bob@example.com"));
		reg.findViewById(R.id.registerAction).performClick();
		toast(reg, R.string.register_error_capch);
		// After the wrong code, the send button is enabled again even though a countdown had
		// started.
		assertTrue(reg.findViewById(R.id.refresh).isEnabled());
		assertFalse(cloud.passwordIs("bob@example.com", "secret2"));
		type(reg, R.id.userInput, "ann@example.com");
		reg.findViewById(R.id.refresh).performClick();
		// An address that is already registered is refused at the send step with the has_add
		// toast.
		toast(reg, R.string.register_user_has_add);
		// Leaving the screen mid-flow must not throw.
		reg.onBackPressed();
	}

	@Test
	public void resetAForgottenPassword() {
		cloud.addUser("ann@example.com", "secret1");
		LoginActivity login = start(LoginActivity.class);
		ForgetPasswordActivity reset = opened(login, R.id.login_forget_ly, ForgetPasswordActivity.class);
		type(reset, R.id.forget_email_edt, "ann@example.com");
		Button send = reset.findViewById(R.id.forget_code_send);
		send.performClick();
		// The reset screen first confirms the mail was sent, then disables the button for its
		// countdown.
		toast(reset, R.string.email_send_sesucc);
		assertFalse(send.isEnabled());
		// Here the countdown text ends in "s", for example "59s", unlike on the register screen.
		waitUntil("the countdown", () -> send.getText().toString().matches("\\d+s"));
		type(reset, R.id.forget_code_edt, cloud.lastCode("ann@example.com"));
		type(reset, R.id.forget_new_password_edt, "secret9");
		type(reset, R.id.forget_new_repassword_edt, "secret9");
		reset.findViewById(R.id.forget_send).performClick();
		toast(reset, R.string.reset_password_sesucc);
		returnResult(login, reset);
		assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.userName)).getText().toString());
		login("ann@example.com", "secret9");
	}

	@Test
	public void resetErrors() {
		cloud.addUser("ann@example.com", "secret1");
		ForgetPasswordActivity reset = start(ForgetPasswordActivity.class);
		// An address with no domain suffix fails the local check, and no startresetpassword
		// request is sent.
		type(reset, R.id.forget_email_edt, "ann@example");
		reset.findViewById(R.id.forget_code_send).performClick();
		assertEquals(reset.getString(R.string.forget_email_check), lastToast());
		assertNull(cloud.lastRequest("service/login/startresetpassword"));
		type(reset, R.id.forget_email_edt, "ann@example.com");
		// No code has been sent at this point, so "999" cannot match; the reset is refused and the
		// old password stays.
		type(reset, R.id.forget_code_edt, "999");
		type(reset, R.id.forget_new_password_edt, "secret9");
		type(reset, R.id.forget_new_repassword_edt, "secret9");
		reset.findViewById(R.id.forget_send).performClick();
		toast(reset, R.string.reset_pass_code_fail);
		assertTrue(cloud.passwordIs("ann@example.com", "secret1"));
		// codes that the screen does not list end the wait too
		cloud.refuseAll("service/login/resetpassword?", 1099);
		// A refusal code the screen has no message for falls back to the generic system-failure
		// toast.
		reset.findViewById(R.id.forget_send).performClick();
		toast(reset, R.string.reset_pass_sys_fail);
		// Every later startresetpassword request is now refused the same way, so sending a code
		// fails with send_email_fail.
		cloud.refuseAll("service/login/startresetpassword?", 1099);
		reset.findViewById(R.id.forget_code_send).performClick();
		toast(reset, R.string.send_email_fail);
		// The last dialog shown must have been dismissed after the refusal, leaving the screen
		// usable.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
