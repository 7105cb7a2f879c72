/*
 * Drives the live-stream screens: the live tab's web page and type strip, the search-result card,
 * and the player with its chat, following, full screen, recording and deleting. Each test adds
 * users, cameras and streams through cloud and signs in. It then hands a stream to a screen
 * through the application's business data before starting that screen: "selectDevice" for the card
 * and "aliveDevice" for the player. onTop is set before a player starts, because the player tests
 * differ in which screen Android reports in front. Results are read back from views, toasts,
 * cloud's stored state and the list returned by Cameras.calls().
 */
package com.pellarel.rain.shuidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AliveDeviceInfo;
import com.pellarel.rain.service.MessageService;
import com.pellarel.rain.ui.BrowserActivity;
import com.pellarel.rain.ui.HomeFragmentActivity;
import com.pellarel.smallraindrops.again.R;
import com.xc.hdscreen.view.HorizontalListView;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.Cameras;
import support.AppTest;

/** The live tab, a stream found by number, watching, following, chat, deleting one's own stream. */
public class LiveStreamTest extends AppTest {

	/**
	 * Serials of the cameras the streams run on; each test first registers them as bob's or ann's
	 * device, then adds a live stream for them.
	 */
	static final String CAM = "5100000001", CAM2 = "5100000002";

	/** The stream as the live tab's search hands it over (alivedevice's fields). */
	static AliveDeviceInfo stream(String num, String deviceId, String owner, String title, String intro) {
		// The number must parse as an int, or this throws NumberFormatException; num comes from
		// cloud.addLive. The player plays getDeviceUrl, so the player tests expect a JniVideoPlay
		// call carrying the ".../live/<deviceId>.jpg" address built here. With status "1", no
		// followers and isUserAttention "0", the card test expects the live status text and
		// "Followers: 0".
		AliveDeviceInfo d = new AliveDeviceInfo();
		d.setAlive_num(Integer.parseInt(num));
		d.setAliveStatus("1");
		d.setDevice_alive_title(title);
		d.setDevice_alive_intro(intro);
		d.setDeviceId(deviceId);
		d.setDeviceImg("http://service.example/device/" + deviceId + ".jpg");
		d.setAttentionNum(0);
		d.setUserName(owner);
		d.setIsUserAttention("0");
		d.setDeviceUrl("http://service.example/live/" + deviceId + ".jpg");
		return d;
	}

