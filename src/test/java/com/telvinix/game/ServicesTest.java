/*
 * Exercises the Java services that the engine calls. Each engine-side call is posted to the game
 * thread as a FutureTask and awaited for up to 5 seconds. Meanwhile the test plays the host by
 * idling the main looper, clicking dialogs, and creating or sizing the video view's surface.
 * Robolectric's media player shadow gets a duration or a failure per data source, and game pack
 * slices are named by file and offset through a file descriptor transform. Video tests end by
 * checking that the frame is back to one child and the game view is visible.
 */
package com.telvinix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telvinix.sf.AudioTrack;
import com.telvinix.sf.MediaManager;
import com.telvinix.sf.StretchedVideoView;

import enginestub.Host;
import enginestub.ShadowCAndroidApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The services the engine calls from the game thread. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends EngineHarness {

	@Before
	public void start() {
		// The video is a static of MediaManager and would outlive the test's activity.
		ReflectionHelpers.setStaticField(MediaManager.class, "sVideoView", null);
		// Resets the shared video state along with the view, so a state left by one test cannot
		// steer the next.
		MediaManager.sVideoState = MediaManager.VIDEO_STATE_STOPPED;
		startGame(320, 470);
	}

	@Test
	public void textEditStoresFilteredTextOrCancels() throws Exception {
		// The dialog only shows once the main looper runs, so the looper is idled before the
		// dialog is looked up.
		onGameThread(() -> { MainActivity.showTextEdit("hello", true); return null; });
		idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("hello", input.getText().toString());
		// Spaces and the hyphen are filtered out, so "a b-1" is stored as "ab1" and the engine
		// reads that text when it gets onTextEdited(1).
		input.setText("a b-1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		awaitCall("onTextEdited(1)");
		assertEquals("ab1", ShadowCAndroidApplication.editedText());

		// Cancelling reports 0 and keeps the text stored by the previous edit.
		onGameThread(() -> { MainActivity.showTextEdit("x y", false); return null; });
		idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleMainLooper();
		awaitCall("onTextEdited(0)");
		assertEquals("ab1", MainActivity.getEditedText());

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// The keyboard calls are made from the test thread and take effect without idling the
		// looper.
		MainActivity.showOnScreenKeyboard();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		MainActivity.hideOnScreenKeyboard();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void expansionFilesAreFoundByPrefix() throws Exception {
		// The expansion directory exists after the call, and while it holds no file neither name
		// is found.
		String dir = onGameThread(MainActivity::getExpansionFilesDir);
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.welberex.paranormal.gplay.premium/", dir);
		assertTrue(new File(dir).isDirectory());
		assertEquals("", onGameThread(MainActivity::getMainExpansionFileName));
		assertEquals("", onGameThread(MainActivity::getPatchExpansionFileName));

		// Files are found by their main. or patch. prefix whatever the version number, and the
		// full path is returned.
		assertTrue(new File(dir, "main.3.com.welberex.paranormal.gplay.premium.obb").createNewFile());
		assertTrue(new File(dir, "patch.4.com.welberex.paranormal.gplay.premium.obb").createNewFile());
		assertEquals(dir + "main.3.com.welberex.paranormal.gplay.premium.obb", onGameThread(MainActivity::getMainExpansionFileName));
		assertEquals(dir + "patch.4.com.welberex.paranormal.gplay.premium.obb", onGameThread(MainActivity::getPatchExpansionFileName));
	}

	@Test
	public void pathsAndFactsForTheEngine() throws Exception {
		// The Android ID is set through the settings shadow so getUniqueUserId has a known value.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "user-42");
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), onGameThread(MainActivity.gameThread::getExternalsFilesDir));
		assertEquals(activity.getFilesDir().getAbsolutePath(), onGameThread(MainActivity.gameThread::getFilesDir));
		assertEquals(activity.getPackageResourcePath(), onGameThread(MainActivity.gameThread::getResourcesPackagePath));
		assertEquals(Locale.getDefault().getLanguage(), onGameThread(MainActivity.gameThread::getSystemLanguage));
		// The screen size is the size the harness gave the surface.
		assertArrayEquals(new int[] { 320, 470 }, onGameThread(MainActivity.gameThread::getScreenSize));
		// The saves directory lies under the files directory, ends with a slash and exists after
		// the call.
		String saves = onGameThread(activity::getSavesFileDir);
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/saves/", saves);
		assertTrue(new File(saves).isDirectory());
		assertEquals("user-42", ReflectionHelpers.callInstanceMethod(activity, "getUniqueUserId"));
	}

	@Test
	public void musicIsPreparedFromItsFileOrTheGamePack() throws Exception {
		// Music is looked up in the external files directory; the known file prepares with its
		// 5000 ms duration.
		File music = newExternalFile("theme.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		String missing = new File(activity.getExternalFilesDir(null), "missing.ogg").getAbsolutePath();
		// A data source that throws FileNotFoundException makes createMusic return null rather
		// than throw.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
		describeGamePack(100, 3000);

		MediaPlayer player = onGameThread(() -> MediaManager.createMusic("theme.ogg"));
		assertNotNull(player);
		assertEquals(5000, player.getDuration());
		assertNull(onGameThread(() -> MediaManager.createMusic("missing.ogg")));
		// createMusicfromGamePack takes an offset and a size in game.pack; offset 100 was
		// described with 3000 ms, while offset 7 has no media info and gives null.
		assertEquals(3000, onGameThread(() -> MediaManager.createMusicfromGamePack(100, 50)).getDuration());
		assertNull(onGameThread(() -> MediaManager.createMusicfromGamePack(7, 50)));
	}

	@Test
	public void videoPlaysOverTheGameViewUntilCompletion() throws Exception {
		onGameThread(() -> { MediaManager.setGlobalVideoVolume(0.5f); return null; });
		// The volume set before any video exists is applied to the new player, as getLeftVolume
		// shows.
		StretchedVideoView video = showVideo("intro.mp4", -1, 0);

		MediaPlayer player = ReflectionHelpers.getField(video, "mMediaPlayer");
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		assertEquals(2000, (int) onGameThread(MediaManager::getVideoDuration));

		// Advancing the main looper by the 2000 ms duration completes playback; the video view is
		// then removed, the game view shown again and isVideoPlaying false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		idleMainLooper();
		assertEquals(1, ((ViewGroup) activity.getView()).getChildCount());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertFalse(onGameThread(MediaManager::isVideoPlaying));
		// The surface may still change once the player is gone.
		Host.resizeSurface(video, 320, 470);
	}

	@Test
	public void videoThatFailsOrIsPausedOrDestroyedWhilePreparingIsReleased() throws Exception {
		File broken = newExternalFile("broken.mp4");
		// A broken data source makes preparation fail; the isVideoPlaying posted next waits on the
		// game thread until the video surface exists, then returns false, and the view is removed.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("corrupt"));
		onGameThread(() -> { MediaManager.createVideo("broken.mp4", -1, 0); return null; });
		idleMainLooper();
		FutureTask<Boolean> playing = new FutureTask<Boolean>(MediaManager::isVideoPlaying);
		MainActivity.gameThread.post(playing);
		// The video view is the frame's second child, after the game view.
		Host.createSurface((StretchedVideoView) ((ViewGroup) activity.getView()).getChildAt(1));
		assertFalse(playing.get(5, TimeUnit.SECONDS));
		idleMainLooper();
		assertEquals(1, ((ViewGroup) activity.getView()).getChildCount());
		assertEquals(View.VISIBLE, view.getVisibility());

		onGameThread(() -> { MediaManager.createVideo("intro.mp4", -1, 0); return null; });
		idleMainLooper();
		// Pausing the activity while the video is still preparing removes it as well.
		controller.pause();
		idleMainLooper();
		assertEquals(1, ((ViewGroup) activity.getView()).getChildCount());
		assertEquals(View.VISIBLE, view.getVisibility());
		controller.resume();

		onGameThread(() -> { MediaManager.createVideo("intro.mp4", -1, 0); return null; });
		idleMainLooper();
		// destroyVideo then isVideoPlaying on the game thread: the thread ends up waiting, and
		// only idling the main looper lets the task finish with false.
		playing = new FutureTask<Boolean>(() -> { MediaManager.destroyVideo(); return MediaManager.isVideoPlaying(); });
		MainActivity.gameThread.post(playing);
		awaitGameThreadWaiting();
		idleMainLooper();
		assertFalse(playing.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void interruptedWaitForAVideoNeitherSpinsNorEnds() throws Exception {
		File file = newExternalFile("intro.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		onGameThread(() -> { MediaManager.createVideo("intro.mp4", -1, 0); return null; });
		idleMainLooper();
		FutureTask<Boolean> playing = new FutureTask<Boolean>(MediaManager::isVideoPlaying);
		MainActivity.gameThread.post(playing);
		Thread game = awaitGameThreadWaiting();
		// An interrupted wait must stay WAITING over ten samples, neither busy looping nor
		// returning; once the surface exists and is sized the wait ends and reports true.
		game.interrupt();
		sleep(100);
		for (int i = 0; i < 10; i++) {
			assertEquals(Thread.State.WAITING, game.getState());
			sleep(5);
		}
		StretchedVideoView video = (StretchedVideoView) ((ViewGroup) activity.getView()).getChildAt(1);
		Host.createSurface(video);
		Host.resizeSurface(video, 320, 470);
		idleMainLooper();
		assertTrue(playing.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void videoResumesWhereItWasPaused() throws Exception {
		StretchedVideoView video = showVideo("intro.mp4", -1, 0);
		// The video plays 400 ms, then the activity pauses and the video surface is recreated;
		// after resume playback continues from 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		controller.pause();
		Host.destroySurface(video);
		Host.createSurface(video);
		Host.resizeSurface(video, 320, 470);
		controller.resume();
		idleMainLooper();
		assertEquals(400, (int) onGameThread(MediaManager::getVideoTime));
		assertTrue(onGameThread(MediaManager::isVideoPlaying));

		// destroyVideo removes the view and shows the game view again.
		onGameThread(() -> { MediaManager.destroyVideo(); return null; });
		idleMainLooper();
		assertEquals(1, ((ViewGroup) activity.getView()).getChildCount());
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void videoFromTheGamePackPlaysItsSlice() throws Exception {
		// The slice starts at offset 4096 and is 1024 bytes long; the offset picks the 1500 ms
		// info described for the pack, not the 2000 ms registered for the file path.
		describeGamePack(4096, 1500);
		showVideo("game.pack", 4096, 1024);
		assertEquals(1500, (int) onGameThread(MediaManager::getVideoDuration));
	}

	@Test
	public void pcmAudioPlaysAndNeverThrows() throws Exception {
		// The sf AudioTrack is used like the platform class; a valid track writes the whole buffer
		// and sets the volume with SUCCESS.
		int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		assertTrue(size > 0);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, size, android.media.AudioTrack.MODE_STREAM);
		track.play();
		assertEquals(size, track.write(new byte[size], 0, size));
		assertEquals(android.media.AudioTrack.SUCCESS, track.setStereoVolume(0.5f, 0.5f));
		track.pause();
		track.stop();
		track.release();

		// A sample rate of -1 gives a track that cannot play: write and setStereoVolume report
		// ERROR_INVALID_OPERATION, and pause, stop and release still return without throwing.
		AudioTrack broken = new AudioTrack(AudioManager.STREAM_MUSIC, -1, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, size, android.media.AudioTrack.MODE_STREAM);
		broken.play();
		assertEquals(android.media.AudioTrack.ERROR_INVALID_OPERATION, broken.write(new byte[size], 0, size));
		assertEquals(android.media.AudioTrack.ERROR_INVALID_OPERATION, broken.setStereoVolume(0.5f, 0.5f));
		broken.pause();
		broken.stop();
		broken.release();
	}

	@Test
	public void linkOpensABrowserAndMessageShowsADialog() throws Exception {
		// showLink starts an ACTION_VIEW intent for the address, and showMessage shows a dialog
		// with the title and text, each once the main looper runs.
		onGameThread(() -> { MainActivity.gameThread.showLink("https://example.org/help"); return null; });
		idleMainLooper();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/help"), intent.getData());

		onGameThread(() -> { MainActivity.gameThread.showMessage("Oops", "Save failed"); return null; });
		idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Oops", shadowOf(dialog).getTitle().toString());
		assertEquals("Save failed", shadowOf(dialog).getMessage().toString());
	}

	/**
	 * createVideo as the engine calls it, then the host's part: the video view's surface, and the
	 * player prepared, while the game thread waits in isVideoPlaying.
	 */
	private StretchedVideoView showVideo(String name, int offset, int size) throws Exception {
		File file = newExternalFile(name);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		onGameThread(() -> { MediaManager.createVideo(name, offset, size); return null; });
		idleMainLooper();
		ViewGroup frame = (ViewGroup) activity.getView();
		StretchedVideoView video = (StretchedVideoView) frame.getChildAt(1);
		// While a video is shown the game view is INVISIBLE.
		assertEquals(View.INVISIBLE, view.getVisibility());

		// isVideoPlaying is posted before the surface exists, so it waits on the game thread until
		// the host creates and sizes the video surface and the main looper prepares the player.
		FutureTask<Boolean> playing = new FutureTask<Boolean>(MediaManager::isVideoPlaying);
		MainActivity.gameThread.post(playing);
		Host.createSurface(video);
		Host.resizeSurface(video, 320, 470);
		idleMainLooper();
		assertTrue(playing.get(5, TimeUnit.SECONDS));
		return video;
	}

	/** Returns the game thread once it waits, as it does in waitForVideo. */
	private static Thread awaitGameThreadWaiting() {
		// Polls every millisecond, with no limit, until the game thread is WAITING.
		Thread game = ReflectionHelpers.getField(MainActivity.gameThread, "mThread");
		while (game.getState() != Thread.State.WAITING) {
			sleep(1);
		}
		return game;
	}

	private void describeGamePack(int offset, int duration) throws IOException {
		newExternalFile("game.pack");
		// Maps a file descriptor read at an offset to a name such as game.pack@4096, so media info
		// can be registered per slice.
		DataSource.setFileDescriptorTransform((fd, at) -> "game.pack@" + at);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("game.pack@" + offset), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	private File newExternalFile(String name) throws IOException {
		File file = new File(activity.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The content is 8192 zero bytes; playback outcomes come from the media info
			// registered for the path.
			out.write(new byte[8192]);
		}
		return file;
	}

	private static void idleMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A task that does not finish within 5 seconds fails with TimeoutException, and an exception
	 * thrown inside it surfaces as ExecutionException.
	 */
	private static <T> T onGameThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		MainActivity.gameThread.post(task);
		return task.get(5, TimeUnit.SECONDS);
	}
}
