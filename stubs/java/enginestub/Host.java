/*
 * STAND-IN for the host's window system: Robolectric gives a SurfaceView no real surface, so this
 * makes a view's surface (the game view's, the video view's) exist, sizes it and takes it away
 * through the view's own SurfaceHolder callbacks, as Android does.
 */
package enginestub;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.telvinix.sf.GameView;
import com.telvinix.sf.MainActivity;

import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.util.ArrayList;

public final class Host {
	private Host() {
	}

	public static GameView gameView(MainActivity activity) {
		return (GameView) ((ViewGroup) activity.getView()).getChildAt(0);
	}

	/**
	 * Only surfaceCreated is sent here, whereas Android always follows it with surfaceChanged;
	 * here that takes resizeSurface.
	 */
	public static void createSurface(SurfaceView view) {
		FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	public static void resizeSurface(SurfaceView view, int width, int height) {
		FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(holder.getRequestedFormat(), width, height);
	}

	public static void destroySurface(SurfaceView view) {
		FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
	}
}
