/*
 * Tests handing Wi-Fi details to a camera, searching for it, and binding it. wifiChosen seeds the
 * business data the Wi-Fi step leaves. The start override records every screen so back can press
 * back on each non-home one afterwards and stop their threads. The Cameras helper records SDK
 * calls and the Wi-Fi details a camera received; tests assert on those records. Covered paths: the
 * sound path, the broadcast path, binding and listing, an answer after a minute, search ending
 * when its screen is destroyed, the timeout choices, and the connecting screen. players collects
 * the media-player shadows whose prompts the sound test checks.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.Cameras;
import support.AppTest;

/** Handing the Wi-Fi details to the camera, finding it and binding it. */
public class PairCameraTest extends AppTest {
	/**
	 * Shares the serial number with AddCameraTest so both test classes expect the same camera.
	 */
	static final String SN = AddCameraTest.SN;
	final List<Activity> opened = new ArrayList<Activity>();
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void wifiChosen() {
		// Runs before any screen starts; the later played checks read from the players list handed
		// over here.
		AddCameraTest.prompts(players);
		// what the Wi-Fi step leaves behind
		HfApplication app = HfApplication.getInstance();
		app.saveBusinessDate("captureSn", SN);
		app.saveBusinessDate("ssid", "home");
		app.saveBusinessDate("password", "secret");
		app.saveBusinessDate("encrypt", 1);
		// The sound test expects exactly this string to reach the camera.
		app.saveBusinessDate("voiceContext", "home*secret");
	}

