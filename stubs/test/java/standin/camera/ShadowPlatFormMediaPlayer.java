/*
 * Stand-in for the camera SDK (libPlatformPlayer and its ffmpeg libraries) behind the natives of
 * com.pellarel.PlatForm.PlatFormMediaPlayer: a plain camera (state in Cameras). Argument order as
 * the app calls them: the channel comes before the window, and the settings JSON comes before the
 * user name. Events go out through the app's own
 * NativePostEvent / NativePostEventString from the SDK's worker thread.
 */
package standin.camera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.pellarel.PlatForm.PlatFormMediaPlayer;

@Implements(PlatFormMediaPlayer.class)
public class ShadowPlatFormMediaPlayer {
	/** Time from play to the first decoded frame, and between speed reports. */
	static final long CONNECT_MS = 300, SPEED_MS = 1000, TICK_MS = 500;

	// ---- live view ----

	@Implementation
	protected static int JniCreateVideoPlayer(Object media, Object surface, String devId, int channel,
			int window, int streamType, String user) {
		Cameras.call("JniCreateVideoPlayer", devId, channel, window, streamType, user);
		synchronized (Cameras.class) {
			Cameras.Window old = Cameras.windows.get(window);
			if (old != null) {
				old.stopAll();
			}
			Cameras.windows.put(window, new Cameras.Window(devId, user));
		}
		return 0;
	}

	@Implementation
	protected static int JniVideoPlay(final int window, String url) {
		final boolean ok = Cameras.call("JniVideoPlay", window, url);
		synchronized (Cameras.class) {
			final Cameras.Window w = Cameras.windows.get(window);
			if (w == null) {
				return -1;
			}
			if (w.live != null) {
				return 0;
			}
			w.live = Cameras.later(CONNECT_MS, () -> {
				synchronized (Cameras.class) {
					if (Cameras.windows.get(window) != w || w.live == null) {
						return;
					}
					if (!ok) {
						Cameras.windows.remove(window);
						Cameras.event(900, 0, window);
						return;
					}
					Cameras.event(901, 1, window);
					w.live = Cameras.every(SPEED_MS, () -> {
						w.frame();
						Cameras.event(903, 256, window);
					});
				}
			});
		}
		return 0;
	}

	@Implementation
	protected static int JniCloseVideoPlay(int window, int channel, String user) {
		Cameras.call("JniCloseVideoPlay", window, channel, user);
		synchronized (Cameras.class) {
			Cameras.Window w = Cameras.windows.remove(window);
			if (w != null) {
				w.stopAll();
			}
		}
		return 0;
	}

	@Implementation
	protected static int JniGetStreamConnType(int window, String user) {
		return Cameras.call("JniGetStreamConnType", window, user) ? 1 : -1;
	}

	@Implementation
	protected static int JniGetStreamConnPercent(int window, String user) {
		return Cameras.call("JniGetStreamConnPercent", window, user) ? 100 : -1;
	}

	@Implementation
	protected static int JniOpenAudio(int window, String user) {
		return Cameras.call("JniOpenAudio", window, user) ? 0 : -1;
	}

	@Implementation
	protected static int JniCloseAudio(int window, String user) {
		return Cameras.call("JniCloseAudio", window, user) ? 0 : -1;
	}

	@Implementation
	protected static int JniOpenVoiceTalk(int window, String user) {
		return Cameras.call("JniOpenVoiceTalk", window, user) ? 0 : -1;
	}

	@Implementation
	protected static int JniCloseVoiceTalk(int window, String user) {
		return Cameras.call("JniCloseVoiceTalk", window, user) ? 0 : -1;
	}

	@Implementation
	protected static int JniPTZCmdControl(String devId, int channel, int key, String user) {
		return Cameras.call("JniPTZCmdControl", devId, channel, key, user) ? 0 : -1;
	}

	// ---- local recordings ----

