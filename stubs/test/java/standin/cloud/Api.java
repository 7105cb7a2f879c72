/*
 * Part of the stand-in cloud service (see CloudService): the answer to each path the app calls,
 * computed from the in-memory state. Called with the state locked.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Api {

	private final State s;
	private final Map<String, String> p;
	private final State.User user;

	Api(State state, Map<String, String> params) {
		s = state;
		p = params;
		user = p.get("session_id") == null ? null : s.sessions.get(p.get("session_id"));
	}

	/** The AES key of the reply: the pwd that login sends, else the session user's. */
	String key(String path) {
		if (path.equals("service/login/phonelogin")) {
			return p.get("pwd");
		}
		return user == null ? null : user.pwd;
	}

	private String v(String name) {
		String value = p.get(name);
		return value == null ? "" : value;
	}

	private static JSONObject reply(int code, Object data, String note) {
		JSONObject o = new JSONObject();
		try {
			o.put("code", code);
			o.put("data", data == null ? "" : data);
			o.put("note", note);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	private static JSONObject ok(Object data) {
		return reply(0, data, "ok");
	}

	private static JSONObject err(int code, String note) {
		return reply(code, null, note);
	}

	private static JSONObject obj(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
		}
		return o;
	}

	JSONObject call(String path) throws Exception {
		if (path.startsWith("service/login/")) {
			return login(path.substring("service/login/".length()));
		}
		if (!path.startsWith("service/service/")) {
			return null;
		}
		String name = path.substring("service/service/".length());
		if (user == null) {
			return err(1011, "session invalid");
		}
		JSONObject r = account(name);
		if (r == null) {
			r = devices(name);
		}
		if (r == null) {
			r = alarms(name);
		}
		if (r == null) {
			r = lives(name);
		}
		return r;
	}

	// ---------------------------------------------------------------- before login

	private JSONObject login(String name) throws Exception {
		State.User u;
		switch (name) {
		case "phonelogin":
			u = s.users.get(v("user_name"));
			if (u == null) {
				return err(1005, "user or password error");
			}
			if (!u.pwd.equals(v("pwd"))) {
				return ++u.wrongTries >= 3 ? err(1004, "three wrong tries") : err(1005, "user or password error");
			}
			u.wrongTries = 0;
			return ok(obj("session_id", s.newSession(u), "user_id", u.id, "android_token", "token" + u.id));
		case "checkregemail":
			if (s.users.containsKey(v("email"))) {
				return err(1003, "user exists");
			}
			s.newCode(v("email"));
			return ok(null);
		case "androidsignupadd":
			if (s.users.containsKey(v("user_name"))) {
				return err(1002, "user exists");
			}
			if (!v("captcha").equals(s.outbox.get(v("user_name")))) {
				return err(1001, "captcha error");
			}
			s.outbox.remove(v("user_name"));
			s.newUser(v("user_name"), v("pwd"));
			return ok(null);
		case "startresetpassword":
			if (!s.users.containsKey(v("email"))) {
				return err(1014, "send email fail");
			}
			s.newCode(v("email"));
			return ok(null);
		case "resetpassword":
			u = s.users.get(v("email"));
			if (u == null) {
				return err(1016, "no such user");
			}
			if (v("code").isEmpty() || !v("code").equals(s.outbox.get(v("email")))) {
				return err(1015, "code error");
			}
			s.outbox.remove(v("email"));
			u.pwd = v("pwd");
			u.wrongTries = 0;
			return ok(null);
		case "apkversion":
			return ok(obj("versionName", s.apkVersion, "url", CloudService.BASE + "apk/SmallRaindrops.apk"));
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- account

	private JSONObject userInfo(State.User u) throws Exception {
		long days = (System.currentTimeMillis() - u.registered) / 86400000L + 1;
		return obj("nickname", u.nickname, "user_name", u.name, "user_img", u.img, "register_long", days,
				"user_id", u.id);
	}

	private JSONObject account(String name) throws Exception {
		switch (name) {
		case "getuserinfo":
			return ok(userInfo(user));
		case "setuserinfo":
			if (p.containsKey("nickname")) {
				user.nickname = v("nickname");
			}
			return ok(userInfo(user));
		case "resetpassword":
			if (!user.pwd.equals(v("old_pwd"))) {
				return err(1021, "old password error");
			}
			user.pwd = v("new_pwd");
			return ok(null);
		case "feedback":
			s.feedback.add(new LinkedHashMap<String, String>(p));
			return ok(null);
		case "startinfo":
			user.lang = v("lan");
			return ok(null);
		default:
			return null;
		}
	}

	/** The avatar upload: multipart field Filedata, session_id and user_img in the query. */
	JSONObject uploadAvatar(byte[] body) throws Exception {
		if (user == null) {
			return err(1011, "session invalid");
		}
		byte[] file = filePart(body);
		if (file == null) {
			return err(1012, "no file");
		}
		String fileName = user.id + "_" + (s.nextUpload++) + "_" + v("user_img");
		s.uploads.put(fileName, file);
		user.img = CloudService.BASE + "upload/" + fileName;
		return ok(userInfo(user));
	}

	/** The bytes of the first part that has a filename, between its blank line and the next boundary. */
	private static byte[] filePart(byte[] body) throws Exception {
		String text = new String(body, "ISO-8859-1");
		int head = text.indexOf("filename=");
		if (head < 0) {
			return null;
		}
		int start = text.indexOf("\r\n\r\n", head);
		String boundary = text.substring(0, text.indexOf("\r\n"));
		int end = text.indexOf("\r\n" + boundary, start + 4);
		if (start < 0 || end < 0) {
			return null;
		}
		return text.substring(start + 4, end).getBytes("ISO-8859-1");
	}

	// ---------------------------------------------------------------- devices

	private JSONObject deviceRow(State.Device d) throws Exception {
		boolean mine = user.name.equals(d.owner);
		State.User owner = s.users.get(d.owner);
		String[] share = mine ? null : d.shares.get(user.name);
		return obj("device_id", d.id, "device_ip", d.ip, "device_mac", d.mac, "device_modle",
				s.firmware.optString("device_type", "HI3518E_OV9732"), "device_name", d.name, "device_number", d.id,
				"device_ssid", d.ssid, "device_firmware_ver", s.firmware.optString("version", ""),
				"device_status", d.online ? "1" : "0", "share_num", d.shares.size(),
				"islive", s.liveOfDevice(d.id) == null ? "0" : "1", "user_device_ref", mine || "demo".equals(d.owner) ? "0" : "1",
				"device_img", CloudService.BASE + "device/" + d.id + ".jpg", "device_url",
				CloudService.BASE + "live/" + d.id + ".jpg", "user_id", owner == null ? "" : owner.id,
				"share_device_ip", share == null ? "" : share[1], "user_name", d.owner,
				"hard_version", s.firmware.optString("version", ""), "isopen_alarm", d.alarmOn ? "1" : "0");
	}

	private List<State.Device> myDevices() {
		List<State.Device> list = new ArrayList<State.Device>();
		for (State.Device d : s.devices.values()) {
			if (s.sees(user, d)) {
				list.add(d);
			}
		}
		return list;
	}

	private JSONObject devices(String name) throws Exception {
		State.Device d = s.devices.get(v("device_id"));
		boolean seen = d != null && s.sees(user, d);
		boolean mine = d != null && user.name.equals(d.owner);
		switch (name) {
		case "getdeviceinfo": {
			JSONArray data = new JSONArray();
			for (State.Device x : CloudService.page(myDevices(), p)) {
				data.put(deviceRow(x));
			}
			return ok(data);
		}
		case "binddevice":
			if (d != null && d.owner != null && !d.owner.equals(user.name)) {
				return err(1010, "device has been bound");
			}
			if (d == null) {
				d = s.newDevice(v("device_id"), user.name);
			}
			if (!v("device_name").isEmpty()) {
				d.name = v("device_name");
			}
			d.ssid = v("device_ssid");
			d.ip = v("device_ip");
			return ok(null);
		case "unbinddevice":
			if (!seen) {
				return err(1018, "device not exist");
			}
			if (mine) {
				s.devices.remove(d.id);
				State.Live l = s.liveOfDevice(d.id);
				if (l != null) {
					s.lives.remove(l.num);
				}
			} else {
				d.shares.remove(user.name);
			}
			return ok(null);
		case "updatedevice":
			if (!mine) {
				return err(1023, "device not exist");
			}
			d.name = v("device_name");
			return ok(null);
		case "setdevice":
			if (!seen) {
				return err(1018, "device not exist");
			}
			if (p.containsKey("isopen_alarm")) {
				d.alarmOn = "1".equals(v("isopen_alarm"));
			}
			return ok(null);
		case "sharedevice":
			if (d == null || d.owner == null) {
				return err(1009, "device not exist");
			}
			if (seen) {
				return err(1010, "device has been bound");
			}
			d.shares.put(user.name, new String[] {"", ""});
			return ok(null);
		case "setdeviceip":
			if (!seen) {
				return err(1018, "device not exist");
			}
			if (mine) {
				d.ip = v("device_ip");
			} else {
				d.shares.get(user.name)[1] = v("device_ip");
			}
			return ok(null);
		case "deviceshareusers": {
			if (!mine) {
				return err(1009, "device not exist");
			}
			JSONArray data = new JSONArray();
			for (Map.Entry<String, String[]> e : d.shares.entrySet()) {
				State.User u = s.users.get(e.getKey());
				data.put(obj("user_img", u == null ? "" : u.img, "user_name", e.getKey(), "user_remarks",
						e.getValue()[0], "user_id", u == null ? "" : u.id, "device_id", d.id));
			}
			return ok(data);
		}
		case "cancelsharedevice":
		case "setshareremarks": {
			boolean cancel = name.equals("cancelsharedevice");
			if (!mine) {
				return err(cancel ? 1029 : 1027, "device not exist");
			}
			String shared = null;
			for (String n : d.shares.keySet()) {
				State.User u = s.users.get(n);
				if (u != null && u.id.equals(v("user_id"))) {
					shared = n;
				}
			}
			if (shared == null) {
				return err(cancel ? 1030 : 1027, "user not shared");
			}
			if (cancel) {
				d.shares.remove(shared);
			} else {
				d.shares.get(shared)[0] = v("user_remarks");
			}
			return ok(null);
		}
		case "getdeviceaddress":
			if (!seen) {
				return err(1018, "device not exist");
			}
			return ok(obj("address", d.address));
		case "getdeviceversion":
			return ok(s.firmware);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- alarms

	private List<State.Alarm> myAlarms(String date) {
		List<State.Alarm> list = new ArrayList<State.Alarm>();
		for (State.Alarm a : s.alarms) {
			State.Device d = s.devices.get(a.deviceId);
			if (d != null && s.sees(user, d) && (date == null || date.equals(a.date))) {
				list.add(a);
			}
		}
		// newest first
		Collections.sort(list, (x, y) -> (y.date + y.time).compareTo(x.date + x.time));
		return list;
	}

	private JSONObject alarms(String name) throws Exception {
		switch (name) {
		case "getalarmlist": {
			// one row per day over all the user's cameras, newest first: the count and the newest alarm
			Map<String, List<State.Alarm>> days = new LinkedHashMap<String, List<State.Alarm>>();
			for (State.Alarm a : myAlarms(null)) {
				if (!days.containsKey(a.date)) {
					days.put(a.date, new ArrayList<State.Alarm>());
				}
				days.get(a.date).add(a);
			}
			JSONArray data = new JSONArray();
			for (List<State.Alarm> day : CloudService.page(new ArrayList<List<State.Alarm>>(days.values()), p)) {
				State.Alarm a = day.get(0);
				data.put(obj("event_type", a.eventType, "device_id", a.deviceId, "dates", a.date, "times", a.time,
						"count", day.size(), "alarm_img", CloudService.BASE + "alarm/" + a.image));
			}
			return ok(data);
		}
		case "getdatealarm": {
			JSONArray data = new JSONArray();
			for (State.Alarm a : CloudService.page(myAlarms(v("date")), p)) {
				data.put(obj("alarm_img", CloudService.BASE + "alarm/" + a.image, "dates", a.date, "device_id",
						a.deviceId, "event_type", a.eventType, "times", a.time, "id", a.id));
			}
			return ok(data);
		}
		case "removealarm": {
			List<String> ids = java.util.Arrays.asList(v("id").split(","));
			List<State.Alarm> mine = myAlarms(null);
			for (State.Alarm a : new ArrayList<State.Alarm>(s.alarms)) {
				if (ids.contains(a.id) && mine.contains(a)) {
					s.alarms.remove(a);
				}
			}
			return ok(null);
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- live streams

	private JSONObject liveRow(State.Live l) throws Exception {
		State.Device d = s.devices.get(l.deviceId);
		return obj("alive_num", l.num, "device_status", d != null && d.online ? "1" : "0", "device_alive_intro",
				l.intro, "device_alive_title", l.title, "device_id", l.deviceId, "device_img",
				CloudService.BASE + "device/" + l.deviceId + ".jpg", "attention_num", l.followers.size(),
				"user_name", d == null ? "" : d.owner, "is_user_attention",
				l.followers.contains(user.name) ? "1" : "0", "device_url",
				CloudService.BASE + "live/" + l.deviceId + ".jpg");
	}

	private JSONArray chatRows(List<State.Msg> msgs) throws Exception {
		JSONArray data = new JSONArray();
		for (State.Msg m : msgs) {
			data.put(obj("message", m.text, "user_id", m.from.id, "nickname",
					m.from.nickname.isEmpty() ? m.from.name : m.from.nickname, "add_time", m.time, "user_img",
					m.from.img));
		}
		return data;
	}

	private JSONObject lives(String name) throws Exception {
		State.Live l = s.lives.get(v("alive_num"));
		State.Device d = s.devices.get(v("device_id"));
		String pollKey = v("session_id") + "/" + v("alive_num");
		switch (name) {
		case "getlivetype": {
			String lan = "en".equals(v("lan")) ? "typename_en" : "typename_cn";
			JSONArray data = new JSONArray();
			for (int i = 0; i < s.liveTypes.length(); i++) {
				JSONObject t = s.liveTypes.getJSONObject(i);
				data.put(obj("typeid", t.optString("typeid"), "typename", t.optString(lan)));
			}
			return ok(data);
		}
		case "getliveoftype": {
			String type = v("typeid");
			boolean known = false;
			for (int i = 0; i < s.liveTypes.length(); i++) {
				known |= type.equals(s.liveTypes.getJSONObject(i).optString("typeid"));
			}
			if (!known) {
				return err(1040, "no such type");
			}
			// the first type lists every stream, newest first; the second, every stream by followers
			List<State.Live> list = new ArrayList<State.Live>();
			for (State.Live x : s.lives.values()) {
				if (type.equals(x.typeid) || type.equals(firstTypes(0)) || type.equals(firstTypes(1))) {
					list.add(0, x);
				}
			}
			if (type.equals(firstTypes(1))) {
				Collections.sort(list, (x, y) -> y.followers.size() - x.followers.size());
			}
			JSONArray data = new JSONArray();
			for (State.Live x : CloudService.page(list, p)) {
				data.put(liveRow(x));
			}
			return ok(data);
		}
		case "alivedevice":
			return l == null ? err(1044, "no such live") : ok(liveRow(l));
		case "getdevicelive":
			l = d == null ? null : s.liveOfDevice(d.id);
			return l == null ? err(1044, "no such live") : ok(liveRow(l));
		case "adddevicelive":
			if (d == null || !user.name.equals(d.owner)) {
				return err(1033, "not the owner");
			}
			if (s.liveOfDevice(d.id) != null) {
				return err(1032, "already live");
			}
			s.newLive(d, v("device_alive_title"), v("device_alive_intro"), v("typeid"));
			return ok(null);
		case "deletedevicelive":
			if (d == null || !user.name.equals(d.owner)) {
				return err(1033, "not the owner");
			}
			l = s.liveOfDevice(d.id);
			if (l != null) {
				s.lives.remove(l.num);
			}
			return ok(null);
		case "attentionlive":
		case "cancelattentionlive":
			if (l == null) {
				return err(1044, "no such live");
			}
			if (name.equals("attentionlive")) {
				l.followers.add(user.name);
			} else {
				l.followers.remove(user.name);
			}
			return ok(null);
		case "pushmessagetest":
			if (l == null) {
				return err(1044, "no such live");
			}
			l.chat.add(new State.Msg(user, v("message")));
			return ok(null);
		case "getpushmessagehistorytest": {
			if (l == null) {
				return err(1044, "no such live");
			}
			// the newest count messages after skipping index from the end, oldest first
			int index = Integer.parseInt(p.containsKey("index") ? v("index") : "0");
			int count = Integer.parseInt(p.containsKey("count") ? v("count") : "10");
			int end = Math.max(0, l.chat.size() - index);
			s.polled.put(pollKey, l.chat.size());
			return ok(chatRows(l.chat.subList(Math.max(0, end - count), end)));
		}
		case "getpushmessagetest": {
			if (l == null) {
				return err(1044, "no such live");
			}
			Integer from = s.polled.get(pollKey);
			s.polled.put(pollKey, l.chat.size());
			return ok(chatRows(from == null ? new ArrayList<State.Msg>() : l.chat.subList(from, l.chat.size())));
		}
		default:
			return null;
		}
	}

	private String firstTypes(int i) {
		return s.liveTypes.length() > i ? s.liveTypes.optJSONObject(i).optString("typeid") : "";
	}
}
