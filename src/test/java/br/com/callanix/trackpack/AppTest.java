/*
 * Before each test, AsyncTasks are made to run on the calling thread and a new LoopbackServer is
 * created; after the test, the server is closed. The helpers drain the main looper, reach the
 * default preferences and wait for an image view to get its drawable.
 */
package br.com.callanix.trackpack;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Screens under Robolectric: background tasks run at once, and every carrier host is answered by
 * a loopback server (404 unless a test says otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected LoopbackServer server;

	@Before
	public void startApp() throws Exception {
		// With Runnable::run as the executor, a task's background work runs immediately on the
		// thread that calls execute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new LoopbackServer();
	}

	@After
	public void stopApp() {
		server.close();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The resource an image view shows, once a loading thread has given it one. */
	protected static int shownResource(ImageView view) throws InterruptedException {
		// Polls up to 200 times at 10 ms, about two seconds, idling the main looper each time so
		// that a posted image update can run. A result of 0 means none arrived.
		for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		Drawable drawable = view.getDrawable();
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}
}