	@Override
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Every started screen is recorded so back can close it.
		T a = super.start(cls, intent);
		opened.add(a);
		return a;
	}

	/** Ends the screens' countdown and search threads the way the user would: back. */
	@After
	public void back() {
		// Home is skipped because HomeTest shows that back on home can exit the app.
		for (Activity a : opened)
			if (!(a instanceof HomeFragmentActivity))
				a.onBackPressed();
		// Runs the finishing work that the back presses posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bySoundThePhonePlaysTheDetails() throws Exception {
		ConnectActivity connect = start(ConnectActivity.class);
		connect.findViewById(R.id.voiceLin).performClick();
		VoiceStepOneActivity voice = follow(connect, VoiceStepOneActivity.class);
		Button send = (Button) voice.findViewById(R.id.cameraface), next = (Button) voice.findViewById(R.id.nextStep);
		// Next stays disabled until the details have been sent.
		assertTrue(!next.isEnabled());
		// the first prompt ends and the send button comes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(voice.getString(R.string.steptwo_voice_send), send.getText().toString());
		assertEquals(View.VISIBLE, voice.findViewById(R.id.notListen).getVisibility());
		assertTrue(AddCameraTest.played(players, "sound1.mp3") && AddCameraTest.played(players, "sound2.mp3"));

		send.performClick();
		// Sending enables next, and the camera must have received the voice context exactly.
		waitUntil("the sound sent", next::isEnabled);
		assertArrayEquals(new String[] { "home*secret" }, Cameras.wifiReceived());
		next.performClick();
		SearchDeviceActivity search = follow(voice, SearchDeviceActivity.class);
		assertEquals(SN, search.getIntent().getStringExtra("captureSn"));
		assertEquals("home", search.getIntent().getStringExtra("ssid"));
		// The search screen starts the success screen once the camera answers.
		waitUntil("the camera found", () -> shadowOf(search).peekNextStartedActivity() != null);
		assertEquals(ConnectSuccActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent()
				.getClassName());
	}

	@Test
	public void byBroadcastTheDetailsGoOutAndTheSearchFollows() {
		ConnectActivity connect = start(ConnectActivity.class);
		connect.findViewById(R.id.vlanLin).performClick();
		SendBrodcastActivity send = follow(connect, SendBrodcastActivity.class);
		assertEquals(R.drawable.pic_connect_c2, AddCameraTest.image(send, R.id.deviceImg));
		waitUntil("the details sent", () -> Cameras.wifiReceived() != null);
		// The encrypt value 1 saved in wifiChosen arrives as "WPA2-PSK", next to the SSID and
		// password.
		assertArrayEquals(new String[] { "home", "secret", "WPA2-PSK" }, Cameras.wifiReceived());
		// The countdown shows 119 after its first tick, so it counts down from 120.
		waitUntil("the countdown", () -> AddCameraTest.text(send, R.id.sendnumber).equals("119"));

		send.findViewById(R.id.sendNext).performClick();
		Intent search = shadowOf(send).getNextStartedActivity();
		assertEquals(SearchDeviceActivity.class.getName(), search.getComponent().getClassName());
		// The search intent must carry wifisetting and the serial number from business data.
		assertTrue(search.getBooleanExtra("wifisetting", false));
		assertEquals(SN, search.getStringExtra("captureSn"));
		assertTrue(send.isFinishing());
	}

	@Test
	public void theFoundCameraIsBoundToTheAccount() {
		cloud.addUser("ann@example.com", "pass1234");
		HomeFragmentActivity home = login("ann@example.com", "pass1234");
		// Started directly with wifisetting, skipping the connect choice screen.
		SendBrodcastActivity send = start(SendBrodcastActivity.class, new Intent().putExtra("wifisetting", true));
		send.findViewById(R.id.sendNext).performClick();
		SearchDeviceActivity search = follow(send, SearchDeviceActivity.class);
		follow(search, ConnectSuccActivity.class);
		assertEquals(search.getString(R.string.connect_search_success), lastToast());
		waitUntil("the camera bound", () -> "ann@example.com".equals(cloud.deviceOwner(SN)));
		waitUntil("the add screens closed", search::isFinishing);
		// The restart, start and resume calls mimic returning to home, which should reload and
		// list the bound camera.
		Instrumentation back = new Instrumentation(); // back on the camera list
		back.callActivityOnRestart(home);
		back.callActivityOnStart(home);
		back.callActivityOnResume(home);
		waitUntil("the camera listed", () -> listed(home, SN));
	}

	/**
	 * Builds each adapter row with a null convertView and compares its dName text; returns false
	 * while there is no adapter.
	 */
	static boolean listed(Activity home, String name) {
		ListView list = (ListView) home.findViewById(R.id.listviewext);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dName);
			if (t != null && name.contentEquals(t.getText()))
				return true;
		}
		return false;
	}

	@Test // robolectric.properties instruments SearchDeviceActivity, so its 120 s timeout runs on the test clock
	public void aCameraAnsweringAfterAMinuteIsFound() {
		SearchDeviceActivity search = start(SearchDeviceActivity.class, new Intent().putExtra("wifisetting", true)
				.putExtra("captureSn", SN).putExtra("ssid", "home"));
		// Advances the main looper clock past a minute of the search.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		int asked = listens();
		// More than two new listen starts after the count was taken show the search is still
		// polling.
		waitUntil("the search going on", () -> listens() > asked + 2);
		// only now the details reach the camera
		start(SendBrodcastActivity.class, new Intent().putExtra("wifisetting", true));
		waitUntil("the camera found", () -> shadowOf(search).peekNextStartedActivity() != null);
		assertEquals(ConnectSuccActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent()
				.getClassName());
	}

	/**
	 * Counts the recorded SDK calls that begin with "listenModeStart".
	 */
	private static int listens() {
		int n = 0;
		for (String c : Cameras.calls())
			if (c.startsWith("listenModeStart"))
				n++;
		return n;
	}

	@Test
	public void closedSearchScreensStopSearching() throws Exception {
		Intent i = new Intent().putExtra("wifisetting", true).putExtra("captureSn", SN).putExtra("ssid", "home");
		for (Class<? extends Activity> c : Arrays.asList(SearchDeviceActivity.class, ConnectingWifiActivity.class)) {
			// Only lifecycle teardown happens here, no back press, so the screen must stop its
			// search on its own.
			Robolectric.buildActivity(c, i).setup().pause().stop().destroy(); // e.g. closed by the system
			// After listenModeStop is recorded, two 300 ms windows must show no further listen
			// starts.
			waitUntil("the search of " + c.getSimpleName() + " stopped", () -> Cameras.calls().contains("listenModeStop"));
			Thread.sleep(300);
			int asked = listens();
			Thread.sleep(300);
			assertEquals(c.getSimpleName(), asked, listens());
			// Resetting clears the call record so the next class's stop check cannot match this
			// one's.
			Cameras.reset();
		}
	}

	@Test // robolectric.properties instruments SearchDeviceActivity, so its 120 s timeout runs on the test clock
	public void noAnswerInTimeOffersTheChoices() {
		// Refusing listen starts keeps the camera from ever answering.
		Cameras.refuse("listenModeStart");
		SearchDeviceActivity search = start(SearchDeviceActivity.class, new Intent().putExtra("wifisetting", true)
				.putExtra("captureSn", SN).putExtra("ssid", "home"));
		// 121 seconds runs past the 120-second timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		waitUntil("the search given up", () -> search.getString(R.string.connect_search_failure).equals(lastToast()));
		// the countdown nearly over (it counts real seconds from 120)
		ReflectionHelpers.setField(search, "timeNumber", 3);
		// The choices popup is read from its private field and polled until it shows.
		PopupWindow pop = ReflectionHelpers.getField(search, "conFailPop");
		waitUntil("the choices", pop::isShowing);
		pop.getContentView().findViewById(R.id.connFail).performClick();
		// getIntExtra defaults to 0, so 8 proves the failure choice set urlNum.
		assertEquals(8, follow(search, BrowserActivity.class).getIntent().getIntExtra("urlNum", 0));
		// Stopping the add flow finishes the search screen.
		pop.getContentView().findViewById(R.id.stopAdd).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void connectingScreenFindsTheCamera() {
		// As in the late-answer test, the broadcast screen delivers the details the camera needs
		// to answer.
		start(SendBrodcastActivity.class, new Intent().putExtra("wifisetting", true));
		ConnectingWifiActivity connecting = start(ConnectingWifiActivity.class,
				new Intent().putExtra("wifisetting", true));
		waitUntil("the camera found", () -> shadowOf(connecting).peekNextStartedActivity() != null);
		Intent succ = shadowOf(connecting).getNextStartedActivity();
		assertEquals(ConnectSuccActivity.class.getName(), succ.getComponent().getClassName());
		assertEquals(connecting.getString(R.string.connect_search_success), lastToast());
	}
}
