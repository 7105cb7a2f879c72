package com.xc.hdscreen.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

/**
 * The video surface of one play window. It installs a GLRenderer for the window, whose native
 * side draws the decoded frames; a frame is drawn when the player asks for it
 * (PlatFormMediaPlayer.drawFrame calls requestRender).
 */
public class GLPlayView extends GLSurfaceView {

	public GLPlayView(Context context, int winId, int width, int height, Handler handler, String deviceId) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new GLRenderer(winId, width, height, handler, deviceId));
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
