/*
 * Renders one native video window through OpenGL ES and can save what it drew as JPEG files. Each
 * renderer passes its window id to the native init, setup and draw calls. After each frame,
 * onDrawFrame checks request flags in the application's shared business data. When the request
 * targets this window, it clears the flags and reads the framebuffer back as a device background,
 * a snapshot or a thumbnail. Snapshot and thumbnail results go to the UI through the Handler.
 * Width and height are static, so the last constructor or renderVideo call sets the size for every
 * instance.
 */
package com.xc.hdscreen.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.ImageInfo;
import com.pellarel.rain.util.DebugUtil;
import com.pellarel.rain.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ParserError")
public class GLRenderer implements GLSurfaceView.Renderer {

	/**
	 * Native window index; it is also compared with the "cutWin" value to decide whether a capture
	 * request is meant for this renderer.
	 */
	private int winId;
	private int x, y;
	/**
	 * Static and shared by all renderers; the capture methods and onSurfaceChanged read whatever
	 * size was stored last.
	 */
	private static int width;
	private static int height;

	private String deviceId;

	/**
	 * Receives THUMBSUCCESS, CUTSUCCESS or CUTFAILED messages from the capture methods.
	 */
	private Handler handler;

	@Override
	public void onDrawFrame(GL10 gl) {
		// The frame is drawn first so that glReadPixels below reads the current image; captures
		// run here because GL calls need the context that is current on this render thread.
		nativeDrawFrame(winId);
		// The null check must come first, because casting null to Boolean and unboxing it would
		// throw; "cutWin" is unboxed for ==, so it must also be set whenever a flag is true.
		if (HfApplication.getInstance().getBusinessDate("cutbg") != null
				&& (Boolean) HfApplication.getInstance().getBusinessDate(
						"cutbg")
				&& (Integer) HfApplication.getInstance().getBusinessDate(
						"cutWin") == winId) {
			DebugUtil.d("~~cutWin~~", "cutWin");
			// Flags are cleared before capturing, so each request is served on exactly one frame.
			HfApplication.getInstance().saveBusinessDate("cutbg", false);
			HfApplication.getInstance().saveBusinessDate("cutWin", 0);
			cutVideoBg(gl, width, height, deviceId);
		}

		if (HfApplication.getInstance().getBusinessDate("cutPage") != null
				&& (Boolean) HfApplication.getInstance().getBusinessDate("cutPage")
				&& (Integer) HfApplication.getInstance().getBusinessDate(
						"cutWin") == winId) {
			DebugUtil.d("~~cutWin~~", "cutWin");
			HfApplication.getInstance().saveBusinessDate("cutPage", false);
			HfApplication.getInstance().saveBusinessDate("cutWin", 0);
			cutVideoPage(gl, width, height, deviceId);
		}
		if (HfApplication.getInstance().getBusinessDate("thubmills") != null
				&& (Boolean) HfApplication.getInstance().getBusinessDate("thubmills")
				&& (Integer) HfApplication.getInstance().getBusinessDate(
						"cutWin") == winId) {
			System.out.println("~~thubmills~~" + "cutPage");
			HfApplication.getInstance().saveBusinessDate("thubmills", false);
			HfApplication.getInstance().saveBusinessDate("cutWin", 0);
			// The thumbnail capture reads a region 9 pixels narrower than the stored width.
			cutThumbilsImage(gl, width - 9, height, deviceId);
		}
	}

