/*
 * Bridges Java to a native video player and device SDK, loaded from the FFmpeg libraries and
 * "PlatformPlayer" when the class initializes. NativeCreateMediaPlayer hands this object and a
 * GLSurfaceView to the native side. drawFrame and the two NativePost methods are static entry
 * points that ask the surface to render or turn numeric event codes into Handler messages. One
 * static Handler is shared by every instance. It is set by the constructor, so an instance must
 * exist before any event is posted, and a later instance redirects all events.
 */
package com.pellarel.PlatForm;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.util.DebugUtil;

public class PlatFormMediaPlayer {
	/**
	 * Static, so each new instance replaces the target for all posted events.
	 */
	private static Handler handler = null;

	static {
		try {
			System.loadLibrary("avutil-52");
			System.loadLibrary("avcodec-55");
			System.loadLibrary("swresample-0");
			System.loadLibrary("avformat-55");
			System.loadLibrary("swscale-2");

			System.loadLibrary("PlatformPlayer");
		} catch (Exception e) {
			System.out.println("load error");
			e.printStackTrace();
		}
	}

	public PlatFormMediaPlayer(Handler hander) {
		// A null handler throws at the getClass call below.
		PlatFormMediaPlayer.handler = hander;
		System.out.println("class is " + hander.getClass());

	}

	public int NativeCreateMediaPlayer(GLSurfaceView glsurface, String id,
			int channel, int winid, int streamtype, String user) {
		// Passes this instance as the media object, and returns the native result unchanged.
		return JniCreateVideoPlayer(this, glsurface, id, channel, winid,
				streamtype, user);
	}

	public static int drawFrame(Object obj) {
		// obj must be a GLSurfaceView, or the cast throws ClassCastException; requestRender queues
		// a redraw on the GL thread and the method always returns 0.
		GLSurfaceView glsurface = (GLSurfaceView) obj;
		glsurface.requestRender();
		return 0;
	}

	public static void NativePostEventString(int event, String content, int result) {
		// Only event 906 is forwarded, carrying content as obj; result is ignored.
		switch (event) {
		case 906: {
			Message message = new Message();
			message.what = Consts.GETCURRTIME;
			message.obj = content;
			// sendMessage delivers on the handler's looper thread, so callers on other threads can
			// report to it.
			handler.sendMessage(message);
		}
			break;
		default:
			break;
		}
	}

	public static void NativePostEvent(int event, int result, int winid) {
		// Unlisted codes are dropped; 902 is only logged.
		switch (event) {
		case 900: {
			// Event 900 becomes a message only when result is 0, with winid boxed as an Integer in
			// obj.
			if (result == 0) {
				Message message = new Message();
				message.what = Consts.CONNVIDEOFAILED;
				message.obj = winid;
				System.out.println("连接失败~~~" + winid);
				handler.sendMessage(message);
			}
			break;
		}
		case 901: {
			// Event 901 posts only when result is 1, e.g. (901, 1, 2) sends DECODESUCCESS with obj
			// 2.
			if (result == 1) {
				Message message1 = new Message();
				message1.what = Consts.DECODESUCCESS;
				message1.obj = winid;
				System.out.println("解码成功~~~" + winid);
				handler.sendMessage(message1);
			}
			break;
		}
		case 902: {
			System.out.println("切换码流事件通知:" + result);
			break;
		}

		case 903: { // 网络速度
			System.out.println("通道" + winid + "流量速度:" + result+"kb/s");
			Message message2 = new Message();
			message2.what = Consts.UPDATASTREAM; // 网络流量
			// The rate is sent as obj; winid is only logged, so receivers cannot tell channels
			// apart.
			message2.obj = result;
			handler.sendMessage(message2);
			break;
		}
		case 905: {
			// Result 0 sends PLAYNEXTRECORD and 1 sends GETRECORDOVER, with no obj; any other
			// result is only logged.
			if (result == 0) {
				Message message3 = new Message();
				message3.what = Consts.PLAYNEXTRECORD;
				handler.sendMessage(message3);
			} else if (result == 1) {
				Message message3 = new Message();
				message3.what = Consts.GETRECORDOVER;
				handler.sendMessage(message3);
			}
			DebugUtil.d("====NativeMediaPlayer===", result + "");
			break;

		}
		default:
			break;
		}
	}

	/**
	 * media receives the PlatFormMediaPlayer from NativeCreateMediaPlayer, and media_surface the
	 * GLSurfaceView later passed back to drawFrame.
	 */
	public static native int JniCreateVideoPlayer(Object media,
			Object media_surface, String dev_id, int channel, int winid,
			int streamtype, String userid);

	public static native int JniVideoPlayerStartRecord(int handle, String path);

	public static native int JniVideoPlayerStopRecord(int handle);

	public static native int JniVideoPlay(int handle, String url);

	public static native int JniCloseVideoPlay(int handle, int channel,
			String userid);

	public static native int JniOpenAudio(int handle, String userid);

	public static native int JniOpenVoiceTalk(int winid, String userid);

	public static native int JniCloseVoiceTalk(int winid, String userid);

	public static native int JniAppInit(String register_ip, String userid);

	public static native int JniCloseAudio(int handle, String userid);

	public static native int JniSetDeviceNoAuth(String devid, String userid);

	public static native int JniGetStreamConnPercent(int handle,
			String userid);

	public static native int JniGetStreamConnType(int handle, String userid);

	public static native String JniVideoRtmpStartShared(String dev_id, int channel,
			int streamtype, String userid);

	public native static int JniLonginSharedUser(String register_ip,
			String share_name);

	public native static String JniGetDevParamSetting(String dev_id,
			int channel, String commandinfo, String id);

	public native static String JniSetDevParamSetting(String dev_id,
			int channel, String commandinfo, String id);

	public native static int JniGetRecordSearchReq(String dev_id, int channel,
			String start_time, String end_time, int record_type, String id);

	public native static String JniGetRecordSearchRsp(String dev_id, int channel,
			String id, int rsp_type);

	public static native int JniPlayRecordStream(int handle, String start_time,
			int chunk_seconds);

	public static native int JniSkipRecordStream(int handle, String timestamp);

	public static native int JniContinueRecordStream(int handle);

	public static native int JniStopRecordStream(int handle, int channel,
			String user_id);

	public static native int JniVideoRtmpStopShared(String dev_id, int winid,
			String user_id);

	public static native int JniDeviceUnbind(String dev_id, int channel,
			String userid);

	public static native int JniPTZCmdControl(String dev_id, int channel,
			int cmd, String id);

	public static native int JniToMp4File(String path_in, String out_put);

	public static native int JniGetDeviceStatus(String dev_id, String id);

	public native static int JniLoginOutSharedUser(String id);

	public native static int JniGetSdkStatus(String userid);

	public native static int JniSystemUpdate(String dev_id, int channel,
			String url, String id);

	public native static void JniAppExit();

}
