package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pellarel.rain.service.CheckNetWorkService;
import com.pellarel.smallraindrops.again.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/** A camera preview frame (NV21) of the given size showing the QR code of text. */
	private static byte[] frameWithQr(String text, int w, int h) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0xff);
		int left = (w - qr.getWidth()) / 2, top = (h - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y))
					frame[(top + y) * w + left + x] = 0;
		return frame;
	}

	@Test
	public void aPreviewFrameWithACodeIsReturnedAsScanResult() throws Exception {
		// BaseActivity binds the network watch service
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckNetWorkService.class),
				Robolectric.setupService(CheckNetWorkService.class).onBind(null));
		Intent in = new Intent().putExtra("fromAdd", true);
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, in).setup().get();
		assertEquals(activity.getString(R.string.device_add_sc_title),
				((TextView) activity.findViewById(R.id.captureTitle)).getText().toString());
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(activity);
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();

		// a blank frame decodes to nothing; the next one with a code ends the scan
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		waitForMain(activity, 1000);
		shadowOf(camera).invokePreviewCallback(frameWithQr("SN:5100000001234", size.width, size.height));
		waitForMain(activity, 10000);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("SN:5100000001234", shadowOf(activity).getResultIntent().getStringExtra("scan_result"));
		assertTrue(shadowOf(camera).isReleased());
	}

	private static void waitForMain(Activity activity, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