	/**
	 * The file name and ImageInfo time come from the "thumbName" business value; only success
	 * sends a message, and a failure is just printed.
	 */
	private void cutThumbilsImage(GL10 gl, int width, int height, String deviceId) {
		int screenSize = width * height;
		// 4 bytes per RGBA pixel, for example 640x480 = 307200 pixels, which needs 1228800 bytes.
		ByteBuffer buff = ByteBuffer.allocateDirect(screenSize * 4);
		buff.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buff);
		int[] plaxBuff = new int[screenSize];
		// On a little-endian device each RGBA byte group reads as an int 0xAABBGGRR, while
		// setPixels expects 0xAARRGGBB, so red and blue end up swapped until the loop below runs.
		buff.asIntBuffer().get(plaxBuff);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// GL rows start at the bottom, so copy them in reverse order
		bitmap.setPixels(plaxBuff, screenSize - width, -width, 0, 0, width, height);
		short[] sBuff = new short[screenSize];
		ShortBuffer sb = ShortBuffer.wrap(sBuff);
		bitmap.copyPixelsToBuffer(sb);
		// swap the red and blue channels of each RGB565 pixel
		for (int i = 0; i < screenSize; ++i) {
			short v = sBuff[i];
			// Blue in bits 0-4 moves up to 11-15, green in 5-10 stays, and red in 11-15 moves
			// down. The 0xf800 mask removes sign-extension bits, so pure red 0xF800 becomes
			// 0x001F.
			sBuff[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		// copyPixelsToBuffer moved the buffer's position to its end; without rewinding,
		// copyPixelsFromBuffer would find no pixels left to read.
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);
		bitmap.copy(Bitmap.Config.ARGB_8888, false);
		String path = Environment.getExternalStorageDirectory() + "/raindrops/image/";
		File dir = FileUtil.getDir(path);
		String name = (String) HfApplication.getInstance().getBusinessDate("thumbName");
		String user = HfApplication.getInstance().getPreference("userName");
		ImageInfo info = new ImageInfo();
		info.setTag("thum");
		info.setCurrUser(user);
		info.setdId(deviceId);
		info.setTime(name);
		File file = new File(dir, name + ".jpeg");
		// The message is sent only after the JPEG has been written without an exception.
		try (BufferedOutputStream bous = new BufferedOutputStream(new FileOutputStream(file))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bous);
			bous.flush();
			bous.close();
			Message m = new Message();
			m.what = Consts.THUMBSUCCESS;
			m.obj = info;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the frame as this device's background at devicebg/<deviceId>.jpeg with quality 80, and
	 * sends no Handler message.
	 */
	private void cutVideoBg(GL10 gl, int width, int height,
			String deviceId) {
		System.out.println("截图宽：" + width);
		System.out.println("截图高:" + height);
		int screenSize = width * height;
		ByteBuffer buff = ByteBuffer.allocateDirect(screenSize * 4);
		buff.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buff);
		int[] plaxBuff = new int[screenSize];
		buff.asIntBuffer().get(plaxBuff);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.setPixels(plaxBuff, screenSize - width, -width, 0, 0, width, height);
		short[] sBuff = new short[screenSize];
		ShortBuffer sb = ShortBuffer.wrap(sBuff);
		bitmap.copyPixelsToBuffer(sb);
		for (int i = 0; i < screenSize; ++i) {
			short v = sBuff[i];
			sBuff[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);
		bitmap.copy(Bitmap.Config.ARGB_8888, false);
		String path = Environment.getExternalStorageDirectory() + "/raindrops/devicebg/";
		String fileName = path + deviceId + ".jpeg";
		File tempFile = new File(fileName);
		// Any earlier background for this device is removed, so the new capture replaces it.
		if (tempFile.exists()) {
			tempFile.delete();
		}
		File dir = FileUtil.getDir(path);
		File file = new File(dir, deviceId + ".jpeg");
		try (BufferedOutputStream bous = new BufferedOutputStream(new FileOutputStream(file))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bous);
			bous.flush();
			bous.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves a snapshot named "img_" plus the current time, then reports CUTSUCCESS with its
	 * ImageInfo or CUTFAILED with no object.
	 */
	private void cutVideoPage(GL10 gl, int width, int height, String deviceId) {
		System.out.println("截图宽：" + width);
		System.out.println("截图高:" + height);
		int screenSize = width * height;
		ByteBuffer buff = ByteBuffer.allocateDirect(screenSize * 4);
		buff.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buff);
		int[] plaxBuff = new int[screenSize];
		buff.asIntBuffer().get(plaxBuff);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.setPixels(plaxBuff, screenSize - width, -width, 0, 0, width, height);
		short[] sBuff = new short[screenSize];
		ShortBuffer sb = ShortBuffer.wrap(sBuff);
		bitmap.copyPixelsToBuffer(sb);
		for (int i = 0; i < screenSize; ++i) {
			short v = sBuff[i];
			sBuff[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);
		bitmap.copy(Bitmap.Config.ARGB_8888, false);
		String path = Environment.getExternalStorageDirectory() + "/raindrops/image/";
		File dir = FileUtil.getDir(path);
		String user = HfApplication.getInstance().getPreference("userName");
		String time = getCurrentTime();
		File file = new File(dir, "img_" + time + ".jpeg");
		ImageInfo info = new ImageInfo();
		info.setTag("img");
		info.setCurrUser(user);
		info.setdId(deviceId);
		info.setTime("img_" + time);
		try (BufferedOutputStream bous = new BufferedOutputStream(new FileOutputStream(file))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bous);
			bous.flush();
			bous.close();
			Message m = new Message();
			m.what = Consts.CUTSUCCESS;
			m.obj = info;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			Message m = new Message();
			m.what = Consts.CUTFAILED;
			handler.sendMessage(m);
		}
	}

	/**
	 * Builds year-MM-dd!HH,mm,ss; Calendar.MONTH counts from 0, hence the +1.
	 */
	public String getCurrentTime() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + formatTime(c.get(Calendar.MONTH) + 1)
				+ "-" + formatTime(c.get(Calendar.DAY_OF_MONTH)) + "!" + formatTime(c.get(Calendar.HOUR_OF_DAY)) + "," + formatTime(c.get(Calendar.MINUTE))
				+ "," + formatTime(c.get(Calendar.SECOND));
	}

	private String formatTime(int t) {
		// Pads to two digits: 7 gives "07", 12 stays "12".
		return t >= 10 ? "" + t : "0" + t;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// The surface's own w and h are ignored; the stored static size is used, with its origin
		// at 0,0.
		nativeSetup(winId, 0, 0, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		System.out
				.println("onSurfaceCreated=======================");
		// Runs whenever a new GL context is created, so the native side is set up again after the
		// context is lost.
		nativeInit(winId);
	}

	public GLRenderer(int winId, int weight, int height, Handler handler, String deviceId) {
		this.winId = winId;
		// The weight parameter carries the width.
		GLRenderer.width = weight;
		GLRenderer.height = height;
		this.deviceId = deviceId;
		this.handler = handler;
	}

	/**
	 * Static, so it updates the shared size that all renderers use for capture, and it sets up the
	 * native viewport for any window id.
	 */
	public static void renderVideo(int win, int x, int y, int weight, int heigh) {
		System.out.println("~~~~~winId==" + win);
		width = weight;
		height = heigh;
		nativeSetup(win, x, y, weight, heigh);
	}

	public native static int nativeInit(int win);

	public native static int nativeSetup(int win, int x, int y, int width,
			int height);

	public static native void nativeDrawFrame(int win);
}
