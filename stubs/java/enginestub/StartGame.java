/*
 * Start command for the game under Robolectric with the STAND-IN engine: it starts the launcher
 * activity, does the host's part (the game view's surface created, then sized to the display),
 * lets the engine run some frames, prints what the engine received and ends the game as the
 * engine does, through GameThread.stopGame, which exits the process.
 */
package enginestub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinix.sf.GameView;
import com.telvinix.sf.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
	private static final int FRAMES = 60;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(StartGame.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(1);
	}

	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		MainActivity activity = Robolectric.buildActivity(com.telvinix.game.MainActivity.class).setup().get();
		GameView view = Host.gameView(activity);
		Host.createSurface(view);
		Host.resizeSurface(view, MainActivity.metrics.widthPixels, MainActivity.metrics.heightPixels);
		for (int i = 0; i < 500 && ShadowCAndroidApplication.frames() < FRAMES; i++) {
			Thread.sleep(10);
		}
		System.out.println("The engine received:");
		for (String call : ShadowCAndroidApplication.calls()) {
			System.out.println("  " + call);
		}
		System.out.println("Frames drawn: " + ShadowCAndroidApplication.frames());
		MainActivity.gameThread.stopGame();
		shadowOf(Looper.getMainLooper()).idle();
		throw new AssertionError("stopGame did not end the process");
	}
}
