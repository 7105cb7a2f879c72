package com.pellarel.rain.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.mycarmera.RecodVideoPlayerActivity;
import com.pellarel.rain.player.LocalVideoPlayer;
import com.pellarel.rain.ui.VideoPlayerActivity;
import com.pellarel.smallraindrops.again.R;

import java.io.File;
import java.util.List;

import org.junit.Test;

import standin.camera.Cameras;

/** Live view, recording to the phone, snapshot, local player. */
public class LiveViewTest extends CameraTest {

	/**
	 * Set by openLive or by a test that opens the screen itself; JUnit makes a new instance per
	 * test, so it never carries over.
	 */
	private VideoPlayerActivity live;

	/** Opens the live view of one of ann's cameras from her camera tab. */
	private VideoPlayerActivity openLive(String id) {
		cameraTab(id, "Hall");
		// Set before the tap so that getRunningTasks reports the live screen in front while it
		// starts.
		onTop(VideoPlayerActivity.class);
		tap("Hall");
		live = follow(home, VideoPlayerActivity.class);
		return live;
	}

	/** Waits until the screen has seen the stream play for the n-th time (it then reads the connection type). */
	private void waitPlaying(int n) {
		// The check is == rather than >=, so a test must wait for each play in turn; a count that
		// has already gone past n never satisfies it.
		waitUntil("the stream to play", () -> count("JniGetStreamConnType") == n);
	}

