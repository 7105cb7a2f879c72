/*
 * Tests the user centre and the screens it opens: the profile with avatar, nickname and password
 * changes, feedback, the about and help pages, the update check, cache clearing and logout. centre
 * seeds a user with one camera and logs in. It then waits until the user info is cached and the
 * camera list shows its one row, and only then opens the centre from the home's icon, so the
 * counts and names are ready when read. Several steps go back to a lower screen through returnTo,
 * which calls onRestart directly, and the test then checks that the lower screen shows the change.
 * Files under the raindrops folder on external storage drive the photo count, cache clearing and
 * icon writes.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTest;

/** The user centre and what it leads to (profile, feedback, about, pages, log out). */
public class UserCenterTest extends AppTest {

	/**
	 * Kept so tests can check that the home was finished, or restart it to see a tab switch.
	 */
	private HomeFragmentActivity home;

	private UserCenterActivity centre() {
		cloud.addUser("ann@example.com", "secret1");
		cloud.addDevice("ann@example.com", "5100000001", "Door", true);
		home = login("ann@example.com", "secret1");
		// Waiting for both the cached userInfo and the single camera row keeps the centre from
		// opening before its counts have data.
		waitUntil("the user and the camera", () -> HfApplication.getInstance().getBusinessDate("userInfo") != null
				&& shownRows((ListView) home.findViewById(R.id.listviewext)) == 1);
		home.findViewById(R.id.myIcon).performClick();
		return follow(home, UserCenterActivity.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void toast(Activity a, int string) {
		waitUntil(a.getString(string), () -> a.getString(string).equals(lastToast()));
	}

	/** The user comes back to a screen below (Android calls its onRestart). */
	private static void returnTo(Activity a) {
		// Instrumentation runs onRestart on the activity directly; the tests rely on this to make
		// the lower screen show what the screen above changed.
		new android.app.Instrumentation().callActivityOnRestart(a);
	}

	private static void confirm() {
		// This presses OK on the latest alert, then runs the main looper's pending work so that
		// whatever OK posted is done before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static File storage(String dir) {
		// The app's files are kept under raindrops/ on external storage, and the tests create and
		// delete files there to set up state.
		return new File(Environment.getExternalStorageDirectory(), "raindrops/" + dir);
	}

	@Test
	public void showsTheUserAndTheCounts() throws Exception {
		// One file in the image folder, made before the centre opens, gives a photo count of 1.
		storage("image").mkdirs();
		new File(storage("image"), "snap.jpg").createNewFile();
		UserCenterActivity centre = centre();
		assertEquals("ann@example.com", text(centre, R.id.userName));
		assertEquals("1", text(centre, R.id.deviceNum));
		assertEquals("1", text(centre, R.id.photoNum));
		// userday shows 1 for the newly added user.
		assertEquals("1", text(centre, R.id.userday));
	}

	@Test
	public void theScreensWorkWhenTheUserCouldNotBeLoaded() {
		cloud.addUser("ann@example.com", "secret1");
		// failAll makes every getuserinfo request fail, so the centre and profile open without
		// user data.
		cloud.failAll("service/service/getuserinfo?", 500);
		home = login("ann@example.com", "secret1");
		home.findViewById(R.id.myIcon).performClick();
		UserCenterActivity centre = follow(home, UserCenterActivity.class);
		toast(centre, R.string.load_userinfo_error);
		centre.findViewById(R.id.touserSet).performClick();
		UserModifyActivity profile = follow(centre, UserModifyActivity.class);
		profile.findViewById(R.id.changeNickName).performClick();
		follow(profile, ChangeNicknameActivity.class);
		returnTo(profile);
		returnTo(centre);
		// After coming back through the profile and the centre, the name is empty and nothing has
		// thrown.
		assertEquals("", text(centre, R.id.userName));
	}

	@Test
	public void checkForAnUpdate() {
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.updateRel).performClick();
		// While the cloud reports the same version, the check gives the latest toast. Raising it
		// to 9.9.9, above the 1.0.0 that About shows, brings up the update dialog.
		toast(centre, R.string.user_current_latest);
		cloud.setApkVersion("9.9.9");
		centre.findViewById(R.id.updateRel).performClick();
		waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(centre.getString(R.string.user_update_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm();
		// the stand-in's file is not signed like the app, so it is downloaded and then refused
		toast(centre, R.string.user_down_failure);
		// The refused download leaves no apk file behind.
		assertFalse(storage("apk/SmallRaindrops.apk").exists());
	}

	@Test
	public void clearTheCache() throws Exception {
		UserCenterActivity centre = centre();
		storage("icon").mkdirs();
		File icon = new File(storage("icon"), "old.jpeg");
		icon.createNewFile();
		// clearCrash asks for confirmation, and confirm then deletes the icon folder's files.
		centre.findViewById(R.id.clearCrash).performClick();
		confirm();
		toast(centre, R.string.delete_file_success);
		assertFalse(icon.exists());
	}

	@Test
	public void logOut() {
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.logoutLin).performClick();
		confirm();
		// Logout clears the sessionId preference, finishes both the centre and the home, and opens
		// the login.
		assertEquals("", HfApplication.getInstance().getPreference("sessionId"));
		assertTrue(centre.isFinishing());
		assertTrue(home.isFinishing());
		follow(centre, LoginActivity.class);
	}

	@Test
	public void aboutHelpShopAndPhotos() {
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.aboutLin).performClick();
		AboutActivity about = follow(centre, AboutActivity.class);
		assertEquals(about.getString(R.string.about_appversion) + "1.0.0", text(about, R.id.appVersion));
		// Both arrays are in page order: each about link opens the browser with urlNum i + 1 (1 to
		// 3) and a URL ending in that page's file.
		int[] pages = { R.id.proFirst, R.id.proSec, R.id.proThird };
		String[] files = { "mianzexieyi.html", "yinsishuoming.html", "xukexieyi-android.html" };
		for (int i = 0; i < pages.length; i++) {
			about.findViewById(pages[i]).performClick();
			BrowserActivity page = follow(about, BrowserActivity.class);
			assertEquals(i + 1, page.getIntent().getIntExtra("urlNum", 0));
			assertTrue(page.getIntent().getStringExtra("loadUrl").endsWith(files[i]));
		}
		centre.findViewById(R.id.questionLin).performClick();
		assertTrue(follow(centre, BrowserActivity.class).getIntent().getStringExtra("loadUrl").endsWith("changjianwenti.html"));
		centre.findViewById(R.id.toShopLin).performClick();
		// The shop link's URL is passed through whole.
		assertEquals("https://shop.example/", follow(centre, BrowserActivity.class).getIntent().getStringExtra("loadUrl"));
		centre.findViewById(R.id.toPhotoLin).performClick();
		// Photos finishes the centre; after the home's onRestart, the second tab shows a plain
		// colour background and white text.
		assertTrue(centre.isFinishing());
		returnTo(home);
		assertTrue(home.findViewById(R.id.tab2).getBackground() instanceof android.graphics.drawable.ColorDrawable);
		assertEquals(android.graphics.Color.WHITE, ((TextView) home.findViewById(R.id.text2)).getCurrentTextColor());
	}

	/** The device's media store as far as a camera intent with a file needs it: a scanned file's content Uri. */
	public static class MediaStoreStandIn extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// onCreate returns true so the provider counts as loaded; the other operations do
			// nothing and return null or 0.
			return true;
		}

