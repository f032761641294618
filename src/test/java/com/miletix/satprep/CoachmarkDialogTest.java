/*
 * Drives the coachmark dialog through its static trigger methods on a live host activity, then
 * checks three things: what sits under the dialog's fragment tag, which content the dialog was
 * created with, and which callback id reaches the host when the close button is clicked. setUp
 * resets the app and stores and sets a user before building the host, so every trigger runs with a
 * signed-in user. The helpers shown, shownContent and close each idle the main looper first, so
 * committed fragment transactions are visible. close expects a dialog to be showing.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Coachmarks, once per user or always, one at a time. */
@RunWith(RobolectricTestRunner.class)
public class CoachmarkDialogTest {

	/** An activity that takes the close callback, as the training screen does. */
	public static class Host extends Activity implements CoachmarkDialog.CoachmarkDismissedListener {
		/**
		 * Callback ids in arrival order; a test compares its toString, so a single close with id X
		 * reads "[X]".
		 */
		final ArrayList<String> dismissed = new ArrayList<>();

		@Override
		public void onCoachmarkDismissed(String callbackId) {
			dismissed.add(callbackId);
		}
	}

	private Host activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		UserRecord user = new UserRecord("coach-user");
		user.save();
		App.setUser(user);
		activity = Robolectric.buildActivity(Host.class).setup().get();
	}

	/**
	 * Idles first because the dialog fragment is added by a transaction that runs only on the main
	 * looper; returns null when no coachmark is shown.
	 */
	private DialogFragment shown() {
		TestSupport.idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("coachmark_dialog_fragment");
	}

	private String shownContent() {
		DialogFragment fragment = shown();
		// Reads back the text the dialog was created with, or null when none is shown, so a test
		// can tell which of two triggers won.
		return fragment != null ? fragment.getArguments().getString("ARG_CONTENT") : null;
	}

	private void close() {
		// Clicks the dialog's own close button, then idles so the removal and the host callback
		// both land before the next assertion; throws if no dialog is shown.
		shown().getDialog().findViewById(R.id.buttonCoachmarkClose).performClick();
		TestSupport.idle();
	}

	@Test
	public void coachmarkShowsItsContentAndItsCloseButtonCallsBack() {
		CoachmarkDialog.triggerChapterEnd(activity, "COACHMARK_CHAPTER_END");

		DialogFragment fragment = shown();
		assertTrue(fragment.getDialog().isShowing());
		WebView webView = fragment.getDialog().findViewById(R.id.webViewCoachmark);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		assertTrue(page.data.contains(activity.getString(R.string.coachmark_chapter_complete)));
		// The template's placeholder must be replaced before the page is loaded, not passed
		// through.
		assertFalse(page.data.contains("$CONTENT$"));

		close();
		assertEquals("[COACHMARK_CHAPTER_END]", activity.dismissed.toString());
		assertNull(shown());
	}

	@Test
	public void errorCoachmarksShowEveryTimeButOnlyOneAtATime() {
		String networkError = activity.getString(R.string.coachmark_network_error);
		// The second is asked for before the first is committed: it is not shown.
		CoachmarkDialog.triggerNetworkErrorCoachmark(activity);
		CoachmarkDialog.triggerLoginErrorCoachmark(activity);
		// Only the first trigger's content is on screen; the login error never replaced it.
		assertEquals(networkError, shownContent());

		close();

		// An error coachmark shows again each time.
		CoachmarkDialog.triggerNetworkErrorCoachmark(activity);
		// After closing, the same error trigger shows its content again.
		assertEquals(networkError, shownContent());
	}

	@Test
	public void mathCoachmarkShowsOnItsSecondTriggerOnly() {
		CoachmarkDialog.triggerMathCoachmark(activity);
		// The first math trigger shows nothing; the second shows it; after that close, a third
		// shows nothing again.
		assertNull(shownContent());
		CoachmarkDialog.triggerMathCoachmark(activity);
		assertEquals(activity.getString(R.string.coachmark_math), shownContent());
		close();
		CoachmarkDialog.triggerMathCoachmark(activity);
		assertNull(shownContent());
	}
}
