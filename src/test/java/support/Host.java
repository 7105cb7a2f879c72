package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pellarel.rain.service.CheckNetWorkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves to the caller: bindService from a screen gets
 * the binder of a created service (Robolectric hands out null otherwise). Every screen binds
 * CheckNetWorkService (BaseActivity).
 */
public final class Host {

	private Host() {
	}

	/**
	 * Creates CheckNetWorkService and makes bindService hand its binder to every screen; returns it.
	 * A test is a new start of the app, so what threads of the previous one posted to the main looper
	 * after it ended is dropped first.
	 */
	public static CheckNetWorkService bindServices() {
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, CheckNetWorkService.class);
		CheckNetWorkService service = Robolectric.buildService(CheckNetWorkService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckNetWorkService.class), service.onBind(intent));
		return service;
	}
}
