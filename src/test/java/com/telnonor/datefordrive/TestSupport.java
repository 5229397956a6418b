package com.telnonor.datefordrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.config.TokenKeeper;
import com.telnonor.http.HttpProcess;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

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
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.securePort()));
		try {
			System.setProperty("javax.net.ssl.trustStore", BackendServer.keyStore().getPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		System.setProperty("javax.net.ssl.trustStorePassword", BackendServer.KEYSTORE_PASSWORD);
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

	/** Sends one request and returns the object its reply carries. */
	public static Object call(Consumer<Handler> request) {
		final Message[] reply = new Message[1];
		request.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = Message.obtain(msg);
			}
		});
		waitFor(() -> reply[0] != null);
		return reply[0].obj;
	}

	/** Waits until every request sent so far has been answered (HttpProcess runs each on a new thread). */
	public static void settle() {
		waitFor(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (t.getKey().getName().startsWith("Thread-") && (t.getValue().length == 0
						|| Arrays.toString(t.getValue()).contains("com.telnonor.http.HttpProcess"))) {
					return false;
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in as the app keeps a user: the openid and its saved copy ("" signs out). */
	public static void signIn(String openid) {
		Constants.UserInfo.openid = openid;
		TokenKeeper.writeAccessToken(RuntimeEnvironment.getApplication());
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
