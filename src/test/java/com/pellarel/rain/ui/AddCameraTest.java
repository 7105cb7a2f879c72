/*
 * Drives the add-camera flow. AddDeviceActivity opens CaptureActivity, and the QR code it reads
 * becomes a CaptureResultActivity card. From there the reset step (ConnStepOneNextActivity) leads
 * to WifiSettingActivity and on to ConnectActivity. Camera frames are built as NV21 buffers
 * carrying a real QR code, voice prompts are observed through ShadowMediaPlayer's hooks, and the
 * phone's Wi-Fi state is written into the WifiManager and ConnectivityManager shadows. prompts
 * must run before the screen that plays a prompt starts, since players created earlier are not
 * collected; saved Wi-Fi passwords are read and written through DAO.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.db.DAO;
import com.pellarel.smallraindrops.again.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import support.AppTest;

/** Scanning the camera's code, the reset step, the Wi-Fi step and the screens nothing starts. */
public class AddCameraTest extends AppTest {
	/**
	 * The serial inside the scanned code and the "sn" extra; the refused serial in
	 * otherModelsAreRefused differs only in its leading digit, 6.
	 */
	static final String SN = "5100000000123";
	/**
	 * Shadows of every MediaPlayer created after prompts(players), in creation order, which
	 * aDoubleTapOnNextPlaysOneResetPrompt relies on.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** The voice prompts last half a second; each asset is told apart by its place in the package. */
	static void prompts(List<ShadowMediaPlayer> players) {
		// Every data source reports a 500 ms duration and 0 ms preparation delay
		// (MediaInfo(duration, preparationDelay)), so prompts prepare at once; these are static
		// ShadowMediaPlayer settings.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Assets opened with openFd share the package file's descriptor, so each data source is
		// keyed by its start offset, as "asset@<offset>".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	/** Whether a player was given the asset. */
	static boolean played(List<ShadowMediaPlayer> players, String asset) throws Exception {
		// Opens the asset only to read its offset and builds the same key prompts does. It then
		// compares that key against each collected player's source and returns false if no player
		// got it, which includes when prompts was not called first.
		String ds = "asset@" + RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
		for (ShadowMediaPlayer p : players)
			if (DataSource.toDataSource(ds).equals(p.getDataSource()))
				return true;
		return false;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int image(Activity a, int id) {
		// The resource id the drawable was created from; the view must be an ImageView with a
		// drawable.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The phone is on the WPA network ssid. */
	static void onWifi(String ssid) {
		onWifi(ssid, true);
	}

	static void onWifi(String ssid, boolean wpa) {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration c = new WifiConfiguration();
		// WifiConfiguration holds the name in double quotes, as Android stores it, while WifiInfo
		// takes the bare name. The id from addNetwork ties the two, so the app can look up the key
		// management (WPA_PSK or NONE) that decides whether a password row shows.
		c.SSID = "\"" + ssid + "\"";
		c.allowedKeyManagement.set(wpa ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(wm.addNetwork(c));
		shadowOf(wm).setConnectionInfo(info);
		// Wi-Fi is also reported connected, so screens that check connectivity see a live network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A preview frame (NV21) showing the QR code of text. */
	static byte[] frame(String text, int w, int h) throws Exception {
		// The code's side is about h/2, and it is written only into the luminance plane. The NV21
		// buffer is w*h luma bytes plus w*h/2 chroma bytes, all 0xff, so the background reads
		// white. For example, with w=640 and h=480 the buffer is 460800 bytes; a 240-wide matrix
		// gives left=200 and top=120, and dark module (x,y) zeroes byte (120+y)*640+200+x.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
		byte[] f = new byte[w * h * 3 / 2];
		Arrays.fill(f, (byte) 0xff);
		int left = (w - qr.getWidth()) / 2, top = (h - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y))
					f[(top + y) * w + left + x] = 0;
		return f;
	}

	@Test
	public void scanningTheStickerShowsModelAndSerial() throws Exception {
		AddDeviceActivity add = start(AddDeviceActivity.class);
		add.findViewById(R.id.connRel).performClick();
		// connRel starts capture for a result, marked with "fromAdd"; the recorded intent is then
		// started by hand.
		Intent toCapture = shadowOf(add).getNextStartedActivityForResult().intent;
		assertTrue(toCapture.getBooleanExtra("fromAdd", false));
		CaptureActivity capture = start(CaptureActivity.class, toCapture);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder does not call surfaceCreated itself, so each callback is invoked; the
		// private camera field is then read so the frame matches the preview size.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code carries model C2 and the serial after "IPC-", which the card must show as the
		// C2 type, the serial and the C2 picture.
		shadowOf(camera).invokePreviewCallback(frame("IPC-C2-" + SN, size.width, size.height));
		waitUntil("the code read", capture::isFinishing);
		// The capture's result is delivered back to AddDeviceActivity by hand; it then opens the
		// card and finishes.
		shadowOf(add).receiveResult(toCapture, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

		CaptureResultActivity result = follow(add, CaptureResultActivity.class);
		assertEquals("C2" + result.getString(R.string.add_result_rain), text(result, R.id.deviceType));
		assertEquals(result.getString(R.string.add_result_sn) + SN, text(result, R.id.deviceSn));
		assertEquals(R.drawable.pic_result_c2, image(result, R.id.deviceImage));
		assertTrue(add.isFinishing());
	}

	@Test
	public void otherModelsAreRefused() {
		CaptureResultActivity result = start(CaptureResultActivity.class,
				new Intent().putExtra("sn", "6100000000123"));
		// A serial starting with 6 gets the add_error_device dialog and a hidden serial row; its
		// OK button finishes the card once the main looper runs.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(result.getString(R.string.add_error_device), shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, result.findViewById(R.id.deviceSn).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(result.isFinishing());
	}

	@Test
	public void shopOpensTheShopPage() {
		AddDeviceActivity add = start(AddDeviceActivity.class);
		// The shop link opens BrowserActivity with the shop address and 5 in "urlNum".
		add.findViewById(R.id.toBrowser).performClick();
		Intent shop = follow(add, BrowserActivity.class).getIntent();
		assertEquals("https://shop.example/", shop.getStringExtra("loadUrl"));
		assertEquals(5, shop.getIntExtra("urlNum", 0));
	}

	@Test
	public void resetStepPlaysItsPromptAndLeadsToWifi() throws Exception {
		prompts(players);
		CaptureResultActivity result = start(CaptureResultActivity.class, new Intent().putExtra("sn", SN));
		// Next opens the reset step, which plays reset.mp3 and shows the C2 picture; noVoice opens
		// the help page with 7 in "urlNum".
		result.findViewById(R.id.captureNext).performClick();
		ConnStepOneNextActivity reset = follow(result, ConnStepOneNextActivity.class);
		assertTrue(played(players, "reset.mp3"));
		assertEquals(R.drawable.pic_add_camera_c2, image(reset, R.id.camBack));

		reset.findViewById(R.id.noVoice).performClick();
		Intent help = follow(reset, BrowserActivity.class).getIntent();
		assertEquals(7, help.getIntExtra("urlNum", 0));
		assertTrue(help.getStringExtra("loadUrl").endsWith("/app_html_en/nolistenvoice.html"));

		// Continuing needs a Wi-Fi connection, so one is set up before toNextStep.
		onWifi("home");
		reset.findViewById(R.id.toNextStep).performClick();
		follow(reset, WifiSettingActivity.class);
	}

	@Test
	public void wifiStepFillsInTheNetworkAndSavesThePassword() {
		onWifi("home");
		// The password saved for "home" is filled in; after submitting, DAO holds the new one and
		// "voiceContext" is ssid, "*", password.
		new DAO(RuntimeEnvironment.getApplication()).addWifi("home", "old-secret");
		WifiSettingActivity wifi = start(WifiSettingActivity.class);
		EditText ssid = (EditText) wifi.findViewById(R.id.ssid), pwd = (EditText) wifi.findViewById(R.id.wifiPwd);
		assertEquals("home", ssid.getText().toString());
		assertEquals("old-secret", pwd.getText().toString());

		// shown by default; the eye masks it and shows it again
		assertEquals(144, pwd.getInputType());
		wifi.findViewById(R.id.pwd_right).performClick();
		assertEquals(129, pwd.getInputType());
		assertEquals(R.drawable.ico_conwifi_password_show, image(wifi, R.id.pwd_right));
		wifi.findViewById(R.id.pwd_right).performClick();
		assertEquals(144, pwd.getInputType());

		pwd.setText("new-secret");
		wifi.findViewById(R.id.wifisetting).performClick();
		follow(wifi, ConnectActivity.class);
		assertEquals("new-secret", new DAO(RuntimeEnvironment.getApplication()).getPassword("home"));
		assertEquals("home*new-secret", HfApplication.getInstance().getBusinessDate("voiceContext"));
	}

	@Test
	public void wifiStepWantsANetworkName() {
		onWifi("home");
		WifiSettingActivity wifi = start(WifiSettingActivity.class);
		((EditText) wifi.findViewById(R.id.ssid)).setText("");
		// With an empty name, only the step_wifi_nossid toast appears and no screen starts.
		wifi.findViewById(R.id.wifisetting).performClick();
		assertEquals(wifi.getString(R.string.step_wifi_nossid), lastToast());
		assertEquals(null, shadowOf(wifi).getNextStartedActivity());
	}

	@Test
	public void wifiStepJoinsANetworkInRange() throws Exception {
		// The phone is on the open network "guest", so the password row is hidden; "office" is in
		// range as WPA2-PSK.
		onWifi("guest", false);
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("office", "00:11:22:33:44:55",
				"[WPA2-PSK-CCMP][ESS]", -50, 2412)));
		WifiSettingActivity wifi = start(WifiSettingActivity.class);
		assertEquals(View.GONE, wifi.findViewById(R.id.pwdRel).getVisibility()); // an open network
		EditText ssid = (EditText) wifi.findViewById(R.id.ssid), pwd = (EditText) wifi.findViewById(R.id.wifiPwd);
		ssid.setText("office");
		// Submitting "office" with no password shows the password row and asks step_set_nopwd; the
		// negative button goes back to typing.
		wifi.findViewById(R.id.wifisetting).performClick();
		// a secured network: the password row comes back, and an empty password is asked about
		assertEquals(View.VISIBLE, wifi.findViewById(R.id.pwdRel).getVisibility());
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(wifi.getString(R.string.step_set_nopwd), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pwd.setText("office-pw");
		wifi.findViewById(R.id.wifisetting).performClick();
		// Re-setting guest makes the join look failed: after 1.5 s and a looper run, no screen has
		// started. Once the phone is on office, ConnectActivity opens with "encrypt" 1 and the
		// password saved.
		onWifi("guest", false); // the join fails at first: the phone stays on guest
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(wifi).getNextStartedActivity());
		onWifi("office"); // then it joins
		follow(wifi, ConnectActivity.class);
		assertEquals(1, HfApplication.getInstance().getBusinessDate("encrypt"));
		assertEquals("office-pw", new DAO(wifi).getPassword("office"));

		// A name missing from the scan results gives step_wifi_noavalible.
		ssid.setText("far-away");
		wifi.findViewById(R.id.wifisetting).performClick();
		assertEquals(wifi.getString(R.string.step_wifi_noavalible), lastToast());
	}

	@Test
	public void wifiStepAsksForThePasswordOfANetworkChosenInTheSystemSettings() {
		onWifi("guest", false);
		WifiSettingActivity wifi = start(WifiSettingActivity.class);
		assertEquals(View.GONE, wifi.findViewById(R.id.pwdRel).getVisibility());
		// wifi_right opens the system Wi-Fi settings. The screen is paused and stopped, the phone
		// moves to a secured network, and onRestart must refill the name and show the password
		// row.
		wifi.findViewById(R.id.wifi_right).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());
		Instrumentation i = new Instrumentation();
		i.callActivityOnPause(wifi);
		i.callActivityOnStop(wifi);
		onWifi("office"); // chosen there, then back
		i.callActivityOnRestart(wifi);
		assertEquals("office", ((EditText) wifi.findViewById(R.id.ssid)).getText().toString());
		assertEquals(View.VISIBLE, wifi.findViewById(R.id.pwdRel).getVisibility());
	}

	@Test
	public void blinkingLightStepBlinksAndGoesOn() throws Exception {
		prompts(players);
		// The step plays 1.mp3 and alternates shanhuo between the two face drawables; with
		// "captureSn" stored, its next button opens the reset step.
		ConnStepOneActivity step = start(ConnStepOneActivity.class);
		assertTrue(played(players, "1.mp3"));
		waitUntil("the light blinking", () -> image(step, R.id.shanhuo) == R.drawable.pic_camera_face_shan);
		waitUntil("the light off again", () -> image(step, R.id.shanhuo) == R.drawable.pic_camera_face);
		HfApplication.getInstance().saveBusinessDate("captureSn", SN);
		step.findViewById(R.id.stepOneTwo).performClick();
		follow(step, ConnStepOneNextActivity.class);
	}

	@Test
	public void blinkingStopsWhenTheStepIsClosed() throws Exception {
		prompts(players);
		// A controller is used so the screen can be paused, stopped and destroyed as the system
		// would.
		ActivityController<ConnStepOneActivity> c = Robolectric.buildActivity(ConnStepOneActivity.class).setup();
		ConnStepOneActivity step = c.get();
		waitUntil("the light blinking", () -> image(step, R.id.shanhuo) == R.drawable.pic_camera_face_shan);
		c.pause().stop().destroy(); // closed by the system
		// After destroy, a 1 s sleep and a looper run let an already scheduled blink land; then 12
		// checks 100 ms apart (1.2 s in all) must see the same drawable, so no blink is still
		// scheduled.
		Thread.sleep(1000); // a blink already under way lands
		shadowOf(Looper.getMainLooper()).idle();
		int shown = image(step, R.id.shanhuo);
		for (int i = 0; i < 12; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown, image(step, R.id.shanhuo));
		}
	}

	@Test
	public void aDoubleTapOnNextPlaysOneResetPrompt() {
		prompts(players);
		CaptureResultActivity result = start(CaptureResultActivity.class, new Intent().putExtra("sn", SN));
		// Two quick taps open two reset screens and two players; the first ends up in state END
		// and only the second is started, so a single prompt sounds.
		result.findViewById(R.id.captureNext).performClick();
		result.findViewById(R.id.captureNext).performClick();
		follow(result, ConnStepOneNextActivity.class);
		follow(result, ConnStepOneNextActivity.class);
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void typingASerialOpens() {
		InputAddDeviceActivity input = start(InputAddDeviceActivity.class);
		((EditText) input.findViewById(R.id.inputSn)).setText(SN);
		// After a serial is typed, inputBack finishes the screen.
		input.findViewById(R.id.inputBack).performClick();
		assertTrue(input.isFinishing());
	}
}
