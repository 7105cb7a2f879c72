/*
 * Drives the alarm screens through the UI under Robolectric. It covers the alarm tab's day list
 * with paging and reload, and a day's image grid with paging, gallery and deletion. It also covers
 * the per-camera alarm switch in SettingAlarmActivity. Tests that need their own alarms write them
 * to a temporary JSON file whose path goes into a system property before cloud.reset(); the After
 * hook clears it again. alarmTab logs ann in with one camera and opens the tab, and the static
 * helpers are shared with PhotosTest.
 */
package com.pellarel.rain.housekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.ui.HomeFragmentActivity;
import com.pellarel.rain.view.DynamicListView;
import com.pellarel.smallraindrops.again.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.camera.Cameras;
import support.AppTest;

/** The alarm tab, a day's images, deleting them, and the alarm switch per camera. */
public class AlarmsTest extends AppTest {

	/**
	 * The user and camera most tests log in with; CAM is also the device_id of the generated
	 * alarms.
	 */
	static final String ANN = "ann@example.com", CAM = "5100000001";
	/**
	 * The temporary alarm file of the current test, null when the test writes none.
	 */
	private File data;

	/** Alarms of CAM: 20 today (the newest two minutes ago), one on each of the 6 days before. */
	private void alarmData() throws Exception {
		Calendar now = Calendar.getInstance();
		// Seconds since midnight, two minutes back, used as the newest alarm's time; at 10:00:00
		// it is 36000 - 120 = 35880, that is 09:58:00.
		int sec = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND) - 120;
		JSONArray alarms = new JSONArray();
		// Alarms 0 to 19 fall on today, ten seconds apart going back; alarms 20 to 25 get days 1
		// to 6 (i - 19) at a fixed 21:05:30.
		for (int i = 0; i < 26; i++) {
			// Clamped at 0 so that just after midnight today's alarms stay at 00:00:00 instead of
			// going negative.
			int t = Math.max(0, sec - i * 10);
			// t / 60 % 60 gives the minutes; t = 35870 formats as 09:57:50.
			String time = i < 20 ? String.format("%02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60) : "21:05:30";
			alarms.put(new JSONObject().put("device_id", CAM).put("day", i < 20 ? 0 : i - 19).put("time", time)
					.put("event_type", "1").put("image", "a" + i + ".jpg"));
		}
		alarmData(alarms);
	}

	/** The alarms as the stand-in service's data file. */
	private void alarmData(JSONArray alarms) throws Exception {
		data = File.createTempFile("alarms", ".json");
		Files.write(data.toPath(), new JSONObject().put("alarms", alarms).toString().getBytes("UTF-8"));
		// The property is set before cloud.reset(), the order these tests use for the new file to
		// take effect.
		System.setProperty("standin.data", data.getPath());
		cloud.reset();
	}

	@After
	public void defaultData() {
		// Cleared whether or not the test wrote a file, so the next test starts without it.
		System.clearProperty("standin.data");
		if (data != null) {
			data.delete();
		}
	}

	/** ann logged in with CAM (alarm on or off), on the alarm tab. */
	HomeFragmentActivity alarmTab(String cam, boolean alarmOn) {
		// The user, the camera and its alarm switch are set up before login, so the home screen
		// starts with them.
		cloud.addUser(ANN, "secret1");
		cloud.addDevice(ANN, cam, "Hall", true);
		cloud.setAlarmOn(cam, alarmOn);
		HomeFragmentActivity home = login(ANN, "secret1");
		// tab3 opens the alarm tab; alarmList only exists once the tab's views are built, hence
		// the wait.
		home.findViewById(R.id.tab3).performClick();
		waitUntil("the alarm tab", () -> home.findViewById(R.id.alarmList) != null);
		return home;
	}

