/*
 * Covers sharing a camera from both sides: the owner's share overview, QR code and list of shared
 * users, and the receiver's scan of a share code. Helpers build each starting point. annSharesHall
 * seeds two users and the camera, then opens the overview from the camera list row.
 * bobAcceptsACamera opens the family-camera screen as the receiver, and scan feeds that screen a
 * scanner result. row and bobsRow render list rows through the adapter and wait until the wanted
 * one appears, because the lists load asynchronously. The assertions check both the screens' text
 * and the shares recorded in the cloud.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pellarel.smallraindrops.again.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTest;

/** Sharing a camera. */
public class SharingTest extends AppTest {

	/**
	 * Both users have the same password, so either can log in with PWD.
	 */
	private static final String ANN = "ann@example.com", BOB = "bob@example.com", PWD = "secret1";
	private static final String CAM = "5100000001";

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Reading through the decor view lets activities reuse the View overload.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The camera list's row of that camera, once the list shows it. */
	private View row(HomeFragmentActivity home, String name) {
		ListView list = (ListView) home.findViewById(R.id.listviewext);
		// The one-slot array lets the lambda pass the found row out, since captured locals must be
		// effectively final.
		View[] found = new View[1];
		waitUntil("the row of " + name, () -> {
			ListAdapter a = list.getAdapter();
			// a != null covers the time before the list gets its adapter. Each poll renders every
			// row fresh through getView with a null convert view and skips rows that have no dName
			// view. If two rows share the name, the last one wins.
			for (int i = 0; a != null && i < a.getCount(); i++) {
				View v = a.getView(i, null, list);
				if (v.findViewById(R.id.dName) != null && name.equals(text(v, R.id.dName))) {
					found[0] = v;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Ann's camera "Hall", shared with Bob when shared is true; Ann logged in on its share overview. */
	private ShareToOtherActivity annSharesHall(boolean shared) {
		cloud.addUser(ANN, PWD);
		cloud.addUser(BOB, PWD);
		cloud.addDevice(ANN, CAM, "Hall", true);
		// The cloud holds a share to Bob only when shared is true, and that decides the overview's
		// count text.
		if (shared) {
			cloud.shareDevice(CAM, BOB);
		}
		HomeFragmentActivity home = login(ANN, PWD);
		// shareLinFir is the row's share button; the overview is expected to be the next screen
		// the home started.
		row(home, "Hall").findViewById(R.id.shareLinFir).performClick();
		return follow(home, ShareToOtherActivity.class);
	}

	@Test
	public void theShareOverviewTellsHowManyPeopleACameraIsSharedWith() {
		ShareToOtherActivity share = annSharesHall(true);
		// The count text is the number between two strings, for one share: share_left + "1" +
		// mine_share_right.
		assertEquals(share.getString(R.string.share_left) + 1 + share.getString(R.string.mine_share_right),
				text(share, R.id.shareInfo));
		// narrow is visible while there are shares; Garden, shared with nobody, hides it and shows
		// noshare instead.
		assertEquals(View.VISIBLE, share.findViewById(R.id.narrow).getVisibility());

		cloud.addDevice(ANN, "5100000002", "Garden", true);
		// A second login rebuilds the home, so its list includes the newly added Garden.
		HomeFragmentActivity home = login(ANN, PWD);
		row(home, "Garden").findViewById(R.id.shareLinFir).performClick();
		share = follow(home, ShareToOtherActivity.class);
		assertEquals(share.getString(R.string.device_share_noshare), text(share, R.id.shareInfo));
		assertEquals(View.GONE, share.findViewById(R.id.narrow).getVisibility());
	}

	@Test
	public void theDemoCameraHasNoShareOverview() {
		cloud.addUser(ANN, PWD);
		// The demo device is listed, but its share button gives a toast instead of starting the
		// overview.
		cloud.addDemoDevice(ANN, "5100000009", "Demo");
		HomeFragmentActivity home = login(ANN, PWD);
		row(home, "Demo").findViewById(R.id.shareLinFir).performClick();
		assertEquals(home.getString(R.string.alive_mydevice_yanshi), lastToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void myQrCodeCarriesTheCameraThePlatformAndTheOwner() throws Exception {
		ShareToOtherActivity share = annSharesHall(false);
		share.findViewById(R.id.toMyQR).performClick();
		MyQRActivity qr = follow(share, MyQRActivity.class);
		ImageView image = (ImageView) qr.findViewById(R.id.myqr);
		waitUntil("the QR code", () -> image.getDrawable() != null);
		// The code holds the camera id, the platform address and the owner, joined by semicolons.
		assertEquals(CAM + ";203.0.113.10;" + ANN, decode(image));

		// Clearing the image first makes the next wait prove that the reload button drew it again.
		image.setImageDrawable(null);
		qr.findViewById(R.id.reloadQR).performClick();
		waitUntil("the QR code drawn again", () -> image.getDrawable() != null);
		assertEquals(CAM + ";203.0.113.10;" + ANN, decode(image));
	}

	private static String decode(ImageView image) throws Exception {
		// The bitmap's ARGB pixels are copied with a row stride equal to its width, turned into a
		// luminance source and binarised for ZXing's QR reader, which throws and fails the test if
		// no code is found.
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** Bob, logged in, on the screen that accepts a family member's camera. */
	private ConnFamilyDeviceActivity bobAcceptsACamera() {
		cloud.addUser(ANN, PWD);
		cloud.addUser(BOB, PWD);
		cloud.addDevice(ANN, CAM, "Hall", true);
		HomeFragmentActivity home = login(BOB, PWD);
		// addImage and then confamily lead to the screen for adding a family member's camera.
		home.findViewById(R.id.addImage).performClick();
		AddDeviceActivity add = follow(home, AddDeviceActivity.class);
		add.findViewById(R.id.confamily).performClick();
		return follow(add, ConnFamilyDeviceActivity.class);
	}

	/** Taps "scan" and hands the screen what the scanner read; returns the pop-up then shown, if any. */
	private PopupWindow scan(ConnFamilyDeviceActivity family, String code) {
		family.findViewById(R.id.tocapture).performClick();
		// The screen must start CaptureActivity for a result; the test checks this, then returns
		// the code in the scan_result extra.
		Intent toCapture = shadowOf(family).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), toCapture.getComponent().getClassName());
		shadowOf(family).receiveResult(toCapture, Activity.RESULT_OK, new Intent().putExtra("scan_result", code));
		// This returns null when no pop-up is showing, which is what a code of the wrong form is
		// expected to give.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return pop != null && pop.isShowing() ? pop : null;
	}

	@Test
	public void aScannedShareCodeAddsTheCameraToTheReceiversList() {
		ConnFamilyDeviceActivity family = bobAcceptsACamera();
		PopupWindow pop = scan(family, CAM + ";203.0.113.10;" + ANN);
		View card = pop.getContentView();
		assertEquals(family.getString(R.string.accept_share_title), text(card, R.id.acceptTitle));
		// The card names the sender between two strings.
		assertEquals(family.getString(R.string.accept_share_accept_one) + ANN
				+ family.getString(R.string.accept_share_accept_two), text(card, R.id.fromUser));
		card.findViewById(R.id.acceptAction).performClick();
		waitUntil("the accept toast", () -> family.getString(R.string.accept_share_success).equals(lastToast()));
		// Accepting finishes the screen, and the cloud records Bob as the only recipient, together
		// with the address taken from the code.
		assertTrue(family.isFinishing());
		assertEquals(Collections.singletonList(BOB), cloud.sharedTo(CAM));
		assertEquals("203.0.113.10", cloud.shareDeviceIp(CAM, BOB));

		// In Bob's own list, Hall is marked as shared and has no share button.
		View hall = row(login(BOB, PWD), "Hall");
		assertEquals(View.VISIBLE, hall.findViewById(R.id.shareText).getVisibility());
		assertEquals(View.GONE, hall.findViewById(R.id.shareLinFir).getVisibility());
	}

	@Test
	public void unknownAlreadyBoundAndForeignCodesAreRefused() {
		ConnFamilyDeviceActivity family = bobAcceptsACamera();
		// An unknown id still shows the card; the refusal only comes from the cloud after
		// accepting.
		scan(family, "5199999999;203.0.113.10;" + ANN).getContentView().findViewById(R.id.acceptAction).performClick();
		waitUntil("not exist", () -> family.getString(R.string.accept_share_notexist).equals(lastToast()));

		cloud.shareDevice(CAM, BOB);
		// Once Bob already holds the share, accepting again gives the hasbind toast.
		scan(family, CAM + ";203.0.113.10;" + ANN).getContentView().findViewById(R.id.acceptAction).performClick();
		waitUntil("already bound", () -> family.getString(R.string.accept_share_hasbind).equals(lastToast()));

		// A code in the "SN:" form is not a share code, so no pop-up appears and an error alert is
		// shown instead; the shares stay unchanged.
		assertNull(scan(family, "SN:" + CAM));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(family.getString(R.string.add_error_nrq), text(dialog.getWindow().getDecorView(), android.R.id.message));
		assertEquals(Arrays.asList(BOB), cloud.sharedTo(CAM));
	}

	/** Ann's list of the people Hall is shared with (Bob), once loaded; returns Bob's row. */
	private View bobsRow(MyAskFamilyActivity ask) {
		ListView list = (ListView) ask.findViewById(R.id.shareUserList);
		// Exactly one row, Bob's, is expected; the count check keeps the wait going while the list
		// is still empty.
		waitUntil("the shared users", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Each call renders a fresh view of the current first item, so after a reload it shows the
		// new data.
		return list.getAdapter().getView(0, null, list);
	}

	private MyAskFamilyActivity annOpensTheSharedUsers() {
		ShareToOtherActivity share = annSharesHall(true);
		share.findViewById(R.id.showMoreUser).performClick();
		return follow(share, MyAskFamilyActivity.class);
	}

	/** Taps the pencil of the row, types the remark (null: leaves it) and presses OK. */
	private void editRemark(View row, String remark) {
		row.findViewById(R.id.modifyBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Passing null presses OK without typing, so the dialog's own text is submitted; this
		// tests the unchanged path.
		if (remark != null) {
			((EditText) dialog.findViewById(R.id.inputName)).setText(remark);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theSharedUsersAreListedAndTheirRemarksEdited() {
		MyAskFamilyActivity ask = annOpensTheSharedUsers();
		View row = bobsRow(ask);
		assertEquals(BOB, text(row, R.id.shareUserName));
		// An empty remark shows the noremark placeholder.
		assertEquals(ask.getString(R.string.myfamaily_noremark), text(row, R.id.myRemark));
		assertTrue(((ImageView) row.findViewById(R.id.userIcon)).getDrawable() != null);
		editRemark(row, null);
		// OK with nothing typed gives the notchange toast, and the cloud's remark stays empty.
		waitUntil("no remark not changed", () -> ask.getString(R.string.myask_remark_notchange).equals(lastToast()));
		assertEquals("", cloud.shareRemark(CAM, BOB));

		// A typed remark is saved in the cloud, and the reloaded list shows it in Bob's row.
		editRemark(row, "Grandpa");
		waitUntil("the remark saved", () -> ask.getString(R.string.myask_remark_succ).equals(lastToast()));
		assertEquals("Grandpa", cloud.shareRemark(CAM, BOB));
		waitUntil("the list reloaded", () -> "Grandpa".equals(text(bobsRow(ask), R.id.myRemark)));

		// Opening the reloaded row and confirming without typing again gives notchange.
		editRemark(bobsRow(ask), null);
		waitUntil("not changed", () -> ask.getString(R.string.myask_remark_notchange).equals(lastToast()));
	}

	@Test
	public void theListStaysWhileItsReloadFails() {
		MyAskFamilyActivity ask = annOpensTheSharedUsers();
		View bob = bobsRow(ask);
		// Only the next deviceshareusers request fails: the remark save goes through, and the
		// reload after it is what fails.
		cloud.failNext("service/service/deviceshareusers?", 500);
		editRemark(bob, "Grandpa");
		waitUntil("the reload failed", () -> ask.getString(R.string.step_set_bind_timeout).equals(lastToast()));
		// getChildAt reads the row actually on screen rather than a fresh render, showing that the
		// old list is still displayed.
		View shown = ((ListView) ask.findViewById(R.id.shareUserList)).getChildAt(0);
		assertEquals(BOB, text(shown, R.id.shareUserName));
		shown.findViewById(R.id.modifyBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The row still on screen opens its dialog with an empty remark, so the failed reload did
		// not put Grandpa into the shown list.
		assertEquals("", ((EditText) dialog.findViewById(R.id.inputName)).getText().toString());
	}

	@Test
	public void cancellingAShareTakesTheCameraFromThatUser() {
		MyAskFamilyActivity ask = annOpensTheSharedUsers();
		bobsRow(ask).findViewById(R.id.unbind).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Unbinding asks for confirmation before it acts.
		assertEquals(ask.getString(R.string.myask_cancle_message), text(confirm.getWindow().getDecorView(), android.R.id.message));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the share cancelled", () -> ask.getString(R.string.mycamer_unbind_succ).equals(lastToast()));
		// After the cancel, the screen closes and the camera has no recipients left.
		assertTrue(ask.isFinishing());
		assertEquals(Collections.emptyList(), cloud.sharedTo(CAM));
	}
}
