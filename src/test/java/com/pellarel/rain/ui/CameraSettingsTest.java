/*
 * Checks a camera's settings screens against the camera calls and cloud. openSettings makes ann
 * the owner of CAM ("Garden"), signs in, and opens DeviceSettingActivity from that camera's row in
 * the list; the reminder, rename, details and Wi-Fi screens are reached from there. Values the
 * camera reports are preset through Cameras.settings(CAM) before opening, and what the app sets is
 * read back from the same object; Cameras.refuse makes a call fail. leave and backTo move screens
 * through their lifecycle by hand, and refreshed names and rows are checked after backTo. home
 * keeps the camera list from the latest sign-in.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.camera.Cameras;
import standin.cloud.CloudService;
import support.AppTest;

/** A camera's settings, reminders, details, name, unbinding and firmware. */
public class CameraSettingsTest extends AppTest {
	private static final String CAM = "5100000001";
	/**
	 * Set by openSettings or by the test's own login; backTo(home) and the row lookups need it.
	 */
	private Activity home;

	@Test
	public void settingsAreReadFromTheCameraAndShown() throws Exception {
		// The camera reports lamp off, volume 30 and rotation 4. The read at opening must carry
		// these into the views: the off icon, the seek bar at 30, and in the rotation popup the
		// bottom image selected (270_down) with the top one not selected.
		Cameras.settings(CAM).put("devStatusLamp", false).put("devVolume", 30).put("screenRotation", 4);
		DeviceSettingActivity s = openSettings();
		assertTrue(Cameras.calls().contains("JniGetDevParamSetting " + CAM + " 0 {\"channel\":0} ann"));
		assertEquals("Garden", text(s, R.id.deviceName));
		assertEquals(R.drawable.btn_setting_options_off, image(s.findViewById(R.id.statelight)));
		assertEquals(30, ((SeekBar) s.findViewById(R.id.voiceSeek)).getProgress());
		View pop = rotationPopup(s);
		assertEquals(R.drawable.pic_setting_screen_90_nor, image(pop.findViewById(R.id.imgTop)));
		assertEquals(R.drawable.pic_setting_screen_270_down, image(pop.findViewById(R.id.imgBottom)));
	}

	@Test
	public void lampVolumeAndRotationAreAppliedAndShown() throws Exception {
		// The lamp tap turns it off on the camera. One tap on voiveUp takes the volume from 50 to
		// 52. Choosing the bottom image stores rotation 4, the same value that shows 270_down in
		// the test above.
		DeviceSettingActivity s = openSettings(); // the camera: lamp on, volume 50, image top
		assertEquals(str(R.string.setting_succ), toastAfterClick(s.findViewById(R.id.statelight)));
		assertEquals(R.drawable.btn_setting_options_off, image(s.findViewById(R.id.statelight)));
		assertFalse(Cameras.settings(CAM).getBoolean("devStatusLamp"));

		SeekBar volume = (SeekBar) s.findViewById(R.id.voiceSeek);
		s.findViewById(R.id.voiveUp).performClick();
		waitUntil("volume 52", () -> volume.getProgress() == 52);
		assertEquals(52, Cameras.settings(CAM).getInt("devVolume"));

		View pop = rotationPopup(s);
		assertEquals(str(R.string.setting_succ), toastAfterClick(pop.findViewById(R.id.imgBottom)));
		assertEquals(R.drawable.pic_setting_screen_90_nor, image(pop.findViewById(R.id.imgTop)));
		assertEquals(R.drawable.pic_setting_screen_270_down, image(pop.findViewById(R.id.imgBottom)));
		assertEquals(4, Cameras.settings(CAM).getInt("screenRotation"));
	}

	@Test
	public void aRefusedSettingGivesTheErrorToast() throws Exception {
		DeviceSettingActivity s = openSettings();
		// Set calls are refused only after opening, so the first read still succeeds; the failed
		// set gives setting_error and leaves the icon and the camera's lamp on.
		Cameras.refuse("JniSetDevParamSetting");
		assertEquals(str(R.string.setting_error), toastAfterClick(s.findViewById(R.id.statelight)));
		assertEquals(R.drawable.btn_setting_options_on, image(s.findViewById(R.id.statelight)));
		assertTrue(Cameras.settings(CAM).getBoolean("devStatusLamp"));
	}