	/** Android answers getRunningTasks with the app's task: the player in front. */
	static void onTop(Class<? extends Activity> screen) {
		// Replaces the whole running-task list with one task whose top activity is screen, so the
		// latest call wins; player_startedWhileAway starts the player with the home screen on top,
		// then switches before closing.
		Context app = HfApplication.getInstance();
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(app, screen);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	static String text(Activity a, int id) {
		// The id must name a TextView in a's layout; otherwise findViewById returns null and this
		// throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void pause() {
		// Holds for about 600 ms of wall time so a recording runs for a while before it is
		// stopped; the condition only becomes true once the clock passes end.
		long end = System.currentTimeMillis() + 600;
		waitUntil("a moment", () -> System.currentTimeMillis() > end);
	}

	private HomeFragmentActivity liveTab() {
		// Signs in as ann, who owns no camera in these tests, so streams added for bob belong to
		// someone else. The fourth tab is the live tab; its type strip exists only once the tab's
		// view is built.
		cloud.addUser("ann", "secret1");
		HomeFragmentActivity home = login("ann", "secret1");
		home.findViewById(R.id.tab4).performClick();
		waitUntil("the live tab", () -> home.findViewById(R.id.horizon_listview) != null);
		return home;
	}

	@Test
	public void liveTab_pageLinksAndTypes() {
		HomeFragmentActivity home = liveTab();
		WebView web = (WebView) home.findViewById(R.id.webview);
		// A tapped link is simulated by calling the client's shouldOverrideUrlLoading directly; it
		// must open BrowserActivity with the URL in "loadUrl" and 9 in "urlNum".
		assertEquals("http://live.example/public/zhibo/index.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://live.example/public/zhibo/show.html");
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://live.example/public/zhibo/show.html", next.getStringExtra("loadUrl"));
		assertEquals(9, next.getIntExtra("urlNum", 0));

		HorizontalListView types = (HorizontalListView) home.findViewById(R.id.horizon_listview);
		// The types arrive from getlivetype after the tab shows, so the wait needs the adapter and
		// all three laid-out children before positions 0 and 2 are read; the request must carry
		// "en" as lan.
		waitUntil("the live types", () -> types.getAdapter() != null && types.getChildCount() == 3);
		assertEquals("Latest", ((TextView) types.getChildAt(0).findViewById(R.id.itemText)).getText().toString());
		assertEquals("Scenery", ((TextView) types.getChildAt(2).findViewById(R.id.itemText)).getText().toString());
		assertEquals("en", cloud.lastRequest("service/service/getlivetype").get("lan"));

		// Neither a type nor the search icon opens anything yet: both answer with the developing
		// toast.
		types.performItemClick(types.getChildAt(2), 2, 2);
		assertEquals(home.getString(R.string.developing), lastToast());
		home.findViewById(R.id.searchIco).performClick();
		assertEquals(home.getString(R.string.developing), lastToast());
	}

	@Test
	public void liveTab_typesFail() {
		// The next getlivetype answers HTTP 500, so the strip never fills and the tab must show
		// alive_setting_gettype_error instead.
		cloud.failNext("service/service/getlivetype", 500);
		HomeFragmentActivity home = liveTab();
		waitUntil("the error", () -> home.getString(R.string.alive_setting_gettype_error).equals(lastToast()));
	}

	@Test
	public void searchResult_cardSearchAndOpen() {
		cloud.addUser("bob", "secret2");
		cloud.addDevice("bob", CAM, "Garden", true);
		cloud.addDevice("bob", CAM2, "Gate", true);
		String num = cloud.addLive(CAM, "Birds", "The feeder", "3");
		String num2 = cloud.addLive(CAM2, "Street", "The gate", "3");
		liveTab();
		// a stream whose image address is empty: the card shows its placeholder
		AliveDeviceInfo found = stream(num, CAM, "bob", "Birds", "The feeder");
		// With an empty image address the card falls back to drawable pic, checked through the
		// resource id the drawable was made from.
		found.setDeviceUrl("");
		// SearchResultActivity takes its first card from "selectDevice", so the stream is saved
		// before the screen starts.
		HfApplication.getInstance().saveBusinessDate("selectDevice", found);
		SearchResultActivity sra = start(SearchResultActivity.class);
		assertEquals("Birds", text(sra, R.id.resultName));
		assertEquals("Watching: " + num, text(sra, R.id.resultNum));
		assertEquals("Followers: 0", text(sra, R.id.resultAtt));
		assertEquals("直播中", text(sra, R.id.resultStatus));
		assertEquals(R.drawable.pic, shadowOf(((ImageView) sra.findViewById(R.id.deviceImg)).getDrawable()).getCreatedFromResId());

		EditText input = (EditText) sra.findViewById(R.id.selectAliveNum);
		// Search rules traced: empty text gives alivenum_input_error at once; "999" matches no
		// stream and returns alivenum_num_error; num2 replaces the card with Street and its watch
		// number.
		input.setText("");
		sra.findViewById(R.id.searchAction).performClick();
		assertEquals(sra.getString(R.string.alivenum_input_error), lastToast());
		input.setText("999");
		sra.findViewById(R.id.searchAction).performClick();
		waitUntil("not found", () -> sra.getString(R.string.alivenum_num_error).equals(lastToast()));
		input.setText(num2);
		sra.findViewById(R.id.searchAction).performClick();
		waitUntil("the other card", () -> "Street".equals(text(sra, R.id.resultName)));
		assertEquals("Watching: " + num2, text(sra, R.id.resultNum));

		// Tapping the picture stores the card's current stream as "aliveDevice", opens the player
		// and finishes the search screen, so the player gets Street, not the Birds stream the card
		// started with.
		sra.findViewById(R.id.deviceImg).performClick();
		assertEquals(AliveVideoPlayerActivity.class.getName(),
				shadowOf(sra).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Street", ((AliveDeviceInfo) HfApplication.getInstance().getBusinessDate("aliveDevice")).getDevice_alive_title());
		assertTrue(sra.isFinishing());
	}

	private AliveVideoPlayerActivity watch(AliveDeviceInfo d) {
		// The player reads "aliveDevice" when it starts and is reported in front. It is ready once
		// alarmFra holds exactly one child, the video view, and the loading row aliveProLin is
		// hidden.
		HfApplication.getInstance().saveBusinessDate("aliveDevice", d);
		onTop(AliveVideoPlayerActivity.class);
		AliveVideoPlayerActivity p = start(AliveVideoPlayerActivity.class);
		ViewGroup fra = (ViewGroup) p.findViewById(R.id.alarmFra);
		waitUntil("the stream to play", () -> fra.getChildCount() == 1);
		assertEquals(View.GONE, p.findViewById(R.id.aliveProLin).getVisibility());
		return p;
	}

	@Test
	public void player_playsFollowsChatsFullScreenRecords() {
		cloud.addUser("bob", "secret2");
		cloud.addDevice("bob", CAM, "Garden", true);
		String num = cloud.addLive(CAM, "Birds", "The feeder", "3");
		// One message is stored before the player opens, so the chat history shows exactly one
		// row.
		cloud.addChat(num, "bob", "Welcome");
		liveTab();
		AliveVideoPlayerActivity p = watch(stream(num, CAM, "bob", "Birds", "The feeder"));
		// The player plays the stream's device URL; rightBtn stays hidden because bob, not the
		// watcher ann, owns the stream.
		assertTrue(Cameras.calls().contains("JniVideoPlay 1 http://service.example/live/" + CAM + ".jpg"));
		assertEquals("Birds", text(p, R.id.aliveTitle));
		assertEquals("The feeder", text(p, R.id.alivemessage));
		assertEquals(num + " watching", text(p, R.id.aliveNum));
		assertEquals("0 followers", text(p, R.id.aliveAttentionNum));
		assertEquals(View.GONE, p.findViewById(R.id.rightBtn).getVisibility());

		// chat: the history, then a sent message comes back through the polling service
		ListView chat = (ListView) p.findViewById(R.id.listview);
		waitUntil("the chat history", () -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1);
		// the player starts the polling service; Android would create it and hand it the start
		Intent poll;
		// getNextStartedService hands out the started intents one at a time, so the loop skips any
		// other service the player started until it reaches MessageService.
		do {
			poll = shadowOf(p).getNextStartedService();
		} while (!poll.getComponent().getClassName().equals(MessageService.class.getName()));
		// Robolectric does not run started services itself, so the service is built from the
		// player's intent and given onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(MessageService.class, poll).create().startCommand(0, 1);
		assertEquals("Welcome", ((TextView) chat.getAdapter().getView(0, null, chat).findViewById(R.id.tv_chatcontent)).getText().toString());
		EditText say = (EditText) p.findViewById(R.id.et_sendmessage);
		say.setText("Nice birds");
		p.findViewById(R.id.btn_send).performClick();
		// A sent message comes back through the polling service as the second row, and the input
		// is cleared after sending.
		waitUntil("the message in the chat", () -> chat.getAdapter().getCount() == 2);
		assertEquals("Nice birds", ((TextView) chat.getAdapter().getView(1, null, chat).findViewById(R.id.tv_chatcontent)).getText().toString());
		assertEquals("", say.getText().toString());

		// follow and unfollow
		p.findViewById(R.id.rowRight).performClick();
		waitUntil("followed", () -> p.getString(R.string.alive_attention_succ).equals(lastToast()));
		assertTrue(cloud.follows("ann", num));
		p.findViewById(R.id.rowRight).performClick();
		waitUntil("unfollowed", () -> p.getString(R.string.alive_cancle_att_succ).equals(lastToast()));
		assertFalse(cloud.follows("ann", num));

		// full screen and back
		View video = ((ViewGroup) p.findViewById(R.id.alarmFra)).getChildAt(0);
		p.findViewById(R.id.aliveScreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		assertEquals(View.VISIBLE, p.findViewById(R.id.fullparent).getVisibility());
		assertEquals(video, ((ViewGroup) p.findViewById(R.id.aliveFull)).getChildAt(0));
		p.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
		assertEquals(View.GONE, p.findViewById(R.id.fullparent).getVisibility());
		assertEquals(video, ((ViewGroup) p.findViewById(R.id.alarmFra)).getChildAt(0));

		// record: an mp4 under raindrops/video, the time shown while recording
		p.findViewById(R.id.aliveRecord).performClick();
		assertEquals(p.getString(R.string.preview_record_start), lastToast());
		waitUntil("the record time", () -> text(p, R.id.recordTime).length() > 0);
		assertTrue(p.findViewById(R.id.aliveRecordTimeLin).isShown());
		pause();
		p.findViewById(R.id.aliveRecord).performClick();
		assertEquals(p.getString(R.string.preview_record_stop), lastToast());
		File videos = new File(Environment.getExternalStorageDirectory(), "raindrops/video");
		waitUntil("the mp4", () -> videos.list() != null && videos.list().length == 1 && videos.list()[0].endsWith(".mp4"));
		// the landscape record time does not stay up after the recording
		p.findViewById(R.id.aliveScreen).performClick();
		assertFalse(p.findViewById(R.id.fullrecordTimeLin).isShown());
		p.onBackPressed();

		// Closing ends playback with JniCloseVideoPlay for ann and finishes the player.
		p.findViewById(R.id.aliveClose).performClick();
		waitUntil("the player to close", () -> p.isFinishing());
		assertTrue(Cameras.calls().contains("JniCloseVideoPlay 1 0 ann"));
	}

	@Test
	public void player_ownStreamDeleted() {
		// Here ann owns both the camera and the stream, unlike the other player tests, so
		// following is refused with video_play_attention_own and the delete button rightBtn shows.
		cloud.addUser("ann", "secret1");
		cloud.addDevice("ann", CAM, "Garden", true);
		String num = cloud.addLive(CAM, "Birds", "The feeder", "3");
		login("ann", "secret1");
		AliveVideoPlayerActivity p = watch(stream(num, CAM, "ann", "Birds", "The feeder"));
		// Waiting for "runningService" to be TRUE first means the final check proves the flag went
		// from TRUE to FALSE.
		waitUntil("the chat polling", () -> Boolean.TRUE.equals(HfApplication.getInstance().getBusinessDate("runningService")));
		p.findViewById(R.id.rowRight).performClick();
		assertEquals(p.getString(R.string.video_play_attention_own), lastToast());

		assertEquals(View.VISIBLE, p.findViewById(R.id.rightBtn).getVisibility());
		p.findViewById(R.id.rightBtn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(p.getString(R.string.alive_player_delete_message), shadowOf(confirm).getMessage().toString());
		// Confirming deletes the stream (liveTitle is then null), sets "aliveRefresh" to TRUE,
		// closes playback, stops MessageService and finishes the player.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("deleted", () -> p.getString(R.string.alive_player_delete_success).equals(lastToast()));
		assertTrue(p.isFinishing());
		assertNull(cloud.liveTitle(CAM));
		assertEquals(Boolean.TRUE, HfApplication.getInstance().getBusinessDate("aliveRefresh"));
		assertTrue(Cameras.calls().contains("JniCloseVideoPlay 1 0 ann"));
		// the chat polling ends with the screen
		assertEquals(Boolean.FALSE, HfApplication.getInstance().getBusinessDate("runningService"));
		assertEquals(MessageService.class.getName(), shadowOf(p).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void player_leftWhileRecording_recordingKept() {
		cloud.addUser("bob", "secret2");
		cloud.addDevice("bob", CAM, "Garden", true);
		String num = cloud.addLive(CAM, "Birds", "The feeder", "3");
		liveTab();
		AliveVideoPlayerActivity p = watch(stream(num, CAM, "bob", "Birds", "The feeder"));
		// Closing while recording must call JniVideoPlayerStopRecord and still leave exactly one
		// mp4, so leaving keeps the recording.
		p.findViewById(R.id.aliveRecord).performClick();
		waitUntil("the record time", () -> text(p, R.id.recordTime).length() > 0);
		pause();
		p.findViewById(R.id.aliveClose).performClick();
		waitUntil("the player to close", () -> p.isFinishing());
		assertTrue(Cameras.calls().contains("JniVideoPlayerStopRecord 1"));
		File videos = new File(Environment.getExternalStorageDirectory(), "raindrops/video");
		waitUntil("the mp4", () -> videos.list() != null && videos.list().length == 1 && videos.list()[0].endsWith(".mp4"));
	}

	@Test
	public void player_startedWhileAway_closedOnExit() {
		cloud.addUser("bob", "secret2");
		cloud.addDevice("bob", CAM, "Garden", true);
		String num = cloud.addLive(CAM, "Birds", "The feeder", "3");
		liveTab();
		// another screen is in front while the stream starts; the user comes back and leaves
		HfApplication.getInstance().saveBusinessDate("aliveDevice", stream(num, CAM, "bob", "Birds", "The feeder"));
		onTop(HomeFragmentActivity.class);
		AliveVideoPlayerActivity p = start(AliveVideoPlayerActivity.class);
		waitUntil("the stream to start", () -> Cameras.calls().contains("JniVideoPlay 1 http://service.example/live/" + CAM + ".jpg"));
		pause();
		onTop(AliveVideoPlayerActivity.class);
		p.findViewById(R.id.aliveClose).performClick();
		waitUntil("the player to close", () -> p.isFinishing());
		assertTrue(Cameras.calls().contains("JniCloseVideoPlay 1 0 ann"));
	}

	@Test
	public void player_chatHistoryFails_chatStillRuns() {
		cloud.addUser("bob", "secret2");
		cloud.addDevice("bob", CAM, "Garden", true);
		String num = cloud.addLive(CAM, "Birds", "The feeder", "3");
		liveTab();
		// The history request fails with HTTP 500, yet the chat adapter is still set and
		// "runningService" turns TRUE.
		cloud.failNext("service/service/getpushmessagehistorytest", 500);
		AliveVideoPlayerActivity p = watch(stream(num, CAM, "bob", "Birds", "The feeder"));
		ListView chat = (ListView) p.findViewById(R.id.listview);
		waitUntil("the chat", () -> chat.getAdapter() != null);
		assertEquals(Boolean.TRUE, HfApplication.getInstance().getBusinessDate("runningService"));
		// leaving ends the chat polling, so it does not run on into the next tests
		p.findViewById(R.id.aliveClose).performClick();
		waitUntil("the player to close", () -> p.isFinishing());
	}
}
