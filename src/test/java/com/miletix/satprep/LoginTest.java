/*
 * Drives the login screen's click handlers against the local server, which the class starts once
 * and stops after all tests. Each test then checks the user held by App and stored in the
 * database, the next activity started, the last URL sent to the page, and any coachmark or toast.
 * Every test resets the app. Accounts come from TestSupport.signIn with a unique e-mail and are
 * signed out again, so the screen always opens with no user. Success paths idle the main looper
 * before asserting; error paths read the coachmark at once.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Logging in, signing up, password reset, Facebook login and the login page chrome. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Grows with each address made, so two addresses differ even if nanoTime repeats.
	 */
	private static int count;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() {
		TestSupport.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
	}

	@Test
	public void logInSavesTheUserWithItsProfileAndOpensThePath() throws Exception {
		String email = newEmail();
		// The account exists on the server with the password "secret", and no one is signed in.
		String id = accountFor(email);
		LoginActivity activity = open().get();

		activity.onLoginClick(email, "secret");
		TestSupport.idle();

		// The e-mail comes only from the profile (GET self), not from the login reply.
		assertEquals(id, App.getUser().username());
		assertEquals(email, App.getUser().email());
		assertEquals(email, UserRecord.load(id).email());
		assertOpenedThePath(activity);
	}

	@Test
	public void signUpSavesTheNewUserAndOpensThePath() {
		String email = newEmail();
		LoginActivity activity = open().get();

		// A non-ASCII password tests the encoding on the way to the server; the second login below
		// succeeds only if it arrived unchanged.
		activity.onSignupClick(email, "p\u00e4ssw\u00f6rd");
		TestSupport.idle();

		assertEquals(email, App.getUser().email());
		assertEquals(email, UserRecord.load(App.getUser().username()).email());
		assertOpenedThePath(activity);

		// The password reached the server intact: logging in with it works.
		App.setUser(null);
		activity = open().get();
		activity.onLoginClick(email, "p\u00e4ssw\u00f6rd");
		TestSupport.idle();
		assertEquals(email, App.getUser().email());
		assertOpenedThePath(activity);
	}

	@Test
	public void passwordResetToastsTheServersMessage() throws Exception {
		String email = newEmail();
		accountFor(email);
		LoginActivity activity = open().get();

		activity.onResetPasswordClick(email);
		TestSupport.idle();

		// The toast shows the server's own message, with the e-mail in it, rather than a resource
		// string.
		assertEquals("Password reset instructions were sent to " + email + ".", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:doPasswordResetSuccess();", lastUrl(activity));
		// A successful reset shows no coachmark.
		assertNull(TestSupport.coachmark(activity));
	}

	@Test
	public void facebookLoginGoesThroughTheSessionToThePath() {
		LoginActivity activity = open().get();

		// This login goes through a session rather than an e-mail and password, so the check is a
		// non-empty API key that matches the stored row.
		activity.onFacebookLoginClick();
		TestSupport.idle();

		UserRecord user = App.getUser();
		assertFalse(user.apiKey().isEmpty());
		assertEquals(user.apiKey(), UserRecord.load(user.username()).apiKey());
		assertOpenedThePath(activity);
	}

	@Test
	public void pageChromeFollowsTheSubScreensAndTheOrientation() {
		ActivityController<LoginActivity> controller = open();
		LoginActivity activity = controller.get();

		// Opening a sub-screen shows the action bar; back then resets the page and hides the bar
		// instead of leaving the screen.
		activity.onNewClick();
		TestSupport.idle();
		assertTrue(activity.getActionBar().isShowing());
		activity.onBackPressed();
		assertEquals("javascript:resetDisplay();", lastUrl(activity));
		assertFalse(activity.getActionBar().isShowing());
		assertFalse(activity.isFinishing());

		activity.onReturningClick();
		TestSupport.idle();
		assertTrue(activity.getActionBar().isShowing());
		// Clears the last URL so the resetDisplay check below passes only if the home item sends
		// it again.
		activity.webView.loadUrl("about:blank");
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals("javascript:resetDisplay();", lastUrl(activity));
		assertFalse(activity.getActionBar().isShowing());

		// Copies the current configuration so only the orientation changes. Landscape gives the
		// blue checkmark and portrait the grey one, each with its matching page call.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		assertEquals(R.drawable.checkmark_blue, shadowOf(activity.orientationImage.getDrawable()).getCreatedFromResId());
		assertEquals("javascript:orientationLandscape();", lastUrl(activity));
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		assertEquals(R.drawable.checkmark_grey, shadowOf(activity.orientationImage.getDrawable()).getCreatedFromResId());
		assertEquals("javascript:orientationPortrait();", lastUrl(activity));

		// With the bar hidden, back leaves the page.
		activity.onBackPressed();
		// This second back, with the bar hidden, ends the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordOrEmptyEmailIsALoginError() throws Exception {
		String email = newEmail();
		accountFor(email);
		LoginActivity activity = open().get();

		activity.onLoginClick(email, "wrong");
		assertLoginError(activity);
		// Closes the first error coachmark and blanks the page, so the second attempt's coachmark
		// and URL are its own and not left over from the first.
		TestSupport.closeCoachmark(activity);
		activity.webView.loadUrl("about:blank");

		// An empty e-mail is rejected the same way as a wrong password.
		activity.onLoginClick("", "secret");
		assertLoginError(activity);
	}

	@Test
	public void takenEmailIsASignupError() throws Exception {
		String email = newEmail();
		accountFor(email);
		LoginActivity activity = open().get();

		activity.onSignupClick(email, "other");

		// A taken e-mail shows the signup coachmark and signs no one in.
		assertEquals(activity.getString(R.string.coachmark_signup_error), TestSupport.coachmark(activity));
		assertNull(App.getUser());
	}

	@Test
	public void unknownEmailIsAPasswordResetError() {
		LoginActivity activity = open().get();

		activity.onResetPasswordClick(newEmail());

		assertEquals(activity.getString(R.string.coachmark_password_reset_error), TestSupport.coachmark(activity));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerIsANetworkError() throws Exception {
		// Keeps the server address so the finally block can restore it for the other tests in the
		// class.
		String server = System.getProperty("stubs.server");
		int closedPort;
		// Binds any free port and closes it at once, so nothing is listening there when the login
		// connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("stubs.server", "http://127.0.0.1:" + closedPort);
		try {
			LoginActivity activity = open().get();

			activity.onLoginClick(newEmail(), "secret");

			// The failed connection shows the network coachmark and leaves no user.
			assertEquals(activity.getString(R.string.coachmark_network_error), TestSupport.coachmark(activity));
			assertNull(App.getUser());
		} finally {
			System.setProperty("stubs.server", server);
		}
	}

	private static String newEmail() {
		// Prefix, counter and nanoTime give a fresh address on every call, because accounts stay
		// on the server across tests.
		return "login" + (++count) + "-" + System.nanoTime() + "@example.com";
	}

	/** An account on the server with the password "secret", the app left signed out; its id. */
	private static String accountFor(String email) throws Exception {
		String id = TestSupport.signIn(email).username();
		App.setUser(null);
		return id;
	}

	private static ActivityController<LoginActivity> open() {
		// setup takes the activity through create, start and resume, so its page and handlers are
		// ready.
		return Robolectric.buildActivity(LoginActivity.class).setup();
	}

	private static String lastUrl(LoginActivity activity) {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	private static void assertLoginError(LoginActivity activity) {
		// A login error shows the login coachmark, sends doLoginError to the page and leaves no
		// user.
		assertEquals(activity.getString(R.string.coachmark_login_error), TestSupport.coachmark(activity));
		assertEquals("javascript:doLoginError();", lastUrl(activity));
		assertNull(App.getUser());
	}

	private static void assertOpenedThePath(LoginActivity activity) {
		// Success starts the path screen and finishes the login screen.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PathActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
