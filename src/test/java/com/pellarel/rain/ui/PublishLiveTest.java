/*
 * Drives the live-publishing flow end to end: the introduction screen's three agreement boxes, the
 * setting screen's title, message and type, and the started screen that leads back to the home's
 * live tab. ownerWithCamera must run before any screen starts, since it seeds the cloud with a
 * user and an owned camera with an address and stores the application's "select" entry. loaded
 * then waits for the setting screen's address and type lists, which arrive asynchronously, before
 * a test reads them. The other two tests cover a camera that is already live and a submit with no
 * camera selected.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.shuidi.ShuidiLiveFragment;
import com.pellarel.smallraindrops.again.R;

import org.junit.Test;

import standin.camera.Cameras;
import support.AppTest;

/** Publishing a camera as a live stream (terms, settings, started). */
public class PublishLiveTest extends AppTest {

	/**
	 * One id is shared by the seeded device, the selected DeviceInfo and the expected native start
	 * call, so all three always agree.
	 */
	static final String CAM = "5100000001";

	/**
	 * Kept from the login so the first test can restart the home and inspect its tabs at the end.
	 */
	private HomeFragmentActivity home;

	/** Logged in as the owner, the camera selected as the camera list hands it over. */
	private void ownerWithCamera() {
		cloud.addUser("ann", "secret1");
		cloud.addDevice("ann", CAM, "Garden", true);
		cloud.setDeviceAddress(CAM, "Hangzhou");
		home = login("ann", "secret1");
		DeviceInfo d = new DeviceInfo();
		d.setDeviceId(CAM);
		d.setDeviceName("Garden");
		d.setDeviceOwner("ann");
		// The screens are started without extras, and this entry is how the test hands them the
		// camera, so it has to be saved before start.
		HfApplication.getInstance().saveBusinessDate("select", d);
	}

	/** Waits for the camera's address and the live types. */
	private AliveSettingActivity loaded(AliveSettingActivity s) {
		// The address comes only from cloud.setDeviceAddress, so reading "Hangzhou" shows the
		// device lookup has finished; reading the view sooner would race that load.
		waitUntil("the address", () -> "Hangzhou".equals(((TextView) s.findViewById(R.id.location)).getText().toString()));
		Spinner types = (Spinner) s.findViewById(R.id.spinnerType);
		// A null adapter means the types request has not come back yet; the first test reads the
		// count and item 0 from this adapter.
		waitUntil("the types", () -> types.getAdapter() != null);
		return s;
	}

	@Test
	public void termsSettingsStarted_liveTabRefreshed() {
		ownerWithCamera();
		AliveIntroductionActivity intro = start(AliveIntroductionActivity.class);
		intro.findViewById(R.id.agreeOne).performClick();
		intro.findViewById(R.id.agreeTwo).performClick();
		intro.findViewById(R.id.startAlive).performClick();
		// With two of the three boxes ticked, start is refused at once with the agree-all toast,
		// so no wait is needed.
		assertEquals(intro.getString(R.string.alive_intro_agreeall), lastToast());
		intro.findViewById(R.id.agreeThree).performClick();
		intro.findViewById(R.id.startAlive).performClick();
		// After the third box, the same button opens the setting screen and finishes the
		// introduction.
		AliveSettingActivity s = loaded(follow(intro, AliveSettingActivity.class));
		assertTrue(intro.isFinishing());
		Spinner types = (Spinner) s.findViewById(R.id.spinnerType);
		// The cloud offers exactly one live type, and the spinner shows it as its only item.
		assertEquals(1, types.getAdapter().getCount());
		assertEquals("风景", types.getAdapter().getItem(0));

		s.findViewById(R.id.Alive).performClick();
		// An empty title and message are refused with the input-info toast.
		assertEquals(s.getString(R.string.alive_setting_input_info), lastToast());
		((EditText) s.findViewById(R.id.aliveTitle)).setText("Birds");
		((EditText) s.findViewById(R.id.aliveMessage)).setText("The feeder");
		s.findViewById(R.id.Alive).performClick();
		StartAliveActivity started = follow(s, StartAliveActivity.class);
		// The recorded native call must match this string exactly, spaces included: camera id, two
		// 1 flags and the owner.
		assertTrue(Cameras.calls().contains("JniVideoRtmpStartShared " + CAM + " 1 1 ann"));
		assertEquals("Birds", cloud.liveTitle(CAM));
		assertEquals("3", cloud.lastRequest("service/service/adddevicelive").get("typeid"));

		// back on the home screen: the live tab, loaded afresh
		assertNull(cloud.lastRequest("service/service/getliveoftype"));
		// No getliveoftype request had been made before this point, so the one awaited below can
		// only come from the home's reload.
		started.findViewById(R.id.lookAlive).performClick();
		assertTrue(started.isFinishing());
		// callActivityOnRestart runs the home's onRestart, as coming back to it would.
		new Instrumentation().callActivityOnRestart(home);
		// Both conditions must hold: the live tab's horizontal list exists and the live-list
		// request has now been sent.
		waitUntil("the live tab", () -> home.findViewById(R.id.horizon_listview) != null
				&& cloud.lastRequest("service/service/getliveoftype") != null);
		// The live fragment has to be the one in the tab content area, not just present.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ShuidiLiveFragment);
	}

	@Test
	public void alreadyLive() {
		ownerWithCamera();
		// The cloud already holds a live for this camera, titled Birds.
		cloud.addLive(CAM, "Birds", "The feeder", "3");
		AliveSettingActivity s = loaded(start(AliveSettingActivity.class));
		((EditText) s.findViewById(R.id.aliveTitle)).setText("Again");
		((EditText) s.findViewById(R.id.aliveMessage)).setText("Twice");
		s.findViewById(R.id.Alive).performClick();
		// The refusal comes from the cloud, so the hasadd toast is awaited rather than read at
		// once.
		waitUntil("the refusal", () -> s.getString(R.string.alive_setting_hasadd).equals(lastToast()));
		// The refused submit leaves the existing title as it was.
		assertEquals("Birds", cloud.liveTitle(CAM));
	}

	@Test
	public void noCameraSelected_submitFailsWithoutCrashing() {
		cloud.addUser("ann", "secret1");
		login("ann", "secret1");
		// A null "select" entry means no camera is selected; the screen still has to load and
		// handle the submit.
		HfApplication.getInstance().saveBusinessDate("select", null);
		AliveSettingActivity s = start(AliveSettingActivity.class);
		Spinner types = (Spinner) s.findViewById(R.id.spinnerType);
		// Without a camera there is no address to wait for, so only the types are awaited, unlike
		// in loaded.
		waitUntil("the types", () -> types.getAdapter() != null);
		((EditText) s.findViewById(R.id.aliveTitle)).setText("Birds");
		((EditText) s.findViewById(R.id.aliveMessage)).setText("The feeder");
		s.findViewById(R.id.Alive).performClick();
		// The submit fails with the share-error toast and the screen stays open.
		waitUntil("the failure", () -> s.getString(R.string.alive_share_error).equals(lastToast()));
		assertFalse(s.isFinishing());
	}
}