	@Test
	public void playsWithClockTypeAndSpeed_switchesStream_listens_talks() {
		openLive("5100000001");
		ViewGroup videoFra = (ViewGroup) live.findViewById(R.id.videoFra);
		waitPlaying(1);
		// The connection-type label is filled in when the stream plays, which is why it can be
		// read right after waitPlaying.
		assertEquals("连接类型:P2P", ((TextView) live.findViewById(R.id.connType)).getText().toString());
		// While the stream plays, one render view sits in the video frame.
		assertEquals(1, videoFra.getChildCount());
		assertEquals(View.GONE, live.findViewById(R.id.proLin).getVisibility());
		// The clock must show a full date and time; text returns null until the view is shown.
		waitUntil("the clock", () -> text(R.id.timenow) != null && text(R.id.timenow).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		waitUntil("the speed", () -> "256kb/s".equals(text(R.id.data)));

		// HD/SD: the stream is closed and opened again as HD (stream type 0)
		live.findViewById(R.id.proChangeStream).performClick();
		assertEquals(live.getString(R.string.hd), ((TextView) live.findViewById(R.id.proText)).getText().toString());
		// The click logs the close of the old stream synchronously, while the HD player is created
		// later and must be waited for.
		assertTrue(Cameras.calls().contains("JniCloseVideoPlay 1 0 ann"));
		waitUntil("the HD stream", () -> Cameras.calls().contains("JniCreateVideoPlayer 5100000001 0 1 0 ann"));
		// The second read of the connection type marks the HD stream as playing.
		waitPlaying(2);

		// listen on and off
		ImageView voiceImg = (ImageView) live.findViewById(R.id.voiceImg);
		// The voice button toggles: the first click opens audio and shows the voice-on icon, the
		// second closes it and shows the voice-off icon.
		live.findViewById(R.id.voiceOperate).performClick();
		assertEquals(1, count("JniOpenAudio 1 ann"));
		assertEquals(R.drawable.btn_liveview_voice_nor, res(voiceImg));
		live.findViewById(R.id.voiceOperate).performClick();
		assertEquals(1, count("JniCloseAudio 1 ann"));
		assertEquals(R.drawable.btn_liveview_voiceoff_nor, res(voiceImg));

		// hold to talk
		View speak = live.findViewById(R.id.pressSpeak);
		// Talk lasts only while the button is held: the down event opens the talk channel and
		// nothing closes it until the up event.
		touch(speak, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(1, count("JniOpenVoiceTalk 1 ann"));
		assertEquals(0, count("JniCloseVoiceTalk"));
		touch(speak, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(1, count("JniCloseVoiceTalk 1 ann"));
	}

	@Test
	public void fullScreen_ptzDrag_talk_streamSwitch_andBack() {
		openLive("5200000002");
		waitPlaying(1);
		// preright switches to landscape full screen, whose controls are found through shown,
		// which also searches popup windows.
		live.findViewById(R.id.preright).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
		assertEquals(View.GONE, live.findViewById(R.id.controllLin).getVisibility());
		assertEquals("Hall", text(R.id.fulldeviceName));

		// PTZ mode has to be switched on before drags on the video turn into camera moves.
		shown(R.id.startPTZ).performClick();
		assertEquals(live.getString(R.string.video_play_ptz), lastToast());
		View video = ((ViewGroup) live.findViewById(R.id.videoFra)).getChildAt(0);
		// Two drags follow: one to the right (x from 100 to 220, y almost fixed) in two moves, and
		// one upward (y from 200 to 120). Between them they must send each of the four command
		// codes checked below exactly once.
		touch(video, MotionEvent.ACTION_DOWN, 100, 100);
		touch(video, MotionEvent.ACTION_MOVE, 180, 110);
		touch(video, MotionEvent.ACTION_MOVE, 220, 110);
		touch(video, MotionEvent.ACTION_UP, 220, 110);
		touch(video, MotionEvent.ACTION_DOWN, 100, 200);
		touch(video, MotionEvent.ACTION_MOVE, 100, 120);
		touch(video, MotionEvent.ACTION_UP, 100, 120);
		// Prefix shared by the four checks; count matches it followed by the code and the account.
		String id = "JniPTZCmdControl 5200000002 0 ";
		assertEquals(1, count(id + "7 ann"));
		assertEquals(1, count(id + "8 ann"));
		assertEquals(1, count(id + "1 ann"));
		assertEquals(1, count(id + "2 ann"));

		View talk = shown(R.id.fullpressSpeak);
		touch(talk, MotionEvent.ACTION_DOWN, 5, 5);
		touch(talk, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(1, count("JniOpenVoiceTalk 1 ann"));
		assertEquals(1, count("JniCloseVoiceTalk 1 ann"));

		shown(R.id.voiceLin).performClick();
		assertEquals(1, count("JniOpenAudio 1 ann"));
		assertEquals(R.drawable.ico_liveview_voice_on_nor, res((ImageView) shown(R.id.fullVoiceImage)));

		// Switching the stream in full screen closes and reopens it like the portrait button, so a
		// second play is waited for.
		shown(R.id.streamChange).performClick();
		assertEquals(live.getString(R.string.hd), text(R.id.fullstreamText));
		waitUntil("the HD stream", () -> Cameras.calls().contains("JniCreateVideoPlayer 5200000002 0 1 0 ann"));
		waitPlaying(2);

		shown(R.id.tonomal).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
		assertEquals(View.VISIBLE, live.findViewById(R.id.controllLin).getVisibility());
		// Leaving full screen removes its popup, so its back button is no longer shown in any
		// window.
		assertEquals(null, shown(R.id.fullBack));

		// the back key leaves full screen only
		live.findViewById(R.id.preright).performClick();
		live.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
		assertFalse(live.isFinishing());
	}

	@Test
	public void failedStreamReconnectsOnce_thenRefreshRetries() {
		// The refusal is set before opening, so play attempts fail from the start.
		Cameras.refuse("JniVideoPlay");
		openLive("5100000001");
		waitUntil("the failure", () -> live.getString(R.string.connect_video_failure).equals(lastToast()));
		assertEquals(View.VISIBLE, live.findViewById(R.id.refreshLin).getVisibility());
		// Two players were created: the first attempt and one reconnect, after which the screen
		// stops and offers refresh.
		assertEquals(2, count("JniCreateVideoPlayer"));

		// Reset lifts the refusal so that the play started by the refresh tap can succeed.
		Cameras.reset();
		live.findViewById(R.id.refreshImg).performClick();
		// The refresh bar hides as soon as the tap starts a new attempt.
		assertEquals(View.GONE, live.findViewById(R.id.refreshLin).getVisibility());
		waitPlaying(1);
	}

	@Test
	public void leave_closesTheStream() {
		openLive("5100000001");
		waitPlaying(1);
		shown(R.id.videoBack).performClick();
		waitUntil("the screen to close", () -> live.isFinishing());
		assertTrue(Cameras.calls().contains("JniCloseVideoPlay 1 0 ann"));
		assertEquals(Boolean.TRUE, HfApplication.getInstance().getBusinessDate("cutbg"));
	}

	@Test
	public void sharedCamera_leavingTheAppAndReturning_logsTheSharedUserInAgain() {
		// Hall belongs to the second account and is shared, so the stream runs through that
		// account's shared-user session.
		cloud.addUser("ann", "secret1");
		cloud.addUser("bob", "secret2");
		cloud.addDevice("bob", "5100000003", "Hall", true);
		cloud.shareDevice("5100000003", "ann");
		cameraTab();
		onTop(VideoPlayerActivity.class);
		tap("Hall");
		live = follow(home, VideoPlayerActivity.class);
		waitPlaying(1);
		Instrumentation inst = new Instrumentation();
		// Pausing the screen, as when the app goes to the background, logs the sharing account
		// out.
		inst.callActivityOnPause(live);
		waitUntil("the shared user logged out", () -> count("JniLoginOutSharedUser bob") == 1);
		// On restart the screen must start the stream again.
		inst.callActivityOnRestart(live);
		waitPlaying(2);
		List<String> calls = Cameras.calls();
		// Only calls from the logout on are looked at, so a login from the first opening is
		// ignored.
		List<String> back = calls.subList(calls.indexOf("JniLoginOutSharedUser bob"), calls.size());
		int login = back.indexOf("JniLonginSharedUser 203.0.113.10 bob");
		// login > 0 puts the new login after the logout at index 0 of the sublist, and it must
		// come before the player is created for the shared camera. A missing player call gives -1
		// and fails the check.
		assertTrue(login > 0 && login < back.indexOf("JniCreateVideoPlayer 5100000003 0 1 1 bob"));
	}

	@Test
	public void snapshot_handsTheFrameToTheRenderer() {
		openLive("5100000001");
		waitPlaying(1);
		// The snapshot is checked only through the flags it leaves in the application's business
		// data.
		live.findViewById(R.id.cutPage).performClick();
		assertEquals(Boolean.TRUE, HfApplication.getInstance().getBusinessDate("cutPage"));
		assertEquals(1, HfApplication.getInstance().getBusinessDate("cutWin"));
	}

	@Test
	public void recordToPhone_thenPlayTheRecording() {
		openLive("5100000001");
		waitPlaying(1);
		// Recordings go under this folder on external storage: raw files in h264 and finished ones
		// in video.
		File root = new File(Environment.getExternalStorageDirectory(), "raindrops");
		live.findViewById(R.id.startRecord).performClick();
		assertEquals(live.getString(R.string.preview_record_start), lastToast());
		// The record button shows its pressed background while recording.
		assertEquals(R.drawable.btn_liveview_recode_down, bg(live.findViewById(R.id.startRecord)));
		// While recording, the running time is shown in the clock's place, and the clock itself is
		// hidden (checked on the next line).
		waitUntil("the running time", () -> text(R.id.recordTime) != null && text(R.id.recordTime).matches("00:0[1-9]:\\d"));
		assertEquals(null, shown(R.id.timenow));
		pause(600);
		live.findViewById(R.id.startRecord).performClick();
		assertEquals(live.getString(R.string.preview_record_stop), lastToast());
		File[] mp4 = new File[1];
		// The mp4 appears only after the stop, once conversion has run, and exactly one file must
		// be present.
		waitUntil("the mp4", () -> {
			File[] f = new File(root, "video").listFiles();
			mp4[0] = f != null && f.length == 1 ? f[0] : null;
			return mp4[0] != null;
		});
		// The name holds the recording's date and time, with ! between them and commas in the
		// time.
		assertTrue(mp4[0].getName().matches("thum_\\d{4}-\\d\\d-\\d\\d!\\d\\d,\\d\\d,\\d\\d\\.mp4"));
		assertTrue(mp4[0].length() > 0);
		assertEquals(Boolean.TRUE, HfApplication.getInstance().getBusinessDate("photoFresh"));

		// the local player
		Intent i = new Intent(live, LocalVideoPlayer.class).putExtra("videoPath", mp4[0].getPath());
		// The player is started directly with the recording's path.
		LocalVideoPlayer player = start(LocalVideoPlayer.class, i);
		assertEquals(player.getString(R.string.local_preview), ((TextView) player.findViewById(R.id.fileTitle)).getText().toString());
		VideoView vv = (VideoView) player.findViewById(R.id.surface_view);
		// The player hands the path to its VideoView as a URI unchanged.
		assertEquals(Uri.parse(mp4[0].getPath()).toString(), shadowOf(vv).getVideoURIString());
		player.findViewById(R.id.remoteBack).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void recordInFullScreen_leavingFinishesTheRecording() {
		openLive("5100000001");
		waitPlaying(1);
		// In full screen, recording uses its own button and background.
		live.findViewById(R.id.preright).performClick();
		shown(R.id.fullRecord).performClick();
		assertEquals(live.getString(R.string.preview_record_start), lastToast());
		assertEquals(R.drawable.btn_liveview_full_recode_down, bg(shown(R.id.fullRecord)));
		pause(600);
		// The full-screen back button stops the running recording before closing, so the stop
		// toast comes at once and the mp4 follows.
		shown(R.id.fullBack).performClick();
		assertEquals(live.getString(R.string.preview_record_stop), lastToast());
		File video = new File(Environment.getExternalStorageDirectory(), "raindrops/video");
		// The finished file and the closing screen are waited for together.
		waitUntil("the mp4 and the screen closed", () -> live.isFinishing() && video.listFiles() != null && video.listFiles().length == 1);
		assertTrue(Cameras.calls().contains("JniCloseVideoPlay 1 0 ann"));
	}

	@Test
	public void failedConversion_removesItsFiles() {
		// Only the conversion fails; the stream and the raw recording work.
		Cameras.refuse("JniToMp4File");
		openLive("5100000001");
		waitPlaying(1);
		File h264 = new File(Environment.getExternalStorageDirectory(), "raindrops/h264");
		live.findViewById(R.id.startRecord).performClick();
		// The raw file exists as soon as recording starts.
		assertEquals(1, h264.listFiles().length);
		pause(600);
		live.findViewById(R.id.startRecord).performClick();
		// A failed conversion deletes the raw file and leaves no mp4 behind.
		waitUntil("the raw file removed", () -> h264.listFiles().length == 0);
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "raindrops/video").listFiles().length);
	}

	@Test
	public void playback_opensTheCameraRecordings() {
		openLive("5100000001");
		waitPlaying(1);
		// Opening the camera's recordings closes this live view and its stream.
		live.findViewById(R.id.playBackLin).performClick();
		RecodVideoPlayerActivity rvp = follow(live, RecodVideoPlayerActivity.class);
		assertTrue(live.isFinishing());
		assertTrue(Cameras.calls().contains("JniCloseVideoPlay 1 0 ann"));
		// The playback screen gets the camera's id as the deviceId extra.
		assertEquals("5100000001", rvp.getIntent().getStringExtra("deviceId"));
	}
}
