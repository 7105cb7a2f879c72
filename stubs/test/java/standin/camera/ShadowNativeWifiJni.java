/*
 * Stand-in for the Wi-Fi pairing library (libwifiModule) behind com.welvoTra.wifiJni.NativeWifiJni:
 * a camera waiting to be paired. WifiEnvInit gives it its serial; it gets the Wi-Fi details either
 * sent (WifiBrodcastSSIDInfo, called as ssid, password, security, serial) or played as tones
 * (heard through Cameras' ToneListener); once they were sent and StartSendWifiInfo ran,
 * listenModeStart answers {"SerialNum":"<serial>"}, before that null after a short wait that
 * listenModeStop ends.
 */
package standin.camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.welvoTra.wifiJni.NativeWifiJni;

@Implements(NativeWifiJni.class)
public class ShadowNativeWifiJni {
	private static final long WAIT_MS = 50;

	@Implementation
	protected static void WifiEnvInit(String serial) {
		Cameras.call("WifiEnvInit", serial);
		synchronized (Cameras.class) {
			Cameras.wifi.serial = serial;
			Cameras.wifi.stopped = false;
		}
	}

	@Implementation
	protected static void WifiBrodcastSSIDInfo(String ssid, String password, String security, String serial) {
		if (!Cameras.call("WifiBrodcastSSIDInfo", ssid, password, security, serial)) {
			return;
		}
		synchronized (Cameras.class) {
			Cameras.wifi.ssid = ssid;
			Cameras.wifi.password = password;
			Cameras.wifi.security = security;
			Cameras.wifi.detailsSent = true;
		}
	}

	/** 0: the details go out over the air; 1: the camera listens for them as sound. */
	@Implementation
	protected static void StartSendWifiInfo(int type) {
		if (!Cameras.call("StartSendWifiInfo", type)) {
			return;
		}
		synchronized (Cameras.class) {
			Cameras.wifi.sending = true;
			Cameras.wifi.soundMode |= type == 1;
			Cameras.wifi.stopped = false;
		}
	}

	@Implementation
	protected static String listenModeStart(int waitTime) {
		if (!Cameras.call("listenModeStart", waitTime)) {
			return null;
		}
		synchronized (Cameras.class) {
			Cameras.Wifi w = Cameras.wifi;
			if (w.serial != null && w.heard()) {
				return "{\"SerialNum\":\"" + w.serial + "\"}";
			}
			if (!w.stopped) {
				try {
					Cameras.class.wait(WAIT_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return null;
		}
	}

	@Implementation
	protected static void listenModeStop() {
		Cameras.call("listenModeStop");
		synchronized (Cameras.class) {
			Cameras.wifi.stopped = true;
			Cameras.class.notifyAll();
		}
	}

	@Implementation
	protected static int tcpSendSSIDStart(String ssid, String password) {
		return Cameras.call("tcpSendSSIDStart", ssid, password) ? 0 : -1;
	}

	@Implementation
	protected static String devSearchBindInit(String inType, String inMsg, String serverIp, String phoneId,
			String bindType) {
		Cameras.call("devSearchBindInit", inType, inMsg, serverIp, phoneId, bindType);
		return null;
	}
}
