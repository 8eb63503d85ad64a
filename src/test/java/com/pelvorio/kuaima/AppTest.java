package com.pelvorio.kuaima;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.pelvorio.host.CloudServer;
import com.pelvorio.host.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the job tests: the cloud server stand-in runs behind each test, and the app is started
 * from its manifest as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected CloudServer server;
	/** The activity in front, as far as the test has followed the app. */
	protected Activity front;

	@Before
	public void startServer() throws Exception {
		server = new CloudServer().start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher activity. */
	protected Activity startApp() {
		return front = Launcher.start();
	}

	/** Runs the app until an activity of the class is in front, for at most ms. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T waitFor(Class<T> cls, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Launcher.run(50);
			front = Launcher.current(front);
			if (cls.isInstance(front))
				return (T) front;
		}
		fail("expected " + cls.getSimpleName() + " in front, but is " + front.getClass().getSimpleName());
		return null;
	}
}