	/** The user leaves the home screen for another and comes back. */
	public static void pauseAndResume(android.app.Activity home) {
		// Calls onPause then onResume directly by reflection, without leaving the activity.
		ReflectionHelpers.callInstanceMethod(home, "onPause");
		ReflectionHelpers.callInstanceMethod(home, "onResume");
	}

	/** The alarm tab's own views (the camera tab has views of the same ids). */
	static View tab(HomeFragmentActivity home) {
		// alarmList's grandparent is the alarm tab's root, so ids shared with the camera tab
		// resolve inside this tab.
		return (View) home.findViewById(R.id.alarmList).getParent().getParent();
	}

	/** The rows of a list as the user sees them (data row k is list position k + 1). */
	public static View row(ListView list, int k) {
		// The adapter has two positions more than data rows (see rows), and the first comes before
		// the data, so data row k sits at k + 1.
		return list.getAdapter().getView(k + 1, null, list);
	}

	/** A finger drag on the view: down, two moves, up. */
	public static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// The first move covers a tenth of the way and the second reaches the end; the up repeats
		// the end point.
		float[] ys = {y0, y0 + (y1 - y0) / 10, y1, y1}, xs = {x0, x0 + (x1 - x0) / 10, x1, x1};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			// All four events share one down time and are 50 ms apart; each is recycled once
			// dispatched.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Scrolls the list by a finger's flick: to its end (dy > 0) or top (dy < 0). */
	public static void scroll(android.widget.AbsListView list, int dy) {
		// Twenty steps of dy pixels, for example 20 x 300 = 6000 px in total.
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(dy);
		}
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static int rows(ListView list) {
		// Returns -1 while the list has no adapter, else the data rows without the two extra
		// positions; 7 adapter items give 5 rows.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
	}

