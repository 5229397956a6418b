/*
 * Starts the backend replacement, launches the launcher activity under Robolectric and prints what
 * its screen shows, then stops the backend. start drives the run, and print walks the window's
 * decor view depth-first, one line per visible view, with each level indented two spaces deeper.
 * safeName turns a view id into its resource entry name.
 */
package com.telnonor.datefordrive;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrato.index.ui.AppEnterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.BackendServer;

/**
 * The app's start (README): the backend replacement on loopback, then the launcher activity in Robolectric,
 * printing what its screen shows. Not part of the test run (no Test in its name).
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		BackendServer server = TestSupport.startBackend();
		System.out.println("Backend replacement on 127.0.0.1:" + server.port());
		Activity activity = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
		server.stop();
	}

	/**
	 * A view that is not VISIBLE is skipped together with its whole subtree, because the return
	 * comes before the child loop.
	 */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Ids of zero or below, such as View.NO_ID (-1), get no name, so safeName is only asked
		// for real ids.
		String id = view.getId() > 0 ? safeName(view) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView || !id.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	static String safeName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
