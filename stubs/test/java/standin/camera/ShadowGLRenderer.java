/*
 * Stand-in for the rendering natives of com.xc.hdscreen.view.GLRenderer (libPlatformPlayer's GL
 * part). Robolectric's GLSurfaceView draws nothing, so there is no frame to draw: the calls do
 * nothing and answer 0.
 */
package standin.camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.xc.hdscreen.view.GLRenderer")
public class ShadowGLRenderer {
	@Implementation
	protected static int nativeInit(int win) {
		return 0;
	}

	@Implementation
	protected static int nativeSetup(int win, int x, int y, int width, int height) {
		return 0;
	}

	@Implementation
	protected static void nativeDrawFrame(int win) {
	}
}
