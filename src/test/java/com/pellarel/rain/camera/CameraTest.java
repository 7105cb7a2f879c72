package com.pellarel.rain.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.ui.HomeFragmentActivity;
import com.pellarel.smallraindrops.again.R;

import java.util.Collections;
import java.util.List;

import org.junit.After;

import standin.camera.Cameras;
import support.AppTest;

/** The camera tab after a login, and what the camera screens' tests look at. */
abstract class CameraTest extends AppTest {

	protected HomeFragmentActivity home;

	/** The cameras stop before the next test, so no late event of this one reaches it. */
	@After
	public void stopCameras() {
		Cameras.reset();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** ann (added unless she exists) gets the online cameras given (id, name, ...) and logs in: her camera tab. */
	protected ListView cameraTab(String... idAndName) {
		if (cloud.userId("ann") == null) {
			cloud.addUser("ann", "secret1");
		}
		for (int i = 0; i < idAndName.length; i += 2) {
			cloud.addDevice("ann", idAndName[i], idAndName[i + 1], true);
		}
		home = login("ann", "secret1");
		return list();
	}

	protected ListView list() {
		return (ListView) home.findViewById(R.id.listviewext);
	}

	/** The rows the list shows (header and footer left out). */
	protected int rows() {
		return shownRows(list());
	}

	/** Waits for the row of the named camera; returns its position in the list. */
	protected int position(String name) {
		int[] at = { -1 };
		waitUntil("the row of " + name, () -> {
			ListAdapter a = list().getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				TextView t = (TextView) a.getView(i, null, list()).findViewById(R.id.dName);
				if (t != null && name.contentEquals(t.getText())) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		return at[0];
	}

	protected View row(String name) {
		int p = position(name);
		return list().getAdapter().getView(p, null, list());
	}

	protected void tap(String name) {
		int p = position(name);
		list().performItemClick(list().getAdapter().getView(p, null, list()), p, p);
	}

	/** Android answers getRunningTasks with the app's own task: the screen in front. */
	static void onTop(Class<? extends Activity> screen) {
		Context app = HfApplication.getInstance();
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(app, screen);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	/** A view shown on screen (in a screen or one of its popups). */
	static View shown(int id) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	static String text(int id) {
		View v = shown(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int res(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** How many native calls started so (name and first arguments). */
	static int count(String call) {
		int n = 0;
		for (String c : Cameras.calls()) {
			if (c.equals(call) || c.startsWith(call + " ")) {
				n++;
			}
		}
		return n;
	}

	/** Lets some time pass, e.g. so that the next tap on a button is not taken for a double tap. */
	protected void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitUntil("a moment", () -> System.currentTimeMillis() > end);
	}
}
