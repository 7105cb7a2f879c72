/*
 * Runs a one-shot code scan. The camera opens once the activity is resumed and the preview surface
 * exists. Each preview frame goes to a background decode thread while no earlier frame is still
 * being decoded, and the result comes back as a message to the main-thread handler. A failed frame
 * clears the decoding flag so the next frame is tried; the first success sets done, closes the
 * camera, beeps and finishes with the text. The camera is released in onPause and when the surface
 * is lost.
 */
package com.pellarel.rain.ui;

import java.io.IOException;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

/**
 * The code scanner. Shows the camera preview and decodes each preview frame until one holds a code,
 * then beeps and returns RESULT_OK with extra scan_result = the decoded text. Extra fromAdd (adding
 * a camera) or its absence (accepting a share) picks the texts.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	@InjectView(R.id.preview_view)private SurfaceView previewView;
	@InjectView(R.id.captureMessage)private TextView captureMessage;
	@InjectView(R.id.captureToBack)private ImageView captureToBack;
	@InjectView(R.id.captureTitle)private TextView captureTitle;
	@InjectView(R.id.captureBottom)private TextView captureBottom;
	@InjectView(R.id.bottom1)private TextView bottom1;
	@InjectView(R.id.bottom2)private TextView bottom2;
	private Camera camera;
	private int previewWidth;
	private int previewHeight;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume opens the camera only when
	 * it is true, since setPreviewDisplay needs a live surface.
	 */
	private boolean hasSurface = false;
	/** A frame is being decoded: later frames are skipped until it is done. */
	private volatile boolean decoding = false;
	/**
	 * Set by the first successful decode and never cleared. It stops openCamera and
	 * onPreviewFrame, and makes any later success message a no-op.
	 */
	private boolean done = false;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * One reader is shared by every decode; only the single decode thread uses it, and it is reset
	 * after each frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private MediaPlayer beepPlayer;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (getIntent().getBooleanExtra("fromAdd", false)) {
			captureTitle.setText(R.string.device_add_sc_title);
			captureMessage.setText(R.string.device_add_sc_message);
			captureBottom.setText(R.string.device_add_capture_bottom);
			bottom1.setVisibility(View.GONE);
			bottom2.setVisibility(View.GONE);
		} else {
			captureTitle.setText(R.string.device_conn_capture_title);
			captureMessage.setText(R.string.device_conn_capture_message);
			captureBottom.setVisibility(View.GONE);
		}
		captureToBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		handler = new MyHandler(Looper.myLooper());
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		initBeep();
		previewView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface)
			openCamera(previewView.getHolder());
	}

	@Override
	protected void onPause() {
		// The camera is released while paused so other apps can use it; onResume reopens it if the
		// surface still exists.
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// quit drops decode runnables still queued, but one already running still posts its
		// message to handler.
		decodeThread.quit();
		if (beepPlayer != null)
			beepPlayer.release();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	private void openCamera(SurfaceHolder holder) {
		// Guards against opening twice, since surfaceCreated and onResume can both call this, and
		// against reopening after a result.
		if (camera != null || done)
			return;
		try {
			camera = Camera.open();
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			// Rotates only the on-screen preview; the bytes passed to onPreviewFrame keep the
			// sensor orientation, and the decoder reads them as they are.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// No camera, or it is held by another app: the screen stays without a preview.
			e.printStackTrace();
			closeCamera();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is removed before stopping and releasing, so no frame arrives for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || done || data == null)
			return;
		// Set on the main thread and cleared only by a decode_failed message, so at most one frame
		// is queued or decoding at a time and frames arriving meanwhile are dropped. After a
		// success it stays true.
		decoding = true;
		final int width = previewWidth;
		final int height = previewHeight;
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				try {
					// Luminance is read from the whole frame with no crop and no mirroring: the
					// first width*height bytes are used, for example 640x480 = 307200 bytes.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
							0, 0, width, height, false);
					Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
					m.what = R.id.decode_succeeded;
					m.obj = result.getText();
				} catch (ReaderException e) {
					m.what = R.id.decode_failed;
				} catch (IllegalArgumentException e) {
					// The frame is smaller than the preview size says.
					m.what = R.id.decode_failed;
				} finally {
					// Reset whatever the outcome, so no state from this frame carries into the
					// next decode.
					reader.reset();
				}
				handler.sendMessage(m);
			}
		});
	}

	private void initBeep() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		beepPlayer = new MediaPlayer();
		beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			file.close();
			// The beep plays at a tenth of full volume on the music stream, which
			// setVolumeControlStream also ties to the volume keys.
			beepPlayer.setVolume(0.10f, 0.10f);
			beepPlayer.prepare();
		} catch (IOException e) {
			// On a failed load the player is released and set to null; the success path and
			// onDestroy both check for null and skip it.
			beepPlayer.release();
			beepPlayer = null;
		} catch (IllegalArgumentException e) {
			beepPlayer.release();
			beepPlayer = null;
		}
	}

	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				if (done)
					return;
				// Set first, so a second success message already queued returns at the check
				// above.
				done = true;
				closeCamera();
				if (beepPlayer != null)
					beepPlayer.start();
				Intent data = new Intent();
				data.putExtra("scan_result", (String) msg.obj);
				setResult(RESULT_OK, data);
				finish();
			} else if (msg.what == R.id.decode_failed) {
				decoding = false;
			}
		}
	}
}
