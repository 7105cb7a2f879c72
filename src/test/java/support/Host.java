package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pellarel.rain.service.CheckNetWorkService;
import com.pellarel.rain.ui.LoginActivity;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves to the caller: bindService from a screen gets
 * the binder of a created service (Robolectric hands out null otherwise). Every screen binds
 * CheckNetWorkService (BaseActivity). And getRunningTasks lists the app's own task (Robolectric's list
 * is empty), with the first screen on top until a test puts another there.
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
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, LoginActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		return service;
	}
}
