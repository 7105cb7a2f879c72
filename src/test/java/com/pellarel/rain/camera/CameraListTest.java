/*
 * Robolectric tests of the logged-in camera list, run against the fake cloud from the base class.
 * Each test first seeds users, cameras, shares and live entries in that cloud. It then logs in
 * through cameraTab and waits, through position, rows or waitUntil, for the list's asynchronous
 * load. Only then does it check row views, the requests the app sent, toasts and the screens it
 * started. The cloud can still change after login, so a later pull-down shows whether the list
 * reloads, and drag feeds raw touch events to the ListView for the pull-down and pull-up gestures.
 */
package com.pellarel.rain.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pellarel.rain.ui.AddDeviceActivity;
import com.pellarel.rain.ui.BrowserActivity;
import com.pellarel.smallraindrops.again.R;

import org.junit.Test;

/** The camera tab lists the cameras of the account and those shared with it. */
public class CameraListTest extends CameraTest {

	/** A finger drag on the list from y0 to y1. */
	private void drag(ListView v, float y0, float y1) {
		// All four events share one down time, and each event's time lies 50 ms after the one
		// before.
		long t = SystemClock.uptimeMillis();
		// The first move covers a tenth of the distance and the second reaches the end; e.g.
		// drag(v, 10, 400) moves through y = 10, 49 and 400 and lifts at 400, always at x = 50.
		float[] ys = { y0, y0 + (y1 - y0) / 10, y1, y1 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0);
			v.dispatchTouchEvent(e);
			// The view has handled the event synchronously, so it can go back to the pool here.
			e.recycle();
		}
	}

	@Test
	public void ownAndSharedCameras_withNameOnlineMarkShareAndLiveBadge() {
		// The shared camera and its share are set up before the list's owner account exists; the
		// share must still show once that account logs in.
		cloud.addUser("bob", "secret2");
		cloud.addDevice("bob", "5300000003", "Gate", true);
		cloud.shareDevice("5300000003", "ann");
		cloud.addUser("ann", "secret1");
		cloud.addDevice("ann", "5200000002", "Yard", false);
		// Only Yard gets a live entry, which gives it the live badge while Hall shows playback
		// instead.
		cloud.addLive("5200000002", "Yard live", "", "1");
		cameraTab("5100000001", "Hall");
		// This share happens after login, so the first load still shows Hall unshared and only the
		// pull-down below brings it in.
		cloud.shareDevice("5100000001", "bob");
		// Waiting for the last row keeps the count from being read while the list is still
		// loading.
		position("Gate");
		assertEquals(3, rows());

		View hall = row("Hall"), yard = row("Yard"), gate = row("Gate");
		// The mark follows the online flag given to addDevice: Hall was added online, Yard
		// offline.
		assertEquals(R.drawable.tag_mine_on, res(hall.findViewById(R.id.onOroff)));
		assertEquals(R.drawable.tag_mine_off, res(yard.findViewById(R.id.onOroff)));
		// own cameras: share and settings, the live badge; shared ones: the unbind button
		assertEquals(View.VISIBLE, hall.findViewById(R.id.shareLinFir).getVisibility());
		assertEquals(View.GONE, hall.findViewById(R.id.subDeviceLin).getVisibility());
		assertEquals(home.getString(R.string.home_share), text(hall, R.id.shareNum));
		assertEquals(R.drawable.ico_mine_share, res(yard.findViewById(R.id.shareIcon)));
		assertEquals(home.getString(R.string.home_playback), text(hall, R.id.shareRight));
		assertEquals(home.getString(R.string.mycamer_alive), text(yard, R.id.shareRight));
		assertEquals(R.drawable.icon_zhibo_on_1, res(yard.findViewById(R.id.aliveIcon)));
		assertEquals(View.VISIBLE, gate.findViewById(R.id.subDeviceLin).getVisibility());
		assertEquals(View.VISIBLE, gate.findViewById(R.id.shareText).getVisibility());
		assertEquals(View.GONE, gate.findViewById(R.id.shareLinFir).getVisibility());
		assertEquals(View.GONE, gate.findViewById(R.id.addLive).getVisibility());
		// the language goes to the service after the load
		waitUntil("the language", () -> cloud.lastRequest("service/service/startinfo?") != null);
		assertEquals("en", cloud.lastRequest("service/service/startinfo?").get("lan"));

		// Hall was shared meanwhile: a pull down reloads the list
		drag(list(), 10, 400);
		// Each poll builds the row again from the adapter, so this passes only once the reloaded
		// data has reached it.
		waitUntil("the reload", () -> res(row("Hall").findViewById(R.id.shareIcon)) == R.drawable.ico_mine_share_show);

		// Yard is offline, so the tap gives a toast instead of opening its live view.
		tap("Yard");
		assertEquals(home.getString(R.string.preview_offline), lastToast());
	}

	@Test
	public void pullUpLoadsTheNextFive() {
		cloud.addUser("ann", "secret1");
		// Six online cameras, one more than the first page holds.
		for (int i = 1; i <= 6; i++) {
			cloud.addDevice("ann", "510000000" + i, "Cam" + i, true);
		}
		cameraTab();
		waitUntil("the first five", () -> rows() == 5);
		// Selecting near the end of the adapter puts the list at its bottom so that the upward
		// drag counts as a pull-up; idling the main looper lets the selection be laid out first.
		list().setSelection(list().getAdapter().getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		drag(list(), 400, 10);
		waitUntil("the sixth", () -> rows() == 6);
		// The second page is asked for from index 5, the number of rows already shown.
		assertEquals("5", cloud.lastRequest("service/service/getdeviceinfo?").get("index"));
		position("Cam6");
	}

	@Test
	public void noCamera_offersToAddOrBuy_andAddImageAdds() {
		cameraTab();
		View none = home.findViewById(R.id.defaultView);
		// With no camera, the empty view replaces the list once the load finishes.
		waitUntil("the empty view", () -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list().getVisibility());

		home.findViewById(R.id.noToAdd).performClick();
		// getNextStartedActivity takes each started intent off the queue, so each check sees only
		// the screen started by the click just before it.
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.noToBuy).performClick();
		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("https://store.example/", shop.getStringExtra("loadUrl"));
		assertEquals(5, shop.getIntExtra("urlNum", 0));
		home.findViewById(R.id.addImage).performClick();
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serviceError_showsItsToast() {
		// Every device-list request answers with HTTP status 500.
		cloud.failAll("service/service/getdeviceinfo?", 500);
		cameraTab("5100000001", "Hall");
		waitUntil("the toast", () -> home.getString(R.string.step_set_bind_timeout).equals(lastToast()));
		// The failed first load leaves nothing to show.
		assertEquals(0, rows());
	}

	@Test
	public void serviceRefusesAReload_showsItsToast_andKeepsTheRows() {
		cameraTab("5100000001", "Hall");
		position("Hall");
		// The refusal applies only from here on, so the first load has already filled one row.
		cloud.refuseAll("service/service/getdeviceinfo?", 1011);
		drag(list(), 10, 400);
		waitUntil("the toast", () -> home.getString(R.string.loading_system_error).equals(lastToast()));
		// The refused reload leaves the earlier row in place instead of clearing the list.
		assertEquals(1, rows());
		position("Hall");
	}
}