	@Test
	public void remindersAreSwitchedOnTheCamera() throws Exception {
		SoundWarningActivity w = openReminders();
		// ids and keys match by position. Each reminder starts off and one tap turns it on;
		// keys[i] names the failing reminder in the message, and a second tap on setonLine turns
		// it off again.
		int[] ids = {R.id.setonLine, R.id.setoffLine, R.id.previewWarn, R.id.updateWarn};
		String[] keys = {"onlineRemind", "offlineRemind", "userConnRemind", "systemUpdateRemind"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(str(R.string.setting_succ), toastAfterClick(w.findViewById(ids[i])));
			assertEquals(keys[i], R.drawable.btn_setting_options_on, image(w.findViewById(ids[i])));
			assertTrue(keys[i], Cameras.settings(CAM).getBoolean(keys[i]));
		}
		assertEquals(str(R.string.setting_succ), toastAfterClick(w.findViewById(R.id.setonLine)));
		assertEquals(R.drawable.btn_setting_options_off, image(w.findViewById(R.id.setonLine)));
		assertFalse(Cameras.settings(CAM).getBoolean("onlineRemind"));
	}

	@Test
	public void aRefusedReminderGivesTheErrorToast() throws Exception {
		SoundWarningActivity w = openReminders();
		Cameras.refuse("JniSetDevParamSetting");
		assertEquals(str(R.string.setting_error), toastAfterClick(w.findViewById(R.id.updateWarn)));
		assertEquals(R.drawable.btn_setting_options_off, image(w.findViewById(R.id.updateWarn)));
		assertFalse(Cameras.settings(CAM).getBoolean("systemUpdateRemind"));
	}

	@Test
	public void aReminderTapWithoutTheCameraDataTellsSo() {
		// With no camera data stored, a tap is answered with get_devinfo_failure before any camera
		// call.
		SoundWarningActivity w = start(SoundWarningActivity.class); // no camera data stored
		w.findViewById(R.id.setonLine).performClick();
		assertEquals(str(R.string.get_devinfo_failure), lastToast());
		assertTrue(Cameras.calls().isEmpty());
	}

	@Test
	public void detailsShowWhatTheCameraReports() throws Exception {
		// deviceVersion shows has_new_version followed by the reported V1.0.7; the details screen
		// shows the serial, the model name, the logo, and the reported ip, mac and Wi-Fi name.
		Cameras.settings(CAM).put("ip", "192.168.1.77").put("mac", "00:11:22:33:44:55")
				.put("wifiSSID", "Attic").put("firmVer", "V1.0.7");
		DeviceSettingActivity s = openSettings();
		assertEquals(str(R.string.has_new_version) + "V1.0.7", text(s, R.id.deviceVersion));
		s.findViewById(R.id.deviceInfoLin).performClick();
		DeviceDetailActivity d = follow(s, DeviceDetailActivity.class);
		assertEquals(CAM, text(d, R.id.detailNumber));
		assertEquals("C2小雨滴", text(d, R.id.detaildeviceName));
		assertEquals(R.drawable.bg_camera_yudi_infomation, image(d.findViewById(R.id.imagelogo)));
		assertEquals("192.168.1.77", text(d, R.id.detailIp));
		assertEquals("00:11:22:33:44:55", text(d, R.id.detailMac));
		assertEquals("Attic", text(d, R.id.detailWifi));
	}

	@Test
	public void aRenameIsKeptByTheServiceAndShownInSettingsAndList() {
		DeviceSettingActivity s = openSettings();
		ChangeDeviceNameActivity c = openRename(s);
		assertEquals("Garden", text(c, R.id.changeDNameEdt));
		((EditText) c.findViewById(R.id.changeDNameEdt)).setText("Porch");
		assertEquals(str(R.string.changedevice_success), toastAfterClick(c.findViewById(R.id.dNameSubmit)));
		assertTrue(c.isFinishing());
		assertEquals("Porch", cloud.deviceName(CAM));
		backTo(s);
		assertEquals("Porch", text(s, R.id.deviceName));
		s.findViewById(R.id.deSetingBack).performClick();
		backTo(home);
		rowOf(home, "Porch");
	}

	@Test
	public void anEmptyNameIsRefused() {
		ChangeDeviceNameActivity c = openRename(openSettings());
		((EditText) c.findViewById(R.id.changeDNameEdt)).setText("  ");
		assertEquals(str(R.string.device_change_nottoNull), toastAfterClick(c.findViewById(R.id.dNameSubmit)));
		assertFalse(c.isFinishing());
		assertEquals("Garden", cloud.deviceName(CAM));
	}

