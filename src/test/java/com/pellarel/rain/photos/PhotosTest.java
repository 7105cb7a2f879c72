/*
 * Drives the photos tab against files written under raindrops/image, video and h264 on
 * Robolectric's external storage. It covers listing newest first, rescans on pull and on resume,
 * opening snapshots and recordings, and deleting chosen files. photosTab empties the three folders
 * first, so files from earlier tests never add rows, then logs in and opens the tab. It reuses
 * AlarmsTest's list helpers, in which data row k is adapter position k + 1.
 */
package com.pellarel.rain.photos;

import static com.pellarel.rain.housekeeping.AlarmsTest.drag;
import static com.pellarel.rain.housekeeping.AlarmsTest.pauseAndResume;
import static com.pellarel.rain.housekeeping.AlarmsTest.row;
import static com.pellarel.rain.housekeeping.AlarmsTest.rows;
import static com.pellarel.rain.housekeeping.AlarmsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.housekeeping.ImageGalleryActivity;
import com.pellarel.rain.player.LocalVideoPlayer;
import com.pellarel.rain.ui.HomeFragmentActivity;
import com.pellarel.rain.view.DynamicListView;
import com.pellarel.smallraindrops.again.R;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;

/** The photos tab with the snapshots and recordings on the phone. */
public class PhotosTest extends AppTest {

	/**
	 * Names carry the date and time as yyyy-MM-dd!HH,mm,ss. A recording is one base name, REC,
	 * shared by a .jpeg thumbnail, an .mp4 and an .h264; OLD is a snapshot from the day before
	 * SNAP.
	 */
	static final String SNAP = "img_2026-12-16!09,00,00.jpeg", REC = "thum_2026-12-16!08,30,00", OLD = "img_2026-12-15!10,00,00.jpeg";