		@Override
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public Uri insert(Uri u, android.content.ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void changeTheAvatarByCameraOrGallery() {
		// The provider is registered under the media store authority before any screen asks for a
		// Uri.
		org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.touserSet).performClick();
		UserModifyActivity profile = follow(centre, UserModifyActivity.class);
		// The same flow runs once for the camera and once for the gallery. Only the gallery
		// returns a picked Uri; the camera's result is an empty intent.
		for (int source : new int[] { R.id.cameraSelect, R.id.gallerySelect }) {
			profile.findViewById(R.id.showIconPop).performClick();
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(source).performClick();
			IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
			Intent picked = new Intent();
			if (source == R.id.cameraSelect) {
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
			} else {
				assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
				picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
			}
			shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, picked);
			// Either source leads to a crop request, whose result carries a 130x110 bitmap in the
			// data extra.
			IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
			assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
			Bitmap cropped = Bitmap.createBitmap(130, 110, Bitmap.Config.ARGB_8888);
			shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
			toast(profile, R.string.change_ico_success);
			// Clearing dialogs and toasts keeps the first round's success toast from satisfying
			// the second round's wait.
			ShadowAlertDialog.reset();
			org.robolectric.shadows.ShadowToast.reset();
			// The avatar view must show the very bitmap returned by the crop.
			assertEquals(cropped, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.myIcon)).getDrawable()).getBitmap());
		}
		assertNotNull(cloud.avatar("ann@example.com"));
		returnTo(centre);
		// The width of 130 tells the new avatar apart from whatever the centre showed before
		// onRestart.
		waitUntil("the new avatar in the user centre", () -> ((ImageView) centre.findViewById(R.id.myIcon)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) centre.findViewById(R.id.myIcon)).getDrawable()).getBitmap().getWidth() == 130);
	}

	/** Opens the avatar pop-up of the profile and taps camera or gallery; returns what that started. */
	private static IntentForResult choose(UserModifyActivity profile, int source) {
		// The avatar choice is offered in a pop-up, so the source button is found through the
		// latest pop-up's content view.
		profile.findViewById(R.id.showIconPop).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(source).performClick();
		return shadowOf(profile).getNextStartedActivityForResult();
	}

	@Test
	public void aCancelledOrFailedAvatarChange() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.touserSet).performClick();
		UserModifyActivity profile = follow(centre, UserModifyActivity.class);
		IntentForResult camera = choose(profile, R.id.cameraSelect);
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		IntentForResult next = shadowOf(profile).peekNextStartedActivityForResult();
		// A cancelled camera result must not lead on to a crop; the queued request may be null or
		// a request of another kind.
		assertFalse(next != null && "com.android.camera.action.CROP".equals(next.intent.getAction()));

		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(130, 110, Bitmap.Config.ARGB_8888));
		// Replacing the icon folder with a plain file means the cropped avatar cannot be written,
		// so the change fails with change_ico_failure.
		for (File f : storage("icon").listFiles()) {
			f.delete();
		}
		storage("icon").delete();
		storage("icon").createNewFile(); // the icon folder cannot be written
		shadowOf(profile).receiveResult(choose(profile, R.id.gallerySelect).intent, Activity.RESULT_OK, picked);
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, cropped);
		toast(profile, R.string.change_ico_failure);

		// With the folder restored, failing the next setuserinfo request makes the upload the
		// point of failure, and no avatar reaches the cloud.
		storage("icon").delete();
		storage("icon").mkdirs();
		org.robolectric.shadows.ShadowToast.reset();
		cloud.failNext("service/service/setuserinfo?", 500);
		shadowOf(profile).receiveResult(choose(profile, R.id.gallerySelect).intent, Activity.RESULT_OK, picked);
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, cropped);
		toast(profile, R.string.change_ico_failure);
		assertNull(cloud.avatar("ann@example.com"));
	}

	@Test
	public void changeTheNickname() {
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.touserSet).performClick();
		UserModifyActivity profile = follow(centre, UserModifyActivity.class);
		profile.findViewById(R.id.changeNickName).performClick();
		ChangeNicknameActivity nick = follow(profile, ChangeNicknameActivity.class);
		nick.findViewById(R.id.nickNameSubmit).performClick();
		// An empty nickname is refused locally, so the toast is read without waiting.
		assertEquals(nick.getString(R.string.modify_input_error), lastToast());
		((EditText) nick.findViewById(R.id.nickNameEdt)).setText("Annie Ö");
		// A non-ASCII name must survive the round trip: the cloud stores it exactly, and the
		// profile and centre show it after returning.
		nick.findViewById(R.id.nickNameSubmit).performClick();
		toast(nick, R.string.modify_change_succ);
		assertTrue(nick.isFinishing());
		assertEquals("Annie Ö", cloud.nickname("ann@example.com"));
		returnTo(profile);
		assertEquals("Annie Ö", text(profile, R.id.myNickName));
		returnTo(centre);
		assertEquals("Annie Ö", text(centre, R.id.userName));
	}

	@Test
	public void changeThePassword() {
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.touserSet).performClick();
		UserModifyActivity profile = follow(centre, UserModifyActivity.class);
		profile.findViewById(R.id.changePwdRel).performClick();
		ChangePasswordActivity change = follow(profile, ChangePasswordActivity.class);
		((EditText) change.findViewById(R.id.orginPwdEdt)).setText("wrong");
		((EditText) change.findViewById(R.id.newPwdEdt)).setText("secret5");
		((EditText) change.findViewById(R.id.newPwdaginEdt)).setText("secret6");
		change.findViewById(R.id.changePwdSubmit).performClick();
		// The original password is checked first, so a wrong one is reported even though the two
		// new passwords also differ.
		assertEquals(change.getString(R.string.changepwd_input_orgin_is_fail), lastToast());
		((EditText) change.findViewById(R.id.orginPwdEdt)).setText("secret1");
		change.findViewById(R.id.changePwdSubmit).performClick();
		// Once the original is right, the mismatched repeat password is refused.
		assertEquals(change.getString(R.string.changepwd_input_increect), lastToast());
		((EditText) change.findViewById(R.id.newPwdaginEdt)).setText("secret5");
		change.findViewById(R.id.changePwdSubmit).performClick();
		toast(change, R.string.changepwd_input_success);
		// A successful change finishes the home and opens the login, where the new password then
		// works.
		assertTrue(home.isFinishing());
		follow(change, LoginActivity.class);
		assertTrue(cloud.passwordIs("ann@example.com", "secret5"));
		login("ann@example.com", "secret5");
	}

	@Test
	public void sendFeedback() {
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.opinionLin).performClick();
		OpinionActivity opinion = follow(centre, OpinionActivity.class);
		opinion.findViewById(R.id.opinionSubmit).performClick();
		assertEquals(opinion.getString(R.string.opinion_not_tonull), lastToast());
		((EditText) opinion.findViewById(R.id.titleInput)).setText("ann@example.com");
		((EditText) opinion.findViewById(R.id.opinionContent)).setText("Night view & sound");
		// The counter shows the content's length over the 300 limit: "Night view & sound" is 18
		// characters, hence "18/300".
		assertEquals("18/300", text(opinion, R.id.inputNum));
		opinion.findViewById(R.id.opinionSubmit).performClick();
		toast(opinion, R.string.opinion_submit_succ);
		assertTrue(opinion.isFinishing());
		// The feedback text is sent in the str field of the first recorded feedback.
		assertEquals("Night view & sound", cloud.feedback().get(0).get("str"));
	}
}