	@Test
	public void unbindFromTheSettingsAfterConfirming() {
		DeviceSettingActivity s = openSettings();
		s.findViewById(R.id.deleteLin).performClick();
		// Confirming removes the owner in cloud and finishes the settings screen. The camera's
		// unbind comes later, so it is polled, and the row goes once the list is back in front.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.setting_delete_success),
				toastAfterClick(confirm.getButton(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(s.isFinishing());
		assertNull(cloud.deviceOwner(CAM));
		waitUntil("the camera unbound", () -> Cameras.unbound(CAM));
		backTo(home);
		waitUntil("the row gone", () -> findRow(home, "Garden") == null);
	}

	@Test
	public void aSharedCameraIsUnboundFromTheList() {
		// bob holds a share of ann's camera; unbinding from his list removes only his share, and
		// ann stays the owner.
		cloud.addUser("ann", "secret1");
		cloud.addUser("bob", "secret2");
		cloud.addDevice("ann", CAM, "Garden", true);
		cloud.shareDevice(CAM, "bob");
		home = login("bob", "secret2");
		rowOf(home, "Garden").findViewById(R.id.closeSubDevice).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.mycamer_unbind_succ),
				toastAfterClick(confirm.getButton(DialogInterface.BUTTON_POSITIVE)));
		assertFalse(cloud.sharedTo(CAM).contains("bob"));
		assertEquals("ann", cloud.deviceOwner(CAM));
		waitUntil("the row gone", () -> findRow(home, "Garden") == null);
	}

	@Test
	public void aNewerFirmwareIsOfferedAndSentToTheCamera() throws Exception {
		// The offer comes from cloud's data file ("firmware" with "version" and "url"), so these
		// tests follow whatever version it holds. V1.0.0 is older, so upImg shows; confirming
		// sends JniSystemUpdate with the offer's url, after which the camera reports the offer's
		// version and upImg hides.
		JSONObject offer = new JSONObject(new String(Files.readAllBytes(CloudService.dataFile().toPath()),
				StandardCharsets.UTF_8)).getJSONObject("firmware");
		Cameras.settings(CAM).put("firmVer", "V1.0.0");
		DeviceSettingActivity s = openSettings();
		assertEquals(View.VISIBLE, s.findViewById(R.id.upImg).getVisibility());
		s.findViewById(R.id.fimUpdata).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.dev_version_update_success),
				toastAfterClick(confirm.getButton(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(Cameras.calls().contains("JniSystemUpdate " + CAM + " 0 " + offer.getString("url") + " ann"));
		assertEquals(offer.getString("version"), Cameras.settings(CAM).getString("firmVer"));
		assertEquals(str(R.string.has_new_version) + offer.getString("version"), text(s, R.id.deviceVersion));
		assertEquals(View.GONE, s.findViewById(R.id.upImg).getVisibility());
	}

	@Test
	public void theSameFirmwareIsNotOffered() throws Exception {
		JSONObject offer = new JSONObject(new String(Files.readAllBytes(CloudService.dataFile().toPath()),
				StandardCharsets.UTF_8)).getJSONObject("firmware");
		// With the offered version already on the camera, upImg stays hidden, a tap shows no
		// dialog once the looper runs, and no update is sent.
		Cameras.settings(CAM).put("firmVer", offer.getString("version"));
		DeviceSettingActivity s = openSettings();
		assertEquals(View.GONE, s.findViewById(R.id.upImg).getVisibility());
		s.findViewById(R.id.fimUpdata).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Cameras.calls().toString().contains("JniSystemUpdate"));
	}

