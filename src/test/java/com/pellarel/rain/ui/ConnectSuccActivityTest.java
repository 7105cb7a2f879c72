/*
 * Tests the screen that binds a camera found during the add flow. addScreen seeds the
 * application's business data the way the earlier steps would: a session for a new cloud user, the
 * hashed password, and the found device. It also clears "refresh" and registers a blank activity
 * with the application. A successful bind must set "refresh", finish that registered activity, and
 * let the confirm button close the screen. A camera already owned by another account must be
 * refused with a toast, leaving its owner and the registered screen unchanged.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.util.MD5Util;
import com.pellarel.smallraindrops.again.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTest;

public class ConnectSuccActivityTest extends AppTest {

	/** Logged in as ann with one add-camera screen open, and the camera 5100000009 found. */
	private Activity addScreen() {
		cloud.addUser("ann", "pw1");
		HfApplication app = HfApplication.getInstance();
		app.saveBusinessDate("sessionId", cloud.sessionOf("ann"));
		app.saveBusinessDate("loginPwd", MD5Util.getMD5Encoding("pw1"));
		// Cleared here so the later TRUE check proves the success screen set it.
		app.removeBusinessDate("refresh");
		DeviceInfo found = new DeviceInfo();
		found.setDeviceId("5100000009");
		found.setDeviceSSID("home");
		app.saveBusinessDate("searchDevice", found);
		// Registered through addActivity; the binding test expects it to be finished, so it
		// represents the add flow's open screens.
		Activity addScreen = Robolectric.buildActivity(Activity.class).setup().get();
		app.addActivity(addScreen);
		return addScreen;
	}

	@Test
	public void theFoundCameraIsBoundAndTheAddScreensClose() {
		Activity addScreen = addScreen();
		ConnectSuccActivity succ = start(ConnectSuccActivity.class);
		waitUntil("the add screens to close", addScreen::isFinishing);
		assertEquals("ann", cloud.deviceOwner("5100000009"));
		assertEquals(Boolean.TRUE, HfApplication.getInstance().getBusinessDate("refresh"));
		succ.findViewById(R.id.connOver).performClick();
		assertTrue(succ.isFinishing());
	}

	@Test
	public void aCameraOfAnotherAccountIsNotBound() {
		Activity addScreen = addScreen();
		cloud.addUser("bob", "pw2");
		// The second account owns the device before the success screen starts, which is what
		// triggers the refusal.
		cloud.addDevice("bob", "5100000009", "Hall", true);
		start(ConnectSuccActivity.class);
		String hasBind = addScreen.getString(R.string.step_set_hasbind);
		// Polled because the outcome only shows once the bind request has completed.
		waitUntil("the refusal", () -> hasBind.equals(lastToast()));
		assertEquals("bob", cloud.deviceOwner("5100000009"));
		assertFalse(addScreen.isFinishing());
	}
}
