package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.service.CheckNetWorkService;
import com.pellarel.rain.ui.HomeFragmentActivity;
import com.pellarel.rain.ui.LoginActivity;
import com.pellarel.smallraindrops.again.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.camera.Cameras;
import standin.cloud.CloudService;

/** Base of the job tests: the stand-in service and cameras, reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected CloudService cloud;
	/** The service every screen binds (BaseActivity), created as Android would. */
	protected CheckNetWorkService netService;
	/** The screens this test started, closed after it as Android closes a finished screen. */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void resetStandIns() {
		cloud = CloudService.get();
		cloud.reset();
		Cameras.reset();
		netService = Host.bindServices();
	}

	/**
	 * The requests that this test started are answered and handled before the next test begins, so
	 * no reply of one test (answered from the next one's reset service) reaches the next.
	 */
	@After
	public void finishRequests() {
		waitUntil("the test's requests", AppTest::noRequests);
		closeScreens();
		waitUntil("the requests of closing", AppTest::noRequests);
	}

	/**
	 * Finishes and destroys the screens that this test started, newest first, so that their timers
	 * and polling threads stop as the app stops them. Left running, they post to views of this test
	 * while Robolectric sets up the next one, before it has an application.
	 */
	private void closeScreens() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).get().finish();
			screens.get(i).close();
		}
	}

	private static boolean noRequests() {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(AppTest::requesting);
	}

	private static boolean requesting(Thread t) {
		for (StackTraceElement e : t.getStackTrace()) {
			if (e.getClassName().startsWith(HttpInterfaceFactory.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper (and lets worker threads go on) until cond holds; fails after 10 s. */
	protected void waitUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, null);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
		screens.add(screen);
		return screen.setup().get();
	}

	/** Waits until from (or anything) starts expected, then builds and sets it up with that intent. */
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		final Intent[] found = new Intent[1];
		waitUntil("start of " + expected.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(from).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return start(expected, found[0]);
	}

	/** The rows a list shows (header and footer left out). */
	protected static int shownRows(ListView l) {
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	/** Logs in through LoginActivity and returns the HomeFragmentActivity it opens. */
	protected HomeFragmentActivity login(String user, String pwd) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.userName)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		((Button) login.findViewById(R.id.loginAction)).performClick();
		return follow(login, HomeFragmentActivity.class);
	}
}