	/**
	 * Creates the folder if needed and writes a one-byte file under the given name.
	 */
	private static File file(String folder, String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "raindrops/" + folder);
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[] {1});
		return f;
	}

	/** Logged in with a snapshot, a recording (thumbnail, mp4, h264) and an older snapshot; on the photos tab. */
	private HomeFragmentActivity photosTab(boolean withFiles) throws Exception {
		for (String folder : new String[] {"image", "video", "h264"}) {
			// listFiles returns null when the folder is missing or is not a directory, hence the
			// null check.
			File[] left = new File(Environment.getExternalStorageDirectory(), "raindrops/" + folder).listFiles();
			for (int i = 0; left != null && i < left.length; i++) {
				left[i].delete();
			}
		}
		if (withFiles) {
			// Three rows are expected from these five files, since a recording's three files make
			// one row.
			file("image", OLD);
			file("image", REC + ".jpeg");
			file("video", REC + ".mp4");
			file("h264", REC + ".h264");
			file("image", SNAP);
		}
		cloud.addUser("ann@example.com", "secret1");
		HomeFragmentActivity home = login("ann@example.com", "secret1");
		home.findViewById(R.id.tab2).performClick();
		// Ready when the list has an adapter (rows >= 0) or the empty view shows.
		waitUntil("the photos", () -> home.findViewById(R.id.photoList) != null
				&& (rows(list(home)) >= 0 || home.findViewById(R.id.defaultPhoto).getVisibility() == View.VISIBLE));
		return home;
	}

	private static DynamicListView list(HomeFragmentActivity home) {
		return (DynamicListView) home.findViewById(R.id.photoList);
	}

	@Test
	public void theTabListsNewestFirstAndRescans() throws Exception {
		HomeFragmentActivity home = photosTab(true);
		DynamicListView list = list(home);
		assertEquals(3, rows(list));
		// Newest first: SNAP at 09:00:00, then REC at 08:30:00 the same day, then OLD.
		View snap = row(list, 0), rec = row(list, 1);
		assertEquals("2026-12-16", text(snap, R.id.data));
		assertEquals("09:00:00", text(snap, R.id.time));
		// videoTop marks recordings only.
		assertEquals(View.GONE, snap.findViewById(R.id.videoTop).getVisibility());
		assertEquals("08:30:00", text(rec, R.id.time));
		assertEquals(View.VISIBLE, rec.findViewById(R.id.videoTop).getVisibility());
		assertEquals("2026-12-15", text(row(list, 2), R.id.data));

		file("image", "img_2026-12-16!11,00,00.jpeg");
		// A downward drag at the top rescans the folder and picks up the new snapshot, giving 4
		// rows.
		drag(list, 50, 10, 50, 400);
		waitUntil("the rescan", () -> rows(list) == 4);
		file("image", "img_2026-12-17!07,00,00.jpeg");
		HfApplication.getInstance().saveBusinessDate("photoFresh", true); // as the player does after a shot
		// With photoFresh set, the resume reloads, and the newest file's day moves to the top.
		pauseAndResume(home);
		waitUntil("the reload", () -> rows(list) == 5 && "2026-12-17".equals(text(row(list, 0), R.id.data)));
	}

	@Test
	public void noFilesShowTheEmptyView() throws Exception {
		HomeFragmentActivity home = photosTab(false);
		assertEquals(View.VISIBLE, home.findViewById(R.id.defaultPhoto).getVisibility());
		assertEquals(View.GONE, list(home).getVisibility());
	}

	/** A photo folder that cannot be listed (here a file stands in its place) shows the empty view. */
	@Test
	public void anUnlistableFolderShowsTheEmptyView() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "raindrops/image");
		folder.getParentFile().mkdirs();
		// A plain file at the folder's path makes listFiles return null.
		Files.write(folder.toPath(), new byte[] {1});
		HomeFragmentActivity home = photosTab(false);
		assertEquals(View.VISIBLE, home.findViewById(R.id.defaultPhoto).getVisibility());
	}

	@Test
	public void aSnapshotOpensInTheGalleryAndARecordingInThePlayer() throws Exception {
		HomeFragmentActivity home = photosTab(true);
		// A snapshot opens the gallery; sharing sends the file as a stream whose path ends in
		// SNAP.
		row(list(home), 0).findViewById(R.id.imageFram).performClick();
		ImageGalleryActivity gallery = follow(home, ImageGalleryActivity.class);
		assertEquals("2026-12-16", text(gallery.getWindow().getDecorView(), R.id.dataTime));
		gallery.findViewById(R.id.toshare).performClick();
		Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(SNAP));

		// A recording starts LocalVideoPlayer with the full path of the mp4, not of the thumbnail.
		row(list(home), 1).findViewById(R.id.imageFram).performClick();
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(LocalVideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "raindrops/video/" + REC + ".mp4").getPath(),
				play.getStringExtra("videoPath"));
	}

	@Test
	public void chosenFilesAreDeleted() throws Exception {
		HomeFragmentActivity home = photosTab(true);
		DynamicListView list = list(home);
		// photoEdit enters edit mode, and its label becomes the cancel string.
		home.findViewById(R.id.photoEdit).performClick();
		assertEquals(home.getString(R.string.cancle), text(home.getWindow().getDecorView(), R.id.photoEdit));
		View rec = row(list, 1);
		assertEquals(View.VISIBLE, rec.findViewById(R.id.selectCheck).getVisibility());
		rec.findViewById(R.id.selectCheck).performClick();
		View delete = home.findViewById(R.id.deleteAction);
		assertEquals(View.VISIBLE, delete.getVisibility());
		String selected = home.getString(R.string.photos_edit_select), toDelete = home.getString(R.string.photos_edit_select_delete);
		// The delete bar reads the select text, the count, then the delete text: 1 after one
		// check, 3 after select-all.
		assertEquals(selected + 1 + toDelete, text(home.getWindow().getDecorView(), R.id.deleteAction));
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.alarmSelectAll).performClick();
		assertEquals(selected + 3 + toDelete, text(home.getWindow().getDecorView(), R.id.deleteAction));
		assertEquals(home.getString(R.string.alarm_not_all), text(pop, R.id.alarmSelectAll));
		// A second select-all tap clears every choice and hides the bar.
		pop.findViewById(R.id.alarmSelectAll).performClick();
		assertEquals(View.GONE, delete.getVisibility());

		row(list, 1).findViewById(R.id.selectCheck).performClick();
		// Deleting the recording must remove its thumbnail, mp4 and h264 together.
		pop.findViewById(R.id.alarmDelete).performClick();
		waitUntil("the list after the delete", () -> rows(list) == 2);
		for (String left : new String[] {"image/" + REC + ".jpeg", "video/" + REC + ".mp4", "h264/" + REC + ".h264"}) {
			assertFalse(left, new File(Environment.getExternalStorageDirectory(), "raindrops/" + left).exists());
		}
		// Adapter item 1 is data row 0, which is now SNAP.
		assertEquals(SNAP, ((com.pellarel.rain.bean.PhoneFileInfo) list.getAdapter().getItem(1)).getFileName());

		home.findViewById(R.id.photoEdit).performClick();
		// Back in edit mode ends edit mode rather than finishing the activity.
		home.onBackPressed();
		assertEquals(home.getString(R.string.photos_fg_edit), text(home.getWindow().getDecorView(), R.id.photoEdit));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.selectCheck).getVisibility());
		assertFalse(home.isFinishing());
	}

	/** Select-all tapped on the popup while the deletion runs does not change what it deletes. */
	@Test
	public void selectAllDuringTheDeletionDeletesOnlyTheChosen() throws Exception {
		HomeFragmentActivity home = photosTab(true);
		DynamicListView list = list(home);
		home.findViewById(R.id.photoEdit).performClick();
		row(list, 1).findViewById(R.id.selectCheck).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The deletion prints each name it deletes; its output waits for the select-all tap, so the
		// tap comes while the deletion runs.
		PrintStream out = System.out;
		// Counted down in finally, so the held println resumes even if a tap throws; await also
		// gives up after 5 s.
		CountDownLatch tapped = new CountDownLatch(1);
		Thread tester = Thread.currentThread();
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String x) {
				try {
					// Only other threads wait, so the test thread's own prints pass through and it
					// cannot block itself.
					if (Thread.currentThread() != tester) {
						tapped.await(5, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				super.println(x);
			}
		});
		try {
			popup.getContentView().findViewById(R.id.alarmDelete).performClick();
			// Lands while the deletion thread is held in println.
			popup.getContentView().findViewById(R.id.alarmSelectAll).performClick();
		} finally {
			tapped.countDown();
			System.setOut(out);
		}
		// The popup closing marks the end of the deletion.
		waitUntil("the list after the delete", () -> !popup.isShowing());
		// Only the recording went: 2 rows remain, and both snapshots still exist.
		assertEquals(2, rows(list));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "raindrops/image/" + SNAP).exists());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "raindrops/image/" + OLD).exists());
	}
}
