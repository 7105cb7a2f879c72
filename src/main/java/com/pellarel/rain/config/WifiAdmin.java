package com.pellarel.rain.config;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Scans for Wi-Fi networks and joins one through the WifiManager.
 */
public class WifiAdmin {

	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
	}

	private WifiManager mWifiManager;
	private List<ScanResult> mWifiList = new ArrayList<ScanResult>();

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** Starts a scan and keeps the results known so far. */
	public void startScan() {
		mWifiManager.startScan();
		List<ScanResult> results = mWifiManager.getScanResults();
		mWifiList = results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
	}

	/** The results of the last startScan, as a list of the caller's own. */
	public List<ScanResult> getWifiList() {
		return new ArrayList<ScanResult>(mWifiList);
	}

	/** True when the phone is connected to the network of this scan result. */
	public boolean isConnect(ScanResult result) {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null || result == null || result.SSID == null)
			return false;
		return info.getSSID().replace("\"", "").equals(result.SSID.replace("\"", ""));
	}

	/** Turns Wi-Fi on if needed and joins ssid with password, replacing a saved network of that name. */
	public void connect(String ssid, String password, WifiCipherType type) {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
		WifiConfiguration old = isExsits(ssid);
		if (old != null)
			mWifiManager.removeNetwork(old.networkId);
		int netId = mWifiManager.addNetwork(createWifiInfo(ssid, password, type));
		mWifiManager.enableNetwork(netId, true);
		mWifiManager.reconnect();
	}

	private WifiConfiguration isExsits(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs == null)
			return null;
		for (WifiConfiguration config : configs) {
			if (("\"" + ssid + "\"").equals(config.SSID))
				return config;
		}
		return null;
	}

	private WifiConfiguration createWifiInfo(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == WifiCipherType.WIFICIPHER_WEP) {
			config.hiddenSSID = true;
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = true;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}
}
