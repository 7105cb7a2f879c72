/*
 * Tests the scan screen by feeding its camera synthetic NV21 preview frames. The fake surface
 * holder's callbacks are fired by hand so the activity opens and starts its camera, which is then
 * read from a private field. A blank frame must leave the screen open. A frame carrying a rendered
 * QR code must finish the screen with RESULT_OK, the encoded text in the "scan_result" extra, and
 * the camera released. frameWithQr builds the coded frame with ZXing's QR encoder.
 */
package com.pellarel.rain.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pellarel.smallraindrops.again.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

import support.AppTest;

public class CaptureActivityTest extends AppTest {

	/** A camera preview frame (NV21) of the given size showing the QR code of text. */
	private static byte[] frameWithQr(String text, int w, int h) throws Exception {
		// The code's side is half the frame height, so a 640x480 preview gets a 240x240 square
		// that leaves a white margin all round.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
		// NV21 stores a w*h luminance plane followed by interleaved chroma at half that size, so a
		// 640x480 frame needs 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// Luminance 0xff is white, so every pixel not overwritten below reads as background.
		Arrays.fill(frame, (byte) 0xff);
		// Centres the code; for 640x480 with a 240 side, left is 200 and top is 120.
		int left = (w - qr.getWidth()) / 2, top = (h - qr.getHeight()) / 2;
		// Each dark module becomes a luminance byte of 0 at row-major index (top + y) * w + left +
		// x, which always falls inside the first w*h bytes.
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y))
					frame[(top + y) * w + left + x] = 0;
		return frame;
	}

	@Test
	public void aPreviewFrameWithACodeIsReturnedAsScanResult() throws Exception {
		// The "fromAdd" extra is what the next assertion expects to switch the title to the
		// device-add scan title.
		final CaptureActivity activity = start(CaptureActivity.class, new Intent().putExtra("fromAdd", true));
		assertEquals(activity.getString(R.string.device_add_sc_title),
				((TextView) activity.findViewById(R.id.captureTitle)).getText().toString());
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric creates no real surface, so surfaceCreated is called by hand; the
		// isPreviewing assertion shows this is what starts the camera.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		// The activity keeps its camera in a private field, so reflection is the only way to reach
		// its shadow.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(activity);
		assertTrue(shadowOf(camera).isPreviewing());
		// Frames are sized from the camera's own preview size so their length matches what the
		// preview callback expects.
		Camera.Size size = camera.getParameters().getPreviewSize();

		// a blank frame decodes to nothing; a later one with a code ends the scan
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		// The pause lets any background decoding finish, and idling the main looper runs whatever
		// it posted, so the not-finishing check sees the blank frame's real outcome.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		final byte[] frame = frameWithQr("SN:5100000001234", size.width, size.height);
		// The coded frame is re-sent on every poll until the screen finishes, so the test does not
		// depend on which delivered frame gets decoded.
		waitUntil("the scan to end", () -> {
			shadowOf(camera).invokePreviewCallback(frame);
			return activity.isFinishing();
		});

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("SN:5100000001234", shadowOf(activity).getResultIntent().getStringExtra("scan_result"));
		assertTrue(shadowOf(camera).isReleased());
	}
}
