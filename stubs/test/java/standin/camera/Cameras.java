/*
 * Stand-in for the cameras behind the camera SDK (libPlatformPlayer) and the Wi-Fi pairing
 * library (libwifiModule): the state the shadows ShadowPlatFormMediaPlayer and ShadowNativeWifiJni
 * work on, and the static API tests use. Per device it keeps the settings JniGetDevParamSetting
 * returns; recordings come from the run's data file (system property standin.data, default
 * stubs/test/data/standin.json). Events reach the app through PlatFormMediaPlayer's own static
 * entry points, posted from the SDK's worker thread. Contacts nothing.
 */
package standin.camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pellarel.PlatForm.PlatFormMediaPlayer;

public final class Cameras {
	/** Segments of one answer to JniGetRecordSearchRsp. */
	static final int PAGE = 10;

	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());
	private static final Map<String, JSONObject> settings = new HashMap<String, JSONObject>();
	private static final Set<String> unbound = new HashSet<String>();
	static final Map<Integer, Window> windows = new HashMap<Integer, Window>();
	static final Map<String, Search> searches = new HashMap<String, Search>();
	private static ScheduledExecutorService sdk;

	static String platform;
	static String sdkUser;
	static int sdkStatus = 1;
	static boolean sdkInit;
	static String sharedUser;
	static final Set<String> rtmpShared = new HashSet<String>();

	static final Wifi wifi = new Wifi();

	static {
		wifi.reset();
	}

	private Cameras() {
	}

	/** Forgets all state: settings back to defaults, no sessions, no refusals, an empty log. */
	public static synchronized void reset() {
		if (sdk != null) {
			sdk.shutdownNow();
		}
		sdk = null;
		for (Window w : windows.values()) {
			w.closeRecording();
		}
		windows.clear();
		searches.clear();
		settings.clear();
		unbound.clear();
		refused.clear();
		calls.clear();
		rtmpShared.clear();
		platform = null;
		sdkUser = null;
		sdkInit = false;
		sdkStatus = 1;
		sharedUser = null;
		wifi.reset();
	}

	/**
	 * From now until reset, the named native call fails: int calls answer -1, String calls null,
	 * listenModeStart never hears the camera; JniVideoPlay answers but then reports the connection
	 * failed (event 900/0); JniAppInit and JniGetSdkStatus leave the SDK at status 6 (network error).
	 */
	public static void refuse(String jniCallName) {
		refused.add(jniCallName);
	}

	/**
	 * The native calls made so far, one string each: the name, then the arguments separated by
	 * spaces (objects such as the player and the surface left out), e.g.
	 * "JniSkipRecordStream 1 1734336000000". GL drawing calls are not logged.
	 */
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	/** The live settings of a device (defaults until the app sets something); edits apply. */
	public static synchronized JSONObject settings(String deviceId) {
		JSONObject s = settings.get(deviceId);
		if (s == null) {
			s = defaults(deviceId);
			settings.put(deviceId, s);
		}
		return s;
	}

	/** Whether JniDeviceUnbind was called for the device since reset. */
	public static synchronized boolean unbound(String deviceId) {
		return unbound.contains(deviceId);
	}

	/** The status JniGetSdkStatus reports once JniAppInit ran (1 = logged in, the default). */
	public static synchronized void sdkStatus(int status) {
		sdkStatus = status;
	}

	/** The platform address JniAppInit was given (kept as a name only). */
	public static synchronized String platform() {
		return platform;
	}

	/** The Wi-Fi details the camera got: {ssid, password, security} sent, or the text heard. */
	public static synchronized String[] wifiReceived() {
		return wifi.received();
	}

	// ---- used by the shadows ----

	static boolean call(String name, Object... args) {
		StringBuilder b = new StringBuilder(name);
		for (Object a : args) {
			b.append(' ').append(a);
		}
		calls.add(b.toString());
		return !refused.contains(name);
	}

	static synchronized ScheduledExecutorService sdk() {
		if (sdk == null) {
			sdk = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "camera-sdk");
				t.setDaemon(true);
				return t;
			});
		}
		return sdk;
	}

	static ScheduledFuture<?> later(long ms, Runnable r) {
		return sdk().schedule(r, ms, TimeUnit.MILLISECONDS);
	}

	static ScheduledFuture<?> every(long ms, Runnable r) {
		return sdk().scheduleAtFixedRate(r, ms, ms, TimeUnit.MILLISECONDS);
	}

	static void event(int event, int result, int win) {
		PlatFormMediaPlayer.NativePostEvent(event, result, win);
	}

	static void eventString(int event, String content, int result) {
		PlatFormMediaPlayer.NativePostEventString(event, content, result);
	}

	static synchronized JSONObject apply(String deviceId, String command) {
		try {
			JSONObject s = settings(deviceId);
			JSONObject c = new JSONObject(command);
			for (Iterator<String> it = c.keys(); it.hasNext();) {
				String k = it.next();
				if (!k.equals("channel")) {
					s.put(k, c.get(k));
				}
			}
			return s;
		} catch (JSONException e) {
			return null;
		}
	}

	static synchronized void unbind(String deviceId) {
		settings.remove(deviceId);
		unbound.add(deviceId);
	}

	private static JSONObject defaults(String deviceId) {
		try {
			return new JSONObject().put("devSdkVer", "2.1.0").put("alarmOn", false)
					.put("serialNum", deviceId).put("devName", "Camera").put("devStatusLamp", true)
					.put("devVolume", 50).put("firmVer", "V1.0.0").put("ip", "192.168.1.64")
					.put("mac", "00:1a:2b:3c:4d:5e").put("offlineRemind", false)
					.put("onlineRemind", false).put("systemUpdateRemind", false)
					.put("userConnRemind", false).put("wifiSSID", "HomeWifi").put("screenRotation", 1);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject data() {
		File f = new File(System.getProperty("standin.data", "stubs/test/data/standin.json"));
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			return new JSONObject();
		}
	}

	/** The recordings of a device in the data file as {start, end} epoch ms, in time order. */
	static List<long[]> recordings(String deviceId) {
		List<long[]> out = new ArrayList<long[]>();
		JSONArray a = data().optJSONArray("recordings");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject r = a.optJSONObject(i);
			if (r != null && deviceId != null && deviceId.equals(r.optString("device_id"))) {
				int day = r.optInt("day");
				out.add(new long[] { at(day, r.optString("from")), at(day, r.optString("to")) });
			}
		}
		Collections.sort(out, (x, y) -> Long.compare(x[0], y[0]));
		return out;
	}

	private static long at(int daysBefore, String time) {
		String[] p = time.split(":");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysBefore);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
		c.set(Calendar.SECOND, p.length > 2 ? Integer.parseInt(p[2]) : 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** A player window: live view or recorded playback, and a local recording. */
	static final class Window {
		final String deviceId;
		final String user;
		ScheduledFuture<?> live;
		Playback playback;
		OutputStream recording;

		Window(String deviceId, String user) {
			this.deviceId = deviceId;
			this.user = user;
		}

		synchronized void record(String path) throws IOException {
			closeRecording();
			File f = new File(path);
			f.getParentFile().mkdirs();
			recording = new FileOutputStream(f);
			// H.264 Annex B start: SPS, PPS, then an IDR slice.
			recording.write(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
					0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0 });
		}

		/** A frame of the stream, while something is recorded. */
		synchronized void frame() {
			if (recording != null) {
				try {
					recording.write(new byte[] { 0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x04 });
				} catch (IOException e) {
					closeRecording();
				}
			}
		}

		synchronized void closeRecording() {
			if (recording != null) {
				try {
					recording.close();
				} catch (IOException e) {
					// nothing more to write
				}
				recording = null;
			}
		}

		void stopAll() {
			if (live != null) {
				live.cancel(false);
				live = null;
			}
			if (playback != null) {
				playback.task.cancel(false);
				playback = null;
			}
			closeRecording();
		}
	}

	/** Playback of recordings: plays chunk by chunk, reporting the stream time as it goes. */
	static final class Playback {
		final List<long[]> segments;
		final long chunk;
		long position;
		/** Stream time still to deliver before the app asks to continue. */
		long remaining;
		boolean started;
		ScheduledFuture<?> task;

		Playback(List<long[]> segments, long from, long chunk) {
			this.segments = segments;
			this.chunk = chunk;
			move(from);
			remaining = chunk;
		}

		/** Moves to the time, or to the start of the next recording; Long.MAX_VALUE past the last. */
		void move(long time) {
			for (long[] s : segments) {
				if (time < s[1]) {
					position = Math.max(time, s[0]);
					return;
				}
			}
			position = Long.MAX_VALUE;
		}
	}

	/** A record search in progress: what the request found and how much was answered. */
	static final class Search {
		final List<long[]> found;
		int answered;

		Search(List<long[]> found) {
			this.found = found;
		}
	}

	/** The camera being paired over Wi-Fi. */
	static final class Wifi {
		String serial;
		String ssid;
		String password;
		String security;
		boolean detailsSent;
		boolean sending;
		boolean soundMode;
		final ToneListener ear = new ToneListener();
		String soundText;
		boolean stopped;

		void reset() {
			serial = ssid = password = security = soundText = null;
			detailsSent = sending = soundMode = stopped = false;
			ear.clear();
		}

		boolean heard() {
			return detailsSent ? sending : soundMode && heardText() != null;
		}

		String heardText() {
			if (soundText == null) {
				soundText = ear.text();
			}
			return soundText;
		}

		String[] received() {
			if (detailsSent) {
				return new String[] { ssid, password, security };
			}
			String t = heardText();
			return t == null ? null : new String[] { t };
		}
	}
}
