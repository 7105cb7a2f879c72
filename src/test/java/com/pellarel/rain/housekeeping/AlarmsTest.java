package com.pellarel.rain.housekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import support.AppTest;

/** Issue 14: the alarm tab, a day's images, deleting them, and the alarm switch per camera. */
public class AlarmsTest extends AppTest {

	static final String ANN = "ann@example.com", CAM = "5100000001";
	private File data;

	/** Alarms of CAM: 20 today (the newest two minutes ago), one on each of the 6 days before. */
	private void alarmData() throws Exception {
		Calendar now = Calendar.getInstance();
		int sec = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND) - 120;
		JSONArray alarms = new JSONArray();
		for (int i = 0; i < 26; i++) {
			int t = Math.max(0, sec - i * 10);
			String time = i < 20 ? String.format("%02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60) : "21:05:30";
			alarms.put(new JSONObject().put("device_id", CAM).put("day", i < 20 ? 0 : i - 19).put("time", time)
					.put("event_type", "1").put("image", "a" + i + ".jpg"));
		}
		data = File.createTempFile("alarms", ".json");
		Files.write(data.toPath(), new JSONObject().put("alarms", alarms).toString().getBytes("UTF-8"));
		System.setProperty("standin.data", data.getPath());
		cloud.reset();
	}

	@After
	public void defaultData() {
		System.clearProperty("standin.data");
		if (data != null) {
			data.delete();
		}
	}

	/** ann logged in with CAM (alarm on or off), on the alarm tab. */
	HomeFragmentActivity alarmTab(String cam, boolean alarmOn) {
		cloud.addUser(ANN, "secret1");
		cloud.addDevice(ANN, cam, "Hall", true);
		cloud.setAlarmOn(cam, alarmOn);
		HomeFragmentActivity home = login(ANN, "secret1");
		home.findViewById(R.id.tab3).performClick();
		waitUntil("the alarm tab", () -> home.findViewById(R.id.alarmList) != null);
		return home;
	}

	/** The alarm tab's own views (the camera tab has views of the same ids). */
	static View tab(HomeFragmentActivity home) {
		return (View) home.findViewById(R.id.alarmList).getParent().getParent();
	}

	/** The rows of a list as the user sees them (data row k is list position k + 1). */
	public static View row(ListView list, int k) {
		return list.getAdapter().getView(k + 1, null, list);
	}

	/** A finger drag on the view: down, two moves, up. */
	public static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		float[] ys = {y0, y0 + (y1 - y0) / 10, y1, y1}, xs = {x0, x0 + (x1 - x0) / 10, x1, x1};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Scrolls the list by a finger's flick: to its end (dy > 0) or top (dy < 0). */
	public static void scroll(android.widget.AbsListView list, int dy) {
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(dy);
		}
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static int rows(ListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
	}

	@Test
	public void alarmListShowsEachCameraDayAndPages() throws Exception {
		alarmData();
		HomeFragmentActivity home = alarmTab(CAM, true);
		DynamicListView list = (DynamicListView) home.findViewById(R.id.alarmList);
		waitUntil("the first page", () -> rows(list) == 5);
		assertEquals(View.GONE, tab(home).findViewById(R.id.defaultView).getVisibility());
		View today = row(list, 0);
		assertEquals(home.getString(R.string.keephouse_fg_today), text(today, R.id.data));
		assertEquals("20" + home.getString(R.string.alarm_file_num), text(today, R.id.fileNum));
		assertTrue(text(today, R.id.time).endsWith(home.getString(R.string.keephouse_fg_before)));
		ImageView last = (ImageView) today.findViewById(R.id.lastImage);
		// the stand-in's pictures are 32 x 24, the placeholder 24 x 24
		waitUntil("the latest image", () -> last.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) last.getDrawable()).getBitmap().getWidth() == 32);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		View second = row(list, 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), text(second, R.id.data));
		assertEquals("1" + home.getString(R.string.alarm_file_num), text(second, R.id.fileNum));
		assertEquals("21:05:30", text(second, R.id.time));

		scroll(list, 300);
		drag(list, 50, 400, 50, 10);
		waitUntil("the next page", () -> rows(list) == 7);
		scroll(list, -300);
		drag(list, 50, 10, 50, 400);
		waitUntil("the reload", () -> rows(list) == 5);
		assertEquals("0", cloud.lastRequest("service/service/getalarmlist?").get("index"));

		home.findViewById(R.id.alarmSet).performClick();
		follow(home, SettingAlarmActivity.class);
	}

	@Test
	public void noAlarmsShowNoFiles() {
		HomeFragmentActivity home = alarmTab("5100000009", true);
		waitUntil("the empty list", () -> tab(home).findViewById(R.id.nofiles).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.alarmList).getVisibility());
	}

	@Test
	public void aServiceErrorIsShown() {
		cloud.failNext("service/service/getalarmlist?", 500);
		HomeFragmentActivity home = alarmTab(CAM, true);
		String failed = home.getString(R.string.alarm_getalarm_failed);
		waitUntil("the error", () -> failed.equals(lastToast()));
	}

	@Test
	public void withoutAlarmsOnTheTabLeadsToTheSettings() {
		HomeFragmentActivity home = alarmTab(CAM, false);
		waitUntil("the set-alarms view", () -> tab(home).findViewById(R.id.defaultView).getVisibility() == View.VISIBLE);
		tab(home).findViewById(R.id.defaultBtn).performClick();
		follow(home, SettingAlarmActivity.class);
	}
}
