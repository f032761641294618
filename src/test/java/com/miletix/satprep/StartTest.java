/*
 * Covers LoginActivity at launch: after a reset it shows the login page without an action bar, and
 * once a user is saved it goes straight on to PathActivity. The second test runs
 * Application.onCreate again to show the user is read back from storage rather than kept in
 * memory.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, with and without a stored user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
	}

	@Test
	public void withoutStoredUserShowsTheLoginPage() {
		// No user is set after the reset, so the activity stays open and loads the asset page.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		WebView webView = activity.findViewById(R.id.web_view);
		assertEquals("file:///android_asset/login.html", shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.getActionBar().isShowing());
		// orientationImage is read as a field, and its drawable must have been created from
		// checkmark_grey.
		assertEquals(R.drawable.checkmark_grey, shadowOf(activity.orientationImage.getDrawable()).getCreatedFromResId());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void storedUserSurvivesARestartAndGoesStraightToThePath() {
		UserRecord user = new UserRecord("customer-1");
		user.save();
		App.setUser(user);
		// A new process start reads the stored user back.
		Application app = RuntimeEnvironment.getApplication();
		app.onCreate();
		// A different object with the same username shows App.getUser() was loaded again, not kept
		// from setUser.
		assertNotSame(user, App.getUser());
		assertEquals("customer-1", App.getUser().username());

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		// With a user, the activity starts PathActivity and finishes during setup without ever
		// creating its web view, so that field stays null.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PathActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNull(activity.webView);
	}
}
