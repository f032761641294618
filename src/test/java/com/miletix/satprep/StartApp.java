/*
 * Boots the app the way a launcher would: it resolves the package's launch intent, builds that
 * activity by class name through Robolectric, and prints the server property, the activity's
 * class, the last URL loaded in its web view and whether the action bar shows.
 */
package com.miletix.satprep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the launcher activity under Robolectric, with the
 * replacement server running, and prints what the first screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.resetApp();
		// A set stubs.server property means a server is already running; only when it is absent is
		// one started here, and the finally block stops only that one.
		boolean ownServer = System.getProperty("stubs.server") == null;
		if (ownServer) {
			TestSupport.startServer();
		}
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The launcher class is loaded by name and narrowed to Activity, so a launcher that is
			// not an Activity fails right here.
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			WebView webView = activity.findViewById(R.id.web_view);
			System.out.println("Server: " + System.getProperty("stubs.server"));
			System.out.println("Activity in front: " + activity.getClass().getSimpleName());
			System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
			System.out.println("Action bar showing: " + activity.getActionBar().isShowing());
		} finally {
			if (ownServer) {
				TestSupport.stopServer();
			}
		}
	}
}
