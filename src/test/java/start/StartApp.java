package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudService;

/**
 * The start: runs the app under Robolectric from its manifest (the application class the manifest
 * names, then the MAIN/LAUNCHER activity of its intent filter) with the stand-in cloud service, and
 * prints what the first screen shows. {@code mvn -B -o test -Dtest=StartApp}; with
 * {@code -Dstart.login=user:password} it also adds that user to the stand-in service, logs in on the
 * first screen and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudService cloud = CloudService.get();
		System.out.println("== stand-in cloud service on 127.0.0.1:" + cloud.port());
		// Must run before the first screen is built, because every screen binds
		// CheckNetWorkService as it is set up.
		support.Host.bindServices();
		System.out.println("== application: " + RuntimeEnvironment.getApplication().getClass().getName());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// The resolved component is put on the intent, so the built activity receives the same
		// intent a launcher would send.
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		print(screen);
		// Without the property the value has no colon, so the run ends after printing the first
		// screen.
		String login = System.getProperty("start.login", "");
		if (login.contains(":")) {
			// Splits at the first colon, so the password may hold colons: "a:b:c" gives user "a"
			// and password "b:c".
			String user = login.substring(0, login.indexOf(':'));
			String pwd = login.substring(login.indexOf(':') + 1);
			cloud.addUser(user, pwd);
			type(screen, "userName", user);
			type(screen, "password", pwd);
			find(screen, "loginAction").performClick();
			Intent next = null;
			// Each pass idles the main looper so the login reply gets handled, then asks whether
			// the screen started another activity. Passes are 20 ms apart, for up to 10 s.
			for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
			}
			if (next == null) {
				System.out.println("== no next screen; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
				return;
			}
			System.out.println("== toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			// The next screen is built from the class name in the started intent and set up with
			// that intent.
			print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		}
	}

	private static View find(Activity a, String id) {
		// Ids are resolved by resource name at run time, in the app's own package.
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	private static void type(Activity a, String id, String text) {
		((EditText) find(a, id)).setText(text);
	}

	/** Prints the screen's visible views that show something: texts, hints, buttons, images with an id. */
	private static void print(Activity a) {
		System.out.println("== screen: " + a.getClass().getName());
		print(a.getWindow().getDecorView(), a);
		System.out.println("== end of screen");
	}

	private static void print(View v, Activity a) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's package space (top byte 0x7f) are named; any other id prints
		// blank.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? a.getResources().getResourceEntryName(v.getId()) : "";
		// EditText and Button are both TextViews, so they must be tested before the general
		// TextView branch.
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			System.out.println("  field " + id + ": hint \"" + e.getHint() + "\", text \"" + e.getText() + "\"");
		} else if (v instanceof Button) {
			System.out.println("  button " + id + ": \"" + ((Button) v).getText() + "\"" + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  text" + (id.isEmpty() ? "" : " " + id) + (v.isClickable() ? " (tappable)" : "") + ": \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof ImageView && !id.isEmpty()) {
			System.out.println("  image " + id + (v.isClickable() || v.hasOnClickListeners() ? " (tappable)" : ""));
		} else if (!id.isEmpty() && v.hasOnClickListeners()) {
			System.out.println("  tappable " + id);
		}
		// Children are printed after their parent, depth first, in child order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), a);
			}
		}
	}
}