	/** Writes the window's stream to the file (H.264 Annex B) until StopRecord. */
	@Implementation
	protected static int JniVideoPlayerStartRecord(int window, String path) {
		if (!Cameras.call("JniVideoPlayerStartRecord", window, path)) {
			return -1;
		}
		synchronized (Cameras.class) {
			Cameras.Window w = Cameras.windows.get(window);
			if (w == null) {
				return -1;
			}
			try {
				w.record(path);
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	@Implementation
	protected static int JniVideoPlayerStopRecord(int window) {
		Cameras.call("JniVideoPlayerStopRecord", window);
		synchronized (Cameras.class) {
			Cameras.Window w = Cameras.windows.get(window);
			if (w != null) {
				w.closeRecording();
			}
		}
		return 0;
	}

	/** The stream goes into the mp4 file unchanged (there is no muxer here). */
	@Implementation
	protected static int JniToMp4File(String in, String out) {
		if (!Cameras.call("JniToMp4File", in, out) || !new File(in).isFile()) {
			return -1;
		}
		try {
			new File(out).getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(new File(in).toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	// ---- recordings on the camera ----

	@Implementation
	protected static int JniGetRecordSearchReq(String devId, int channel, String start, String end,
			int type, String user) {
		if (!Cameras.call("JniGetRecordSearchReq", devId, channel, start, end, type, user)) {
			return -1;
		}
		long from, to;
		try {
			from = Long.parseLong(start);
			to = Long.parseLong(end);
		} catch (NumberFormatException e) {
			return -1;
		}
		List<long[]> found = Cameras.recordings(devId);
		found.removeIf(r -> r[1] <= from || r[0] >= to);
		synchronized (Cameras.class) {
			Cameras.searches.put(devId, new Cameras.Search(found));
		}
		return 0;
	}

	/**
	 * Up to Cameras.PAGE segments of the last search as a JSON array ("" when it found none);
	 * after the call returned, event 905 tells whether more follow (0) or all came (1).
	 */
	@Implementation
	protected static String JniGetRecordSearchRsp(String devId, int channel, String user, int type) {
		if (!Cameras.call("JniGetRecordSearchRsp", devId, channel, user, type)) {
			return null;
		}
		JSONArray page = new JSONArray();
		final int more;
		synchronized (Cameras.class) {
			Cameras.Search s = Cameras.searches.get(devId);
			if (s == null) {
				return null;
			}
			if (s.found.isEmpty()) {
				return "";
			}
			int n = Math.min(s.found.size(), s.answered + Cameras.PAGE);
			try {
				for (; s.answered < n; s.answered++) {
					long[] r = s.found.get(s.answered);
					page.put(new JSONObject().put("StartTime", r[0]).put("EndTime", r[1])
							.put("TotalTime", (int) ((r[1] - r[0]) / 1000)).put("FrameRate", 15)
							.put("SampleRate", 8000).put("VideoEncodeType", 0).put("AudioEncodeType", 0));
				}
			} catch (JSONException e) {
				return null;
			}
			more = s.answered < s.found.size() ? 0 : 1;
		}
		final Thread caller = Thread.currentThread();
		Thread t = new Thread(() -> {
			try {
				caller.join(2000);
			} catch (InterruptedException e) {
				return;
			}
			Cameras.sdk().execute(() -> Cameras.event(905, more, 1));
		}, "camera-search");
		t.setDaemon(true);
		t.start();
		return page.toString();
	}

	/** Plays the recordings from the time on, chunk seconds at a time (see Continue). */
	@Implementation
	protected static int JniPlayRecordStream(final int window, String startMs, int chunk) {
		if (!Cameras.call("JniPlayRecordStream", window, startMs, chunk)) {
			return -1;
		}
		synchronized (Cameras.class) {
			final Cameras.Window w = Cameras.windows.get(window);
			if (w == null) {
				return -1;
			}
			if (w.playback != null) {
				w.playback.task.cancel(false);
			}
			final Cameras.Playback p = new Cameras.Playback(Cameras.recordings(w.deviceId),
					Long.parseLong(startMs), chunk * 1000L);
			w.playback = p;
			p.task = Cameras.every(TICK_MS, () -> {
				synchronized (Cameras.class) {
					if (w.playback != p) {
						return;
					}
					if (!p.started) {
						p.started = true;
						Cameras.event(901, 1, window);
						return;
					}
					if (p.position == Long.MAX_VALUE) {
						p.task.cancel(false);
						w.playback = null;
						w.closeRecording();
						Cameras.event(900, 0, window);
						return;
					}
					if (p.remaining > 0) {
						p.move(p.position + TICK_MS);
						p.remaining -= TICK_MS;
						w.frame();
					}
					if (p.position != Long.MAX_VALUE) {
						Cameras.eventString(906, Long.toString(p.position), 0);
					}
				}
			});
		}
		return 0;
	}

	@Implementation
	protected static int JniSkipRecordStream(int window, String timeMs) {
		if (!Cameras.call("JniSkipRecordStream", window, timeMs)) {
			return -1;
		}
		synchronized (Cameras.class) {
			Cameras.Window w = Cameras.windows.get(window);
			if (w == null || w.playback == null) {
				return -1;
			}
			w.playback.move(Long.parseLong(timeMs));
			w.playback.remaining = w.playback.chunk;
		}
		return 0;
	}

	@Implementation
	protected static int JniContinueRecordStream(int window) {
		if (!Cameras.call("JniContinueRecordStream", window)) {
			return -1;
		}
		synchronized (Cameras.class) {
			Cameras.Window w = Cameras.windows.get(window);
			if (w == null || w.playback == null) {
				return -1;
			}
			w.playback.remaining = Math.max(w.playback.remaining, 0) + w.playback.chunk;
		}
		return 0;
	}

	/** Ends an open playback with event 900/0 (once); with none open, posts nothing. */
	@Implementation
	protected static int JniStopRecordStream(final int window, int channel, String user) {
		Cameras.call("JniStopRecordStream", window, channel, user);
		synchronized (Cameras.class) {
			Cameras.Window w = Cameras.windows.get(window);
			if (w == null || w.playback == null) {
				return 0;
			}
			w.playback.task.cancel(false);
			w.playback = null;
			w.closeRecording();
		}
		Cameras.sdk().execute(() -> Cameras.event(900, 0, window));
		return 0;
	}

	// ---- settings, firmware, binding ----

	@Implementation
	protected static String JniGetDevParamSetting(String devId, int channel, String command, String user) {
		if (!Cameras.call("JniGetDevParamSetting", devId, channel, command, user)) {
			return null;
		}
		return Cameras.settings(devId).toString();
	}

	/** Applies the keys of the command and answers the whole new state. */
	@Implementation
	protected static String JniSetDevParamSetting(String devId, int channel, String command, String user) {
		if (!Cameras.call("JniSetDevParamSetting", devId, channel, command, user)) {
			return null;
		}
		JSONObject s = Cameras.apply(devId, command);
		return s == null ? null : s.toString();
	}

	/** Takes the firmware the data file offers at that url; any other url cannot be fetched. */
	@Implementation
	protected static int JniSystemUpdate(String devId, int channel, String url, String user) {
		if (!Cameras.call("JniSystemUpdate", devId, channel, url, user)) {
			return -1;
		}
		JSONObject fw = Cameras.data().optJSONObject("firmware");
		if (fw == null || url == null || !url.equals(fw.optString("url"))) {
			return -1;
		}
		synchronized (Cameras.class) {
			try {
				Cameras.settings(devId).put("firmVer", fw.optString("version"));
			} catch (JSONException e) {
				return -1;
			}
		}
		return 0;
	}

	/** The camera forgets its owner and goes back to its default settings. */
	@Implementation
	protected static int JniDeviceUnbind(String devId, int channel, String user) {
		if (!Cameras.call("JniDeviceUnbind", devId, channel, user)) {
			return -1;
		}
		Cameras.unbind(devId);
		return 0;
	}

	@Implementation
	protected static int JniGetDeviceStatus(String devId, String user) {
		return Cameras.call("JniGetDeviceStatus", devId, user) ? 1 : -1;
	}

	@Implementation
	protected static int JniSetDeviceNoAuth(String devId, String user) {
		return Cameras.call("JniSetDeviceNoAuth", devId, user) ? 0 : -1;
	}

	// ---- live broadcast ----

	/** Starts the camera's RTMP broadcast; answers the stream's address. */
	@Implementation
	protected static String JniVideoRtmpStartShared(String devId, int channel, int stream, String user) {
		if (!Cameras.call("JniVideoRtmpStartShared", devId, channel, stream, user)) {
			return null;
		}
		synchronized (Cameras.class) {
			Cameras.rtmpShared.add(devId);
		}
		return "rtmp://live.example/live/" + devId;
	}

	@Implementation
	protected static int JniVideoRtmpStopShared(String devId, int channel, String user) {
		if (!Cameras.call("JniVideoRtmpStopShared", devId, channel, user)) {
			return -1;
		}
		synchronized (Cameras.class) {
			Cameras.rtmpShared.remove(devId);
		}
		return 0;
	}

	// ---- the SDK's platform login ----

	/** Keeps the platform address as a name and logs the user in; contacts nothing. */
	@Implementation
	protected static int JniAppInit(String address, String user) {
		boolean ok = Cameras.call("JniAppInit", address, user);
		synchronized (Cameras.class) {
			Cameras.platform = address;
			Cameras.sdkUser = user;
			Cameras.sdkInit = true;
			if (!ok) {
				Cameras.sdkStatus = 6;
			}
		}
		return ok ? 0 : -1;
	}

	/** 0 until JniAppInit ran, then the status set by Cameras.sdkStatus (1 = logged in). */
	@Implementation
	protected static int JniGetSdkStatus(String user) {
		if (!Cameras.call("JniGetSdkStatus", user)) {
			return 6;
		}
		synchronized (Cameras.class) {
			return Cameras.sdkInit ? Cameras.sdkStatus : 0;
		}
	}

	@Implementation
	protected static int JniLonginSharedUser(String address, String owner) {
		if (!Cameras.call("JniLonginSharedUser", address, owner)) {
			return -1;
		}
		synchronized (Cameras.class) {
			Cameras.sharedUser = owner;
		}
		return 0;
	}

	@Implementation
	protected static int JniLoginOutSharedUser(String owner) {
		Cameras.call("JniLoginOutSharedUser", owner);
		synchronized (Cameras.class) {
			Cameras.sharedUser = null;
		}
		return 0;
	}

	@Implementation
	protected static void JniAppExit() {
		Cameras.call("JniAppExit");
		synchronized (Cameras.class) {
			Cameras.sdkInit = false;
		}
	}
}