	@Test
	public void theWifiIsChangedThroughTheWifiSteps() {
		// The reset step plays a prompt, so data sources are given a duration. changeWifiLin
		// finishes the settings screen and opens the reset step with "changeWifi" and "captureSn"
		// set to CAM.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		AddCameraTest.onWifi("home");
		DeviceSettingActivity s = openSettings();
		s.findViewById(R.id.changeWifiLin).performClick();
		assertTrue(s.isFinishing());
		ConnStepOneNextActivity reset = follow(s, ConnStepOneNextActivity.class);
		assertTrue(reset.getIntent().getBooleanExtra("changeWifi", false));
		assertEquals(CAM, HfApplication.getInstance().getBusinessDate("captureSn"));
		reset.findViewById(R.id.toNextStep).performClick();
		WifiSettingActivity wifi = follow(reset, WifiSettingActivity.class);
		((EditText) wifi.findViewById(R.id.wifiPwd)).setText("secret");
		wifi.findViewById(R.id.wifisetting).performClick();
		ConnectActivity connect = follow(wifi, ConnectActivity.class);
		connect.findViewById(R.id.vlanLin).performClick();
		SendBrodcastActivity send = follow(connect, SendBrodcastActivity.class);
		// For the WPA network "home", the camera must receive the name, the password and
		// "WPA2-PSK". Search then leads to the success screen with "changeWifi", the
		// change_wifi_success toast, and ann still the owner.
		waitUntil("the details sent", () -> Cameras.wifiReceived() != null);
		assertArrayEquals(new String[] {"home", "secret", "WPA2-PSK"}, Cameras.wifiReceived());
		send.findViewById(R.id.sendNext).performClick();
		SearchDeviceActivity search = follow(send, SearchDeviceActivity.class);
		ConnectSuccActivity done = follow(search, ConnectSuccActivity.class);
		assertTrue(done.getIntent().getBooleanExtra("changeWifi", false));
		assertEquals(str(R.string.change_wifi_success), lastToast());
		assertEquals("ann", cloud.deviceOwner(CAM));
	}

	// ------------------------------------------------------------------ the way there

	/** Logs in as ann, who owns CAM ("Garden"), and opens its settings from its row in the camera list. */
	private DeviceSettingActivity openSettings() {
		cloud.addUser("ann", "secret1");
		cloud.addDevice("ann", CAM, "Garden", true);
		home = login("ann", "secret1");
		// leave(home) runs before the settings screen is followed; the firmware check fills
		// deviceVersion later, so opening waits for it.
		rowOf(home, "Garden").findViewById(R.id.deviceSet).performClick();
		leave(home);
		DeviceSettingActivity s = follow(home, DeviceSettingActivity.class);
		waitUntil("the firmware check", () -> text(s, R.id.deviceVersion).length() > 0);
		return s;
	}

	private SoundWarningActivity openReminders() {
		DeviceSettingActivity s = openSettings();
		s.findViewById(R.id.warnLin).performClick();
		return follow(s, SoundWarningActivity.class);
	}

	private ChangeDeviceNameActivity openRename(DeviceSettingActivity s) {
		// leave(s) puts the settings screen in the background, so backTo(s) can restart it later.
		s.findViewById(R.id.changeLin).performClick();
		leave(s);
		return follow(s, ChangeDeviceNameActivity.class);
	}

	/** The rotation popup, opened from the settings' image row. */
	private static View rotationPopup(DeviceSettingActivity s) {
		s.findViewById(R.id.imageLin).performClick();
		// The newest popup known to the application; it must be showing for the image row tap to
		// count.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	/** Another screen comes in front of this one. */
	private static void leave(Activity a) {
		// Pause then stop, the order Android uses when another screen covers this one.
		Instrumentation i = new Instrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
	}

	/** The screen comes to the front again (the one above it finished). */
	private static void backTo(Activity a) {
		// Restart, start, resume: the order Android uses when the screen above finishes.
		Instrumentation i = new Instrumentation();
		i.callActivityOnRestart(a);
		i.callActivityOnStart(a);
		i.callActivityOnResume(a);
	}

	private View rowOf(Activity list, String name) {
		// A one-slot array lets the lambda keep the row it found; findRow is repeated until it
		// returns non-null.
		View[] row = new View[1];
		waitUntil("the row of " + name, () -> (row[0] = findRow(list, name)) != null);
		return row[0];
	}

	private static View findRow(Activity home, String name) {
		ListView list = (ListView) home.findViewById(R.id.listviewext);
		ListAdapter a = list.getAdapter();
		// Each row is built fresh through getView(i, null, list) and matched on its dName text.
		// The result is null when there is no adapter or no row matches, which is what the unbind
		// tests wait for.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			TextView t = (TextView) v.findViewById(R.id.dName);
			if (t != null && name.contentEquals(t.getText())) {
				return v;
			}
		}
		return null;
	}

	private String toastAfterClick(View v) {
		// The count is taken before the click, so an earlier toast cannot end the wait; lastToast
		// then gives the newest one.
		int shown = ShadowToast.shownToastCount();
		v.performClick();
		waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return lastToast();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private static String str(int id) {
		return HfApplication.getInstance().getString(id);
	}
}
