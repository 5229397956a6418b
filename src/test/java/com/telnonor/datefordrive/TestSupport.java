package com.telnonor.datefordrive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the backend replacement on loopback for a test and waits for the app's background replies. */
public class TestSupport {

	/**
	 * Also sets the application up again: the image loader keeps its first configuration for the whole JVM,
	 * so it is made anew for this test's application.
	 */
	public static BackendServer startBackend() {
		ImageLoader.getInstance().destroy();
		RuntimeEnvironment.getApplication().onCreate();
		BackendServer server = BackendServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		HttpProcess.sHttpClient = null;
		return server;
	}

	/** Signs in as a fresh state would: the saved openid and the process-wide user fields. */
	public static void resetUser() {
		Constants.UserInfo.openid = "";
		Constants.USER_INFO_MORE = null;
		Constants.NEW_MSG_TAG = null;
		Constants.LOCATION = "";
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds (the app's requests run on their own threads). */
	public static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
