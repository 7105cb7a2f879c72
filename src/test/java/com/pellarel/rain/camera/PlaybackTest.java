package com.pellarel.rain.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.mycarmera.RecodVideoPlayerActivity;
import com.pellarel.smallraindrops.again.R;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.Cameras;

/** Playing back the recordings stored on a camera. */
public class PlaybackTest extends CameraTest {

	private RecodVideoPlayerActivity rvp;

	/** Opens the recordings of one of ann's cameras from its row on her camera tab. */
	private RecodVideoPlayerActivity openPlayback(String id) {
		cameraTab(id, "Hall");
		// The row's playback button opens this screen directly, without going through live view.
		row("Hall").findViewById(R.id.devicePlayBack).performClick();
		rvp = follow(home, RecodVideoPlayerActivity.class);
		return rvp;
	}

	/** Today (daysBefore 0) or an earlier day at the time, in epoch ms. */
	static long at(int daysBefore, int h, int m) {
		Calendar c = Calendar.getInstance();
		// The day is moved back before the time is set, so at(1, 19, 0) is yesterday at
		// 19:00:00.000 local time and at(0, 8, 0) is today's 08:00.
		c.add(Calendar.DAY_OF_MONTH, -daysBefore);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private void waitPlays(long from) {
		// The call string carries the start time in ms and a trailing 10. Playback also counts as
		// started only once the screen shows the pause icon and the title and no loading bar.
		waitUntil("playback from " + from, () -> Cameras.calls().contains("JniPlayRecordStream 1 " + from + " 10")
				&& shown(R.id.recodStreamStop) != null && res(button(R.id.recodStreamStop)) == R.drawable.btn_break_ico
				&& shown(R.id.topTitle) != null && shown(R.id.loadingBar) == null);
	}

	private ImageView button(int id) {
		return (ImageView) shown(id);
	}

	@Test
	public void todaysRecordings_playFromTheFirst_timeFollows_seek() {
		openPlayback("5100000001");
		waitPlays(at(0, 8, 0));
		assertEquals("Hall", ((android.widget.TextView) shown(R.id.topTitle)).getText().toString());
		assertEquals(1, ((ViewGroup) rvp.findViewById(R.id.videoFrament)).getChildCount());
		// Playback time runs on for 1.5 s before the drag.
		pause(1500);

		// drag the timeline a quarter of its width to the left: 30 minutes later
		android.view.View panel = shown(R.id.scalePanel);
		// Falls back to the display width when the panel has not been laid out.
		int w = panel.getWidth() > 0 ? panel.getWidth() : rvp.getResources().getDisplayMetrics().widthPixels;
		// E.g. w = 480: the drag runs from x 360 to 240, 120 pixels to the left.
		float x0 = w * 0.75f, x1 = w * 0.5f;
		touch(panel, MotionEvent.ACTION_DOWN, x0, 10);
		touch(panel, MotionEvent.ACTION_MOVE, x1, 10);
		touch(panel, MotionEvent.ACTION_UP, x1, 10);
		String skip = null;
		// The last skip call wins; if none was logged, skip stays null and parseLong throws
		// NumberFormatException.
		for (String c : Cameras.calls()) {
			if (c.startsWith("JniSkipRecordStream 1 ")) {
				skip = c.substring("JniSkipRecordStream 1 ".length());
			}
		}
		long target = Long.parseLong(skip);
		// The timeline spans 120 minutes over its width, so undoing the drag gives the cursor at
		// its start: with w = 480, -120 px × 15000 ms/px = -1,800,000 ms, 30 minutes before the
		// target.
		long cursor = target + (long) ((x1 - x0) * (120 * 60 * 1000L / (float) w));
		// the cursor had moved on with the camera's playback time when the drag began
		assertTrue(cursor > at(0, 8, 0) && cursor < at(0, 8, 1));
		// The target lies 30 minutes after a cursor just past 08:00.
		assertTrue(target > at(0, 8, 30) && target < at(0, 8, 31));
	}

	@Test
	public void noRecordingToday_thenAnotherDayViaTheDatePicker() {
		openPlayback("5100000003");
		// For this camera id the first search finds nothing for today.
		waitUntil("norecord", () -> rvp.getString(R.string.norecord).equals(lastToast()));
		// With nothing to play, the button keeps the play icon.
		assertEquals(R.drawable.btn_play_ico, res(button(R.id.recodStreamStop)));
		button(R.id.recodStreamData).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar y = Calendar.getInstance();
		y.add(Calendar.DAY_OF_MONTH, -1);
		// Picking yesterday and confirming starts a new search and playback from that day's 19:00.
		picker.updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitPlays(at(1, 19, 0));
	}

	@Test
	public void failedSearch() {
		// The record search fails, so no playback starts.
		Cameras.refuse("JniGetRecordSearchReq");
		openPlayback("5100000001");
		waitUntil("recorderror", () -> rvp.getString(R.string.recorderror).equals(lastToast()));
		assertEquals(R.drawable.btn_play_ico, res(button(R.id.recodStreamStop)));
	}

	@Test
	public void stopAndStartAgain_close_back() {
		openPlayback("5100000001");
		waitPlays(at(0, 8, 0));
		ViewGroup frame = (ViewGroup) rvp.findViewById(R.id.videoFrament);
		pause(600);
		button(R.id.recodStreamStop).performClick();
		// The stop is logged asynchronously, hence the wait.
		waitUntil("the stop", () -> count("JniStopRecordStream 1 0 ann") == 1);
		// The icon and the frame change a moment after the stop, so the checks wait 700 ms.
		pause(700);
		assertEquals(R.drawable.btn_play_ico, res(button(R.id.recodStreamStop)));
		// Stopping removes the render view from the frame.
		assertEquals(0, frame.getChildCount());

		button(R.id.recodStreamStop).performClick();
		// The second start plays from the same 08:00; count also matches the call with its
		// trailing argument, so 2 counts both starts.
		waitUntil("playing again", () -> count("JniPlayRecordStream 1 " + at(0, 8, 0)) == 2
				&& res(button(R.id.recodStreamStop)) == R.drawable.btn_break_ico);

		button(R.id.recodStreamClose).performClick();
		// Close stops the stream synchronously; this is the test's second stop.
		assertEquals(2, count("JniStopRecordStream 1 0 ann"));
		pause(700);
		assertEquals(R.drawable.btn_play_ico, res(button(R.id.recodStreamStop)));
		assertEquals(0, frame.getChildCount());

		button(R.id.topBack).performClick();
		assertTrue(rvp.isFinishing());
	}

	/** A recorder with four channels (the screen opened with its type): CH2 tapped while CH1 connects again. */
	@Test
	public void otherChannelWhileConnecting_stopsTheConnectingOne() {
		cameraTab("5100000001", "Hall");
		// The screen is opened with extras instead of a row tap so that the channels value can be
		// passed.
		rvp = start(RecodVideoPlayerActivity.class, new Intent(home, RecodVideoPlayerActivity.class)
				.putExtra("deviceId", "5100000001").putExtra("deviceName", "Hall").putExtra("channels", 2050).putExtra("deviceOwner", "ann"));
		waitPlays(at(0, 8, 0));
		pause(600);
		button(R.id.recodStreamStop).performClick();
		waitUntil("the stop", () -> count("JniStopRecordStream 1 0 ann") == 1);
		pause(700);
		// This tap starts the connection again, and the channel tap follows without a pause so the
		// first channel is still connecting.
		button(R.id.recodStreamStop).performClick();
		button(R.id.channelShowIcon).performClick();
		ListView channels = (ListView) shown(R.id.channelList);
		// Row 1 of the channel list is the second channel.
		channels.getAdapter().getView(1, null, channels).findViewById(R.id.channelId).performClick();
		// Picking another channel stops the connecting one, which is the test's second stop.
		assertEquals(2, count("JniStopRecordStream 1 0 ann"));
	}

	@Test
	public void snapshotAndRecordToPhone() {
		openPlayback("5100000001");
		waitPlays(at(0, 8, 0));
		button(R.id.recodStreamCut).performClick();
		// The snapshot button keeps its pressed icon after the tap.
		assertEquals(R.drawable.btn_camera_ico_ico_pre, res(button(R.id.recodStreamCut)));
		assertEquals(Boolean.TRUE, HfApplication.getInstance().getBusinessDate("cutPage"));
		// record right after the snapshot: a tap on another button is no double tap
		button(R.id.recodStreamRecod).performClick();
		assertEquals(rvp.getString(R.string.preview_record_start), lastToast());
		// Recording switches its button to the recording icon.
		assertEquals(R.drawable.btn_recording_ico_pre, res(button(R.id.recodStreamRecod)));
		pause(1500);
		button(R.id.recodStreamRecod).performClick();
		assertEquals(rvp.getString(R.string.preview_record_stop), lastToast());
		File video = new File(Environment.getExternalStorageDirectory(), "raindrops/video");
		// Stopping converts the recording to exactly one mp4 in the video folder.
		waitUntil("the mp4", () -> video.listFiles() != null && video.listFiles().length == 1);
		assertTrue(video.listFiles()[0].getName().endsWith(".mp4"));
	}
}
