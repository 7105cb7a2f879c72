/*
 * Binds static native Wi-Fi setup and device-search functions from the "wifiModule" library. The
 * library loads once, when the class is first used.
 */
package com.welvoTra.wifiJni;

public class NativeWifiJni 
{	
	static
	{
		try
		{			
			System.loadLibrary("wifiModule");
		}catch(Exception | UnsatisfiedLinkError e)
		{
			// A load failure is only printed, so any later call to one of the native methods
			// throws UnsatisfiedLinkError.
			System.out.println("Load Library error!!");
		}
	}
	
	public static native int tcpSendSSIDStart(String ssidMsg,String passwordMsg);	

	public static native void WifiBrodcastSSIDInfo(String ssidMsg,String passwordMsg,String encryptMsg,String serialMsg);
	
	public static native void StartSendWifiInfo(int type);

	public static native String listenModeStart(int wait_time);
	
	public static native void listenModeStop();
	
	public static native void WifiEnvInit(String ap);
	
	public static native String devSearchBindInit(String inType, String inMsg,String ServerIp,String phoneId,String bindType);

}