	@Test
	public void alarmListShowsEachCameraDayAndPages() throws Exception {
		alarmData();
		HomeFragmentActivity home = alarmTab(CAM, true);
		DynamicListView list = (DynamicListView) home.findViewById(R.id.alarmList);
		// The first page holds 5 of the 7 days: today and the four days before.
		waitUntil("the first page", () -> rows(list) == 5);
		assertEquals(View.GONE, tab(home).findViewById(R.id.defaultView).getVisibility());
		View today = row(list, 0);
		assertEquals(home.getString(R.string.keephouse_fg_today), text(today, R.id.data));
		// All 20 of today's alarms count towards the single today row.
		assertEquals("20" + home.getString(R.string.alarm_file_num), text(today, R.id.fileNum));
		// The newest alarm is two minutes old, so its time shows as relative, ending in the
		// "before" text.
		assertTrue(text(today, R.id.time).endsWith(home.getString(R.string.keephouse_fg_before)));
		ImageView last = (ImageView) today.findViewById(R.id.lastImage);
		// the stand-in's pictures are 32 x 24, the placeholder 24 x 24
		waitUntil("the latest image", () -> last.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) last.getDrawable()).getBitmap().getWidth() == 32);
		// Day 1 of the data appears as yesterday's date in yyyy-MM-dd.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		View second = row(list, 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), text(second, R.id.data));
		assertEquals("1" + home.getString(R.string.alarm_file_num), text(second, R.id.fileNum));
		assertEquals("21:05:30", text(second, R.id.time));

		// At the end of the list an upward drag loads the next page, and the two remaining days
		// bring the list to 7 rows.
		scroll(list, 300);
		drag(list, 50, 400, 50, 10);
		waitUntil("the next page", () -> rows(list) == 7);
		// At the top a downward drag reloads, falling back to the first page's 5 rows.
		scroll(list, -300);
		drag(list, 50, 10, 50, 400);
		waitUntil("the reload", () -> rows(list) == 5);
		// The reload must ask for index 0, not for the page after the last one loaded.
		assertEquals("0", cloud.lastRequest("service/service/getalarmlist?").get("index"));

		home.findViewById(R.id.alarmSet).performClick();
		follow(home, SettingAlarmActivity.class);
	}

	@Test
	public void oneDayOfTwoCamerasIsOneRowOfAllItsImages() throws Exception {
		// Five alarms on day 0: the first three for CAM, the other two for a second camera of
		// ann's.
		JSONArray alarms = new JSONArray();
		for (int i = 0; i < 5; i++) {
			alarms.put(new JSONObject().put("device_id", i < 3 ? CAM : "5100000002").put("day", 0)
					.put("time", "0" + i + ":00:00").put("event_type", "1").put("image", "a" + i + ".jpg"));
		}
		alarmData(alarms);
		cloud.addDevice(ANN, "5100000002", "Porch", true);
		HomeFragmentActivity home = alarmTab(CAM, true);
		DynamicListView list = (DynamicListView) home.findViewById(R.id.alarmList);
		waitUntil("the list", () -> rows(list) == 1);
		// One row counting all five images shows that a day's alarms merge across cameras.
		assertEquals("5" + home.getString(R.string.alarm_file_num), text(row(list, 0), R.id.fileNum));
		openDay(home, 0, 5);
	}

	@Test
	public void noAlarmsShowNoFiles() {
		// No alarm refers to this camera id, so the list stays empty.
		HomeFragmentActivity home = alarmTab("5100000009", true);
		waitUntil("the empty list", () -> tab(home).findViewById(R.id.nofiles).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.alarmList).getVisibility());
	}

	@Test
	public void aServiceErrorIsShown() {
		// failNext makes the next getalarmlist request answer 500.
		cloud.failNext("service/service/getalarmlist?", 500);
		HomeFragmentActivity home = alarmTab(CAM, true);
		String failed = home.getString(R.string.alarm_getalarm_failed);
		waitUntil("the error", () -> failed.equals(lastToast()));
	}

	@Test
	public void withoutAlarmsOnTheTabLeadsToTheSettings() {
		// With the camera's alarm off, the tab shows the set-alarms view instead of a list.
		HomeFragmentActivity home = alarmTab(CAM, false);
		waitUntil("the set-alarms view", () -> tab(home).findViewById(R.id.defaultView).getVisibility() == View.VISIBLE);
		tab(home).findViewById(R.id.defaultBtn).performClick();
		follow(home, SettingAlarmActivity.class);
	}

	/** With a reload pending, the tab's first opening loads once, through the cameras' alarm switch. */
	@Test
	public void aPendingReloadDoesNotLoadTheFirstOpenTwice() {
		// alarmRefresh is set before login, so a reload is already pending when the tab first
		// opens.
		HfApplication.getInstance().saveBusinessDate("alarmRefresh", true);
		HomeFragmentActivity home = alarmTab(CAM, false);
		waitUntil("the set-alarms view", () -> tab(home).findViewById(R.id.defaultView).getVisibility() == View.VISIBLE);
		// Waits a full second so that a second, late load would have landed before the check.
		long end = System.currentTimeMillis() + 1000;
		waitUntil("any other answer", () -> System.currentTimeMillis() > end);
		// With the alarm off nothing may fill the list: fewer than one row, or -1 with no adapter.
		assertTrue(rows((ListView) home.findViewById(R.id.alarmList)) < 1);
	}

	/** The list's row k tapped: AlarmImageDetailActivity with that day's grid loaded. */
	private AlarmImageDetailActivity openDay(HomeFragmentActivity home, int k, int images) {
		DynamicListView list = (DynamicListView) home.findViewById(R.id.alarmList);
		waitUntil("the list", () -> rows(list) > k);
		// Clicks adapter position k + 1 for data row k, as row does.
		list.performItemClick(null, k + 1, k + 1);
		AlarmImageDetailActivity day = follow(home, AlarmImageDetailActivity.class);
		GridView grid = (GridView) day.findViewById(R.id.detailImage);
		// The day is ready once the grid's adapter holds the expected number of images.
		waitUntil(images + " images", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == images);
		return day;
	}

	@Test
	public void aDaysImagesPageAndOpenInTheGallery() throws Exception {
		alarmData();
		// Today's first page shows 18 of its 20 images; the pull below brings the last 2.
		AlarmImageDetailActivity day = openDay(alarmTab(CAM, true), 0, 18);
		GridView grid = (GridView) day.findViewById(R.id.detailImage);
		scroll(grid, 300);
		drag(day.findViewById(R.id.pullRefreshView), 50, 400, 50, 10);
		waitUntil("the next page", () -> grid.getAdapter().getCount() == 20);

		// Grid position 0 opens the gallery at image 1 of 20, dated today.
		grid.performItemClick(null, 0, 0);
		ImageGalleryActivity first = follow(day, ImageGalleryActivity.class);
		assertEquals("1/20", text(first.getWindow().getDecorView(), R.id.imageNum));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
				text(first.getWindow().getDecorView(), R.id.dataTime));
		View image = first.findViewById(R.id.loadImage);
		// Dragging right on the first image asks for a previous one and gets the first-image
		// toast; dragging left moves on to 2/20.
		drag(image, 100, 200, 300, 200);
		assertEquals(first.getString(R.string.gallery_first_one), lastToast());
		drag(image, 300, 200, 100, 200);
		assertEquals("2/20", text(first.getWindow().getDecorView(), R.id.imageNum));

		// Position 19 is alarm 19, the last of today's twenty.
		grid.performItemClick(null, 19, 19);
		ImageGalleryActivity last = follow(day, ImageGalleryActivity.class);
		drag(last.findViewById(R.id.loadImage), 300, 200, 100, 200);
		assertEquals(last.getString(R.string.gallery_last_one), lastToast());
		// Sharing starts a chooser around a send intent whose text holds the image path ending
		// alarm/a19.jpg.
		last.findViewById(R.id.toshare).performClick();
		Intent chooser = shadowOf(last).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("alarm/a19.jpg"));
	}

	@Test
	public void chosenImagesAreDeletedAndTheListFollows() {
		HomeFragmentActivity home = alarmTab(CAM, true); // the data file: 2 alarms today, 1 yesterday
		// Today's row in the default data has 2 images.
		AlarmImageDetailActivity day = openDay(home, 0, 2);
		GridView grid = (GridView) day.findViewById(R.id.detailImage);
		// deleteText enters delete mode: each cell shows its check box, and a popup with
		// select-all and delete opens.
		day.findViewById(R.id.deleteText).performClick();
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.selectImg).getVisibility());
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.alarmSelectAll).performClick();
		// After select-all the same button offers the opposite action.
		assertEquals(day.getString(R.string.alarm_not_all), text(pop, R.id.alarmSelectAll));
		pop.findViewById(R.id.alarmDelete).performClick();
		waitUntil("the deletion", () -> day.getString(R.string.alarm_delete_success).equals(lastToast()));
		// Of the 3 alarms only yesterday's remains.
		assertEquals(1, cloud.alarmIds().size());
		waitUntil("the grid reload", () -> grid.getAdapter().getCount() == 0);
		// On resume the alarm tab drops today's row, leaving yesterday's.
		pauseAndResume(home);
		DynamicListView list = (DynamicListView) home.findViewById(R.id.alarmList);
		waitUntil("the list reload", () -> rows(list) == 1);
	}

	/**
	 * Reads the check state from a freshly bound cell, so it reflects the adapter's state rather
	 * than a view on screen.
	 */
	private static boolean checked(GridView grid, int k) {
		return ((CheckBox) grid.getAdapter().getView(k, null, grid).findViewById(R.id.selectImg)).isChecked();
	}

	/** A row unchecked after select-all stays out, and the next page keeps the checks. */
	@Test
	public void uncheckedImagesStayAfterSelectAllAndTheNextPage() throws Exception {
		alarmData();
		AlarmImageDetailActivity day = openDay(alarmTab(CAM, true), 0, 18);
		GridView grid = (GridView) day.findViewById(R.id.detailImage);
		day.findViewById(R.id.deleteText).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.alarmSelectAll).performClick();
		// Unchecks image 1 after select-all.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.selectImg).performClick();
		assertFalse(checked(grid, 1));
		scroll(grid, 300);
		drag(day.findViewById(R.id.pullRefreshView), 50, 400, 50, 10);
		waitUntil("the next page", () -> grid.getAdapter().getCount() == 20);
		// Image 0 keeps its check across the page load, image 1 stays unchecked, and image 18 of
		// the new page arrives unchecked.
		assertTrue(checked(grid, 0));
		assertFalse(checked(grid, 1) || checked(grid, 18));
		pop.findViewById(R.id.alarmDelete).performClick();
		waitUntil("the deletion", () -> day.getString(R.string.alarm_delete_success).equals(lastToast()));
		// The delete removes images 0 and 2 to 17, which is 17 alarms, leaving 26 - 17 = 9.
		assertEquals(26 - 17, cloud.alarmIds().size());
	}

	/** With the first page failed, delete mode, select-all and back work; a pull loads it. */
	@Test
	public void aFailedFirstPageLeavesDeleteModeWorking() {
		HomeFragmentActivity home = alarmTab(CAM, true);
		DynamicListView list = (DynamicListView) home.findViewById(R.id.alarmList);
		// The default data gives two rows: today and yesterday.
		waitUntil("the list", () -> rows(list) == 2);
		cloud.failNext("service/service/getdatealarm?", 500);
		// Adapter position 1 is data row 0, today; its image request answers 500.
		list.performItemClick(null, 1, 1);
		AlarmImageDetailActivity day = follow(home, AlarmImageDetailActivity.class);
		waitUntil("the error", () -> day.getString(R.string.alarm_detail_error).equals(lastToast()));
		day.findViewById(R.id.deleteText).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.alarmSelectAll).performClick();
		// Back in delete mode ends delete mode instead of finishing, and resets the popup's
		// select-all label.
		day.onBackPressed();
		assertFalse(day.isFinishing());
		assertEquals(day.getString(R.string.alarm_detail), text(pop, R.id.alarmSelectAll));
		GridView grid = (GridView) day.findViewById(R.id.detailImage);
		// A pull on the failed grid retries and loads today's 2 images.
		drag(day.findViewById(R.id.pullRefreshView), 50, 400, 50, 10);
		waitUntil("the images", () -> grid.getAdapter().getCount() == 2);
	}

	/** From the alarm tab with CAM's alarm off to SettingAlarmActivity, its list loaded. */
	private SettingAlarmActivity settings(HomeFragmentActivity home) {
		waitUntil("the set-alarms view", () -> tab(home).findViewById(R.id.defaultView).getVisibility() == View.VISIBLE);
		tab(home).findViewById(R.id.defaultBtn).performClick();
		SettingAlarmActivity set = follow(home, SettingAlarmActivity.class);
		// The camera list only counts as loaded once it has an adapter.
		ListView list = (ListView) set.findViewById(R.id.alarmList);
		waitUntil("the cameras", () -> list.getAdapter() != null);
		return set;
	}

	@Test
	public void alarmsAreSwitchedOnAndOffPerCamera() {
		cloud.addUser("bob@example.com", "secret2");
		cloud.addDevice("bob@example.com", "5100000002", "Bob's", true);
		// Bob's camera is shared with ann, yet the switch list must show only ann's own Hall.
		cloud.shareDevice("5100000002", ANN);
		HomeFragmentActivity home = alarmTab(CAM, false);
		SettingAlarmActivity set = settings(home);
		ListView list = (ListView) set.findViewById(R.id.alarmList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hall", text(row, R.id.devName));
		assertEquals(set.getString(R.string.set_alarm_not_open), text(row, R.id.alarmTime));
		row.findViewById(R.id.openAlarm).performClick();
		waitUntil("alarms on", () -> set.getString(R.string.set_alarm_open_succ).equals(lastToast()));
		assertTrue(cloud.alarmOn(CAM));
		// Switching on also sends JniSetDevParamSetting to the camera on channel 0 with alarmOn
		// true, as recorded by Cameras.
		assertTrue(Cameras.calls().contains("JniSetDevParamSetting " + CAM + " 0 {\"channel\":0,\"alarmOn\":true} " + ANN));
		// The list reloads, and the row's alarm text becomes the keephouse string.
		waitUntil("the row on", () -> list.getAdapter().getCount() == 1
				&& set.getString(R.string.keephouse).equals(text(list.getAdapter().getView(0, null, list), R.id.alarmTime)));

		list.getAdapter().getView(0, null, list).findViewById(R.id.stopAlarm).performClick();
		// Switching off asks for confirmation; the positive button goes ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("alarms off", () -> set.getString(R.string.set_alarm_close_success).equals(lastToast()));
		assertFalse(cloud.alarmOn(CAM));
		waitUntil("the row off", () -> list.getAdapter().getCount() == 1
				&& set.getString(R.string.set_alarm_not_open).equals(text(list.getAdapter().getView(0, null, list), R.id.alarmTime)));
	}

	@Test
	public void aRefusedSwitchIsShown() {
		// The camera refuses the parameter call, so switching on fails and the service keeps the
		// alarm off.
		Cameras.refuse("JniSetDevParamSetting");
		SettingAlarmActivity set = settings(alarmTab(CAM, false));
		ListView list = (ListView) set.findViewById(R.id.alarmList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.openAlarm).performClick();
		waitUntil("the refusal", () -> set.getString(R.string.set_alarm_open_failue).equals(lastToast()));
		assertFalse(cloud.alarmOn(CAM));
	}

	/** An alarm switched off on the cameras' screen, and the alarm tab that reloads after it: when the reload fails, neither list shows a row it no longer holds. */
	@Test
	public void aSwitchWithAFailedReloadLeavesNoStaleRows() {
		cloud.addDevice(ANN, "5100000002", "Porch", true);
		// A second camera with its alarm on gives both lists two rows.
		cloud.setAlarmOn("5100000002", true);
		HomeFragmentActivity home = alarmTab(CAM, true);
		DynamicListView alarms = (DynamicListView) home.findViewById(R.id.alarmList);
		waitUntil("the alarm list", () -> rows(alarms) == 2);
		home.findViewById(R.id.alarmSet).performClick();
		SettingAlarmActivity set = follow(home, SettingAlarmActivity.class);
		ListView list = (ListView) set.findViewById(R.id.alarmList);
		waitUntil("the cameras", () -> list.getAdapter() != null && list.getChildCount() == 2);
		// Finds Hall's row by name, since the test does not fix the order of the rows.
		int hall = "Hall".equals(text(list.getChildAt(0), R.id.devName)) ? 0 : 1;
		// The camera list's reload after the switch answers 500, which is shown as the timeout
		// toast.
		cloud.failNext("service/service/getdeviceinfo?", 500);
		list.getChildAt(hall).findViewById(R.id.stopAlarm).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the failed reload", () -> set.getString(R.string.step_set_bind_timeout).equals(lastToast()));
		assertFalse(cloud.alarmOn(CAM));
		// Child views must match adapter items, so no row the list no longer holds stays on
		// screen.
		assertEquals(list.getAdapter().getCount(), list.getChildCount());

		set.finish();
		// The alarm tab's reload on resume fails the same way, and its list must leave no stale
		// child either.
		cloud.failNext("service/service/getalarmlist?", 500);
		pauseAndResume(home);
		waitUntil("the failed reload", () -> home.getString(R.string.alarm_getalarm_failed).equals(lastToast()));
		assertEquals(alarms.getAdapter().getCount(), alarms.getChildCount());
	}
}
