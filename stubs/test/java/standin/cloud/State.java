/*
 * Part of the stand-in cloud service (see CloudService): its in-memory state and the data file
 * (stubs/test/data/standin.json) that stands in for what cameras would upload.
 */
package standin.cloud;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class State {

	static class User {
		String id, name, pwd, nickname = "", img = "", lang = "";
		long registered = System.currentTimeMillis();
		int wrongTries;
	}

	static class Device {
		String id, name, owner, ip = "", mac = "", ssid = "", address = "";
		boolean online = true, alarmOn;
		/** user name -> {remark, share_device_ip} */
		Map<String, String[]> shares = new LinkedHashMap<String, String[]>();
	}

	static class Alarm {
		String id, deviceId, date, time, eventType, image;
	}

	static class Live {
		String num, deviceId, title, intro, typeid;
		Set<String> followers = new LinkedHashSet<String>();
		List<Msg> chat = new ArrayList<Msg>();
	}

	static class Msg {
		final User from;
		final String text, time = CloudService.now();

		Msg(User from, String text) {
			this.from = from;
			this.text = text;
		}
	}

	Map<String, User> users = new LinkedHashMap<String, User>();
	Map<String, User> sessions = new HashMap<String, User>();
	Map<String, String> outbox = new HashMap<String, String>();
	Map<String, Device> devices = new LinkedHashMap<String, Device>();
	List<Alarm> alarms = new ArrayList<Alarm>();
	Map<String, Live> lives = new LinkedHashMap<String, Live>();
	/** session + alive_num -> chat messages already handed to that poller */
	Map<String, Integer> polled = new HashMap<String, Integer>();
	List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	Map<String, Integer> failNext = new HashMap<String, Integer>();
	Map<String, Integer> failAll = new HashMap<String, Integer>();
	Map<String, Integer> codeNext = new HashMap<String, Integer>();
	Map<String, Map<String, String>> lastRequest = new HashMap<String, Map<String, String>>();
	JSONObject firmware = new JSONObject();
	JSONArray liveTypes = new JSONArray();
	String apkVersion = "1.0.0";
	int nextUser, nextAlarm, nextLive, nextCode, nextUpload;

	void clear() {
		users.clear();
		sessions.clear();
		outbox.clear();
		devices.clear();
		alarms.clear();
		lives.clear();
		polled.clear();
		feedback.clear();
		uploads.clear();
		failNext.clear();
		failAll.clear();
		codeNext.clear();
		lastRequest.clear();
		firmware = new JSONObject();
		liveTypes = new JSONArray();
		apkVersion = "1.0.0";
		nextUser = 10001;
		nextAlarm = 1;
		nextLive = 100001;
		nextCode = 0;
		nextUpload = 1;
	}

	void load(File file) {
		if (!file.exists()) {
			return;
		}
		JSONObject data = CloudService.readJson(file);
		JSONArray list = data.optJSONArray("alarms");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			Alarm a = new Alarm();
			a.id = String.valueOf(nextAlarm++);
			a.deviceId = o.optString("device_id");
			a.date = CloudService.day(o.optInt("day"));
			a.time = o.optString("time");
			a.eventType = o.optString("event_type", "1");
			a.image = o.optString("image");
			alarms.add(a);
		}
		if (data.optJSONObject("firmware") != null) {
			firmware = data.optJSONObject("firmware");
		}
		if (data.optJSONArray("live_types") != null) {
			liveTypes = data.optJSONArray("live_types");
		}
	}

	User newUser(String name, String pwdMd5) {
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.name = name;
		u.pwd = pwdMd5;
		users.put(name, u);
		return u;
	}

	String newSession(User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u);
		return sid;
	}

	String newCode(String email) {
		String code = String.valueOf(100000 + (nextCode++ * 7919 + 4271) % 900000);
		outbox.put(email, code);
		return code;
	}

	Device newDevice(String id, String owner) {
		Device d = new Device();
		d.id = id;
		d.name = id;
		d.owner = owner;
		devices.put(id, d);
		return d;
	}

	Live newLive(Device d, String title, String intro, String typeid) {
		Live l = new Live();
		l.num = String.valueOf(nextLive++);
		l.deviceId = d.id;
		l.title = title;
		l.intro = intro;
		l.typeid = typeid;
		lives.put(l.num, l);
		return l;
	}

	Live liveOfDevice(String deviceId) {
		for (Live l : lives.values()) {
			if (l.deviceId.equals(deviceId)) {
				return l;
			}
		}
		return null;
	}

	/** Owned or shared with the user. */
	boolean sees(User u, Device d) {
		return u.name.equals(d.owner) || d.shares.containsKey(u.name);
	}
}
