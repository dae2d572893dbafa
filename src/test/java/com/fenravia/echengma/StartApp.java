/*
 * Launches the main activity under Robolectric with the backend replacement running, waits until
 * its home screen shows the 月销售 text, then prints every shown, non-empty text in the view tree and
 * stops the server.
 */
package com.fenravia.echengma;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Server;

/**
 * Starts the app: MainActivity under Robolectric, its host, against the backend replacement,
 * and prints the texts on the home screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Server server = Backend.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait is needed because the home screen is only printed once 月销售 appears; printing
		// straight after setup could show a screen without it.
		Backend.waitFor(() -> texts(activity.getWindow().getDecorView(), new StringBuilder()).indexOf("月销售") >= 0);
		System.out.println("== SD home screen:\n" + texts(activity.getWindow().getDecorView(), new StringBuilder()));
		server.stop();
	}

	/**
	 * Walks the tree depth first: a shown TextView with text adds one line, and a ViewGroup
	 * recurses into its children in index order, all appending to the one builder that is
	 * returned.
	 */
	private static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
