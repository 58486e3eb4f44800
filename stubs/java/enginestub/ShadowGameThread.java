/*
 * STAND-IN for the native engine library "game" (not in this repository): a Robolectric shadow
 * for GameThread.runGame, the engine's main loop. Until the engine is told to stop, it handles
 * the UI thread's events and renders, about 60 times a second; then it returns.
 */
package enginestub;

import com.telvinix.sf.GameThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GameThread.class)
public class ShadowGameThread {
	private static final long FRAME_MILLIS = 16;

	@RealObject
	private GameThread realThread;

	@Implementation
	protected void runGame() {
		ShadowCAndroidApplication.start();
		while (!ShadowCAndroidApplication.isStopped()) {
			realThread.handleEvents();
			realThread.render();
			try {
				Thread.sleep(FRAME_MILLIS);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}
}
