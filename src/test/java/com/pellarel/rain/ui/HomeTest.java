/*
 * Covers the home screen after login: tab switching, restart into the live tab, camera SDK login,
 * leaving with two back presses, and connectivity toasts. Most tests log in through the shared
 * login helper against the test cloud and get the home activity back. shown finds the visible tab
 * by scanning the activity's Fragment fields with reflection, because the tabs are not looked up
 * by tag. The exit test swaps in a SecurityManager so the app's exit call throws instead of ending
 * the JVM. The network test needs no login; it drives the shadow ConnectivityManager and sends
 * connectivity broadcasts.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.housekeeping.HouseKeepingFragment;
import com.pellarel.rain.mycarmera.MyCameraFragment;
import com.pellarel.rain.photos.FalimyPhotosFragment;
import com.pellarel.rain.shuidi.ShuidiLiveFragment;
import com.pellarel.smallraindrops.again.R;

import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.camera.Cameras;
import support.AppTest;

/** The home screen after login, its tabs, leaving it, network notices. */
public class HomeTest extends AppTest {

	/** The tab fragment the user sees (the home screen keeps its four fragments in fields). */
	private static Fragment shown(HomeFragmentActivity home) throws Exception {
		// Checks every declared field of a Fragment type and keeps the visible one; it returns
		// null if none is visible and, if several are, the last in declaration order.
		Fragment visible = null;
		for (java.lang.reflect.Field f : HomeFragmentActivity.class.getDeclaredFields()) {
			f.setAccessible(true);
			if (Fragment.class.isAssignableFrom(f.getType()) && f.get(home) != null && ((Fragment) f.get(home)).isVisible()) {
				visible = (Fragment) f.get(home);
			}
		}
		return visible;
	}

	@Test
	public void tabsShowTheirFragments() throws Exception {
		cloud.addUser("ann@example.com", "secret1");
		HomeFragmentActivity home = login("ann@example.com", "secret1");
		assertTrue(shown(home) instanceof MyCameraFragment);
		// The three arrays are parallel. The run ends on tab1, so the first tab is also checked
		// after it has been left.
		int[] tabs = { R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab1 };
		int[] texts = { R.id.text2, R.id.text3, R.id.text4, R.id.text1 };
		Class<?>[] fragments = { FalimyPhotosFragment.class, HouseKeepingFragment.class, ShuidiLiveFragment.class, MyCameraFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			// Idling lets the fragment transaction commit before the visibility check.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(fragments[i].getSimpleName(), fragments[i].isInstance(shown(home)));
			// The selected tab's label must turn white.
			assertEquals(Color.WHITE, ((TextView) home.findViewById(texts[i])).getCurrentTextColor());
		}
	}

	@Test
	public void liveStartedBeforeTheLiveTabWasOpened_restartShowsItAndLeavesTheCameraTab() throws Exception {
		cloud.addUser("ann@example.com", "secret1");
		HomeFragmentActivity home = login("ann@example.com", "secret1");
		// Waits for the camera tab's first user-info load and keeps that request map; assertSame
		// later proves no newer request replaced it.
		waitUntil("the camera tab's user", () -> cloud.lastRequest("service/service/getuserinfo") != null);
		Map<String, String> userLoad = cloud.lastRequest("service/service/getuserinfo");
		// Setting "alive" before the restart is what should make home switch to the live tab.
		HfApplication.getInstance().saveBusinessDate("alive", true);
		new Instrumentation().callActivityOnRestart(home);
		// The extra half second gives a late second user-info load time to appear before the
		// assertSame.
		long end = System.currentTimeMillis() + 500;
		waitUntil("the live tab", () -> cloud.lastRequest("service/service/getliveoftype") != null && System.currentTimeMillis() > end);
		assertTrue(shown(home) instanceof ShuidiLiveFragment);
		assertSame("the camera tab loaded the user again", userLoad, cloud.lastRequest("service/service/getuserinfo"));
	}

	@Test
	public void homeLogsTheCameraSdkIn() {
		cloud.addUser("ann@example.com", "secret1");
		login("ann@example.com", "secret1");
		String init = "JniAppInit 203.0.113.10 ann@example.com";
		// The status query must be recorded after the init call, not merely somewhere in the call
		// list.
		waitUntil("the camera SDK login", () -> Cameras.calls().contains(init)
				&& Cameras.calls().lastIndexOf("JniGetSdkStatus ann@example.com") > Cameras.calls().indexOf(init));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesTheApp() {
		cloud.addUser("ann@example.com", "secret1");
		HomeFragmentActivity home = login("ann@example.com", "secret1");
		// A single back press only toasts the press-again prompt and keeps the screen open.
		home.onBackPressed();
		assertEquals(home.getString(R.string.activity_press_again), lastToast());
		assertFalse(home.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// The empty checkPermission allows everything else, while checkExit turns an exit into a
		// SecurityException carrying its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			home.onBackPressed();
			fail("the app did not exit");
		} catch (SecurityException exit) {
			// The app exits with status 1.
			assertEquals("exit 1", exit.getMessage());
		} finally {
			// The previous manager is restored even on failure so later tests can exit normally.
			System.setSecurityManager(before);
		}
		assertTrue(home.isFinishing());
	}

	@Test
	public void networkChangesAreToasted() {
		LoginActivity screen = start(LoginActivity.class);
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast only takes effect once the main looper is idled and the receiver runs.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.currnet) + "wifi", lastToast());
		// getNetWorkType reads 1 after the Wi-Fi broadcast and 2 after the broadcast with no
		// active network.
		assertEquals(1, netService.getNetWorkType());
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.netunvilable), lastToast());
		assertEquals(2, netService.getNetWorkType());
	}
}
