/*
 * Stand-in for the app's cloud service (http://service.example/, Consts.URL): accounts, cameras,
 * sharing, alarms, feedback, versions and public live streams, kept in memory. It is a small
 * com.sun.net.httpserver server on 127.0.0.1; get() points the JVM's http.proxyHost/http.proxyPort
 * at it, so every plain-http request of the app (HttpInterfaceFactory, the avatar upload, image
 * loading) reaches it and nothing leaves this machine. What only cameras would upload (alarms with
 * their images, the firmware on offer, the live-stream types) comes from the data file
 * stubs/test/data/standin.json (system property standin.data overrides the path).
 *
 * Replies are JSON {code, data, note}. Replies to the paths that the app calls through
 * HttpInterfaceFactory.getPost with a password are Base64 of AES/ECB/PKCS5Padding under the bytes
 * of the caller's MD5(password) hex: the pwd sent to phonelogin, else the session user's.
 *
 * Codes: 1011 no such session; phonelogin 1005 wrong user or password, 1004 from the third wrong
 * try on; checkregemail 1003 taken; androidsignupadd 1002 taken, 1001 wrong code; startresetpassword
 * 1014 unknown e-mail; resetpassword (login) 1015 wrong code, 1016 unknown e-mail; resetpassword
 * (service) 1021 wrong old password; binddevice (device_id, optional device_name/device_ssid/
 * device_ip) 1010 bound to another account; unbinddevice/setdevice 1018, updatedevice 1023, sharedevice 1009
 * unknown / 1010 already yours; cancelsharedevice 1029 unknown device / 1030 not shared;
 * setshareremarks 1027; getliveoftype 1040 unknown type; alivedevice/getdevicelive 1044 no such live;
 * adddevicelive 1032 already live / 1033 not the owner.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

public class CloudService {

	public static final String BASE = "http://service.example/";

	/** Paths answered in plain text: getPostUnDecrypt, or getPost with "" as the password. */
	private static final Set<String> PLAIN = new LinkedHashSet<String>(java.util.Arrays.asList(
			"service/login/checkregemail", "service/login/androidsignupadd", "service/login/apkversion",
			"service/login/startresetpassword", "service/login/resetpassword",
			"service/service/getpushmessagetest", "service/service/getdeviceversion"));

	private static CloudService instance;

	private final HttpServer server;
	final State state = new State();

	public static synchronized CloudService get() {
		if (instance == null) {
			try {
				instance = new CloudService();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(instance.port()));
		return instance;
	}

	private CloudService() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-cloud");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		reset();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// ---------------------------------------------------------------- test API

	/** Empty state, plus what the data file holds. */
	public void reset() {
		synchronized (state) {
			state.clear();
			state.load(dataFile());
		}
	}

	public static File dataFile() {
		return new File(System.getProperty("standin.data", "stubs/test/data/standin.json"));
	}

	/** Registers a user (e-mail as user name) and returns its user_id. */
	public String addUser(String userName, String password) {
		synchronized (state) {
			return state.newUser(userName, md5(password)).id;
		}
	}

	public void addDevice(String ownerUserName, String deviceId, String name, boolean online) {
		synchronized (state) {
			State.Device d = state.newDevice(deviceId, ownerUserName);
			d.name = name;
			d.online = online;
		}
	}

	/** The camera's address, as getdeviceaddress answers it. */
	public void setDeviceAddress(String deviceId, String address) {
		synchronized (state) {
			state.devices.get(deviceId).address = address;
		}
	}

	public void shareDevice(String deviceId, String toUserName) {
		synchronized (state) {
			state.devices.get(deviceId).shares.put(toUserName, new String[] {"", ""});
		}
	}

	/** A demo camera in the user's list: the platform's own (owner user_id "-1"), listed like the user's own. */
	public void addDemoDevice(String toUserName, String deviceId, String name) {
		synchronized (state) {
			if (!state.users.containsKey("demo")) {
				state.newUser("demo", md5(java.util.UUID.randomUUID().toString())).id = "-1";
			}
			state.newDevice(deviceId, "demo").name = name;
			state.devices.get(deviceId).shares.put(toUserName, new String[] {"", ""});
		}
	}

	/** The last code mailed to that address (registration or password reset), or null. */
	public String lastCode(String email) {
		synchronized (state) {
			return state.outbox.get(email);
		}
	}

	/** The next request to that path (e.g. "service/login/phonelogin?") answers that HTTP status. */
	public void failNext(String path, int httpStatus) {
		synchronized (state) {
			state.failNext.put(norm(path), httpStatus);
		}
	}

	/** Every request to that path answers that status until reset (stray requests of earlier screens included). */
	public void failAll(String path, int httpStatus) {
		synchronized (state) {
			state.failAll.put(norm(path), httpStatus);
		}
	}

	/** The next request to that path answers {"code": code} (a code that the app may not list). */
	public void codeNext(String path, int code) {
		synchronized (state) {
			state.codeNext.put(norm(path), code);
		}
	}

	/** A session for the user as phonelogin would give it (for tests that start past the login). */
	public String sessionOf(String userName) {
		synchronized (state) {
			return state.newSession(state.users.get(userName));
		}
	}

	/** The user name a session id belongs to, or null. */
	public String userOfSession(String sessionId) {
		synchronized (state) {
			State.User u = state.sessions.get(sessionId);
			return u == null ? null : u.name;
		}
	}

	public String userId(String userName) {
		synchronized (state) {
			State.User u = state.users.get(userName);
			return u == null ? null : u.id;
		}
	}

	public boolean passwordIs(String userName, String password) {
		synchronized (state) {
			State.User u = state.users.get(userName);
			return u != null && u.pwd.equals(md5(password));
		}
	}

	public String nickname(String userName) {
		synchronized (state) {
			return state.users.get(userName).nickname;
		}
	}

	/** The bytes of the user's uploaded avatar, or null. */
	public byte[] avatar(String userName) {
		synchronized (state) {
			String img = state.users.get(userName).img;
			return img.isEmpty() ? null : state.uploads.get(img.substring(img.lastIndexOf('/') + 1));
		}
	}

	/** Each feedback as its form fields (pf, contact, str decoded, session_id). */
	public List<Map<String, String>> feedback() {
		synchronized (state) {
			return new ArrayList<Map<String, String>>(state.feedback);
		}
	}

	public String deviceName(String deviceId) {
		synchronized (state) {
			State.Device d = state.devices.get(deviceId);
			return d == null ? null : d.name;
		}
	}

	/** The user name the device is bound to, or null when it is bound to nobody. */
	public String deviceOwner(String deviceId) {
		synchronized (state) {
			State.Device d = state.devices.get(deviceId);
			return d == null ? null : d.owner;
		}
	}

	/** The user names the device is shared with, in order. */
	public List<String> sharedTo(String deviceId) {
		synchronized (state) {
			State.Device d = state.devices.get(deviceId);
			return d == null ? new ArrayList<String>() : new ArrayList<String>(d.shares.keySet());
		}
	}

	/** The device ip that the user's share of the device holds (setdeviceip), or null. */
	public String shareDeviceIp(String deviceId, String userName) {
		synchronized (state) {
			String[] share = state.devices.get(deviceId).shares.get(userName);
			return share == null ? null : share[1];
		}
	}

	public String shareRemark(String deviceId, String userName) {
		synchronized (state) {
			return state.devices.get(deviceId).shares.get(userName)[0];
		}
	}

	public boolean alarmOn(String deviceId) {
		synchronized (state) {
			return state.devices.get(deviceId).alarmOn;
		}
	}

	/** Switches the camera's alarm on or off, as SettingAlarmActivity's setdevice would. */
	public void setAlarmOn(String deviceId, boolean on) {
		synchronized (state) {
			state.devices.get(deviceId).alarmOn = on;
		}
	}

	/** The ids of the alarms not deleted, in data-file order. */
	public List<String> alarmIds() {
		synchronized (state) {
			List<String> ids = new ArrayList<String>();
			for (State.Alarm a : state.alarms) {
				ids.add(a.id);
			}
			return ids;
		}
	}

	/** Makes the camera a public live stream; returns its alive_num. */
	public String addLive(String deviceId, String title, String intro, String typeid) {
		synchronized (state) {
			return state.newLive(state.devices.get(deviceId), title, intro, typeid).num;
		}
	}

	/** The title of the device's live stream, or null when it has none. */
	public String liveTitle(String deviceId) {
		synchronized (state) {
			State.Live l = state.liveOfDevice(deviceId);
			return l == null ? null : l.title;
		}
	}

	public boolean follows(String userName, String aliveNum) {
		synchronized (state) {
			State.Live l = state.lives.get(aliveNum);
			return l != null && l.followers.contains(userName);
		}
	}

	/** A chat message on a live stream, as that user would send it. */
	public void addChat(String aliveNum, String userName, String message) {
		synchronized (state) {
			state.lives.get(aliveNum).chat.add(new State.Msg(state.users.get(userName), message));
		}
	}

	/** The chat messages of a live stream, oldest first. */
	public List<String> chat(String aliveNum) {
		synchronized (state) {
			List<String> texts = new ArrayList<String>();
			for (State.Msg m : state.lives.get(aliveNum).chat) {
				texts.add(m.text);
			}
			return texts;
		}
	}

	/** The versionName that apkversion offers (the app's own by default). */
	public void setApkVersion(String versionName) {
		synchronized (state) {
			state.apkVersion = versionName;
		}
	}

	/** The form fields of the last request to a path, or null. */
	public Map<String, String> lastRequest(String path) {
		synchronized (state) {
			return state.lastRequest.get(norm(path));
		}
	}

	// ---------------------------------------------------------------- HTTP

	static String norm(String path) {
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		if (path.startsWith(BASE)) {
			path = path.substring(BASE.length());
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private void handle(HttpExchange ex) {
		try {
			String path = norm(ex.getRequestURI().getRawPath());
			byte[] body = readAll(ex.getRequestBody());
			Integer fail;
			synchronized (state) {
				fail = state.failNext.remove(path);
				if (fail == null) {
					fail = state.failAll.get(path);
				}
			}
			if (fail != null) {
				send(ex, fail, "text/plain", ("failed " + fail).getBytes("UTF-8"));
				return;
			}
			if ("GET".equals(ex.getRequestMethod())) {
				byte[] file = file(path);
				if (file == null) {
					send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
				} else {
					send(ex, 200, path.endsWith(".html") ? "text/html" : "application/octet-stream", file);
				}
				return;
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				JSONObject reply;
				synchronized (state) {
					reply = new Api(state, params).uploadAvatar(body);
				}
				send(ex, 200, "application/json", (reply.toString() + "\n").getBytes("UTF-8"));
				return;
			}
			parseForm(new String(body, "UTF-8"), params);
			for (String own : new String[] {"nickname", "str", "device_name"}) {
				if (params.containsKey(own)) {
					params.put(own, URLDecoder.decode(params.get(own), "UTF-8"));
				}
			}
			JSONObject reply;
			String key;
			synchronized (state) {
				state.lastRequest.put(path, new LinkedHashMap<String, String>(params));
				Api api = new Api(state, params);
				key = api.key(path);
				Integer code = state.codeNext.remove(path);
				reply = code != null ? new JSONObject().put("code", code).put("data", "").put("note", "") : api.call(path);
			}
			if (reply == null) {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
				return;
			}
			String text = reply.toString();
			if (key != null && !PLAIN.contains(path)) {
				text = encrypt(text, key);
			}
			send(ex, 200, "text/html; charset=utf-8", text.getBytes("UTF-8"));
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(t).getBytes("UTF-8"));
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	/** What a GET gets: uploaded images, generated pictures, pages and downloads. */
	private byte[] file(String path) throws Exception {
		synchronized (state) {
			if (path.startsWith("upload/")) {
				return state.uploads.get(path.substring("upload/".length()));
			}
		}
		if (path.startsWith("alarm/") || path.startsWith("device/") || path.startsWith("live/")) {
			return picture(path.hashCode());
		}
		if (path.endsWith(".html")) {
			return ("<html><body>" + path + "</body></html>").getBytes("UTF-8");
		}
		if (path.startsWith("apk/") || path.startsWith("firmware/")) {
			return ("stand-in download " + path).getBytes("UTF-8");
		}
		return null;
	}

	/** A small JPEG of one colour. */
	static byte[] picture(int seed) throws Exception {
		BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 32; x++) {
				img.setRGB(x, y, (seed & 0xffffff) | 0x404040);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseForm(String form, Map<String, String> into) throws Exception {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** The lowercase hex MD5 of the text's UTF-8 bytes (what MD5Util gives). */
	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Base64 of AES/ECB/PKCS5Padding under the bytes of the 32-character key. */
	public static String encrypt(String text, String md5Hex) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5Hex.getBytes("UTF-8"), "AES"));
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String day(int daysBefore) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysBefore);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static JSONObject readJson(File f) {
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException("stand-in data " + f.getAbsolutePath(), e);
		}
	}

	static <T> List<T> page(List<T> all, Map<String, String> p) {
		int index = p.containsKey("index") ? Integer.parseInt(p.get("index")) : 0;
		int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : all.size();
		if (index >= all.size()) {
			return Collections.emptyList();
		}
		return new ArrayList<T>(all.subList(index, Math.min(all.size(), index + count)));
	}

}
