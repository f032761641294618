/*
 * Opens the path screen after a TestSupport sign-in and checks the chapters it gets. openPath runs
 * every queued service, so the fetch from the local server and the database writes finish before
 * the checks. pageState parses the JSON the activity last passed to the page through initState.
 * Section clicks, back presses, the profile result, the test-date dialog and the page-ready call
 * each change that state or start another activity, so the tests idle or run services after each.
 * The path coachmark is checked once per user, and a bad API key checks the content error.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The path, with its chapters fetched from the replacement server and stored. */
@RunWith(RobolectricTestRunner.class)
public class PathActivityTest {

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

	/** The path as the app opens it after a login, with every service request it starts run. */
	private static PathActivity openPath() {
		// Without runServices the fetch and the storing would still be queued and no chapters
		// would exist yet.
		PathActivity activity = Robolectric.buildActivity(PathActivity.class).setup().get();
		TestSupport.runServices();
		return activity;
	}

	/** The state that the activity last pushed to the page through initState. */
	private static JSONObject pageState(PathActivity activity) throws Exception {
		// Assumes initState was the last URL loaded; if not, the assertion message shows the URL.
		String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
		String prefix = "javascript:initState(JSON.stringify(";
		assertTrue(url, url.startsWith(prefix) && url.endsWith("));"));
		// Drops the prefix and the trailing three characters "));" to leave the JSON text;
		// "javascript:initState(JSON.stringify({...}));" gives "{...}".
		return new JSONObject(url.substring(prefix.length(), url.length() - 3));
	}

	@Test
	public void pathShowsTheChaptersFetchedFromTheServer() throws Exception {
		TestSupport.signIn("path-chapters@example.com");
		PathActivity activity = openPath();

		// Stored through DatabaseService: the chapters, and each chapter's questions in order.
		MiletixDatabase db = MiletixDatabase.getHelper();
		// Five chapters in all; chapter 1 holds three questions, with question 3 last.
		assertEquals(5, db.getChapters().size());
		ArrayList<QuestionRecord> questions = db.getChapterQuestions("/api/v1/chapter/1/");
		assertEquals(3, questions.size());
		assertEquals("/api/v1/question/3/", questions.get(2).uri());

		// Until a section is chosen, the state's section is null.
		assertTrue(pageState(activity).isNull("section"));
		activity.onWritingClick();
		TestSupport.idle();
		JSONObject state = pageState(activity);
		assertEquals("WRITING", state.getString("section"));
		assertEquals("Writing", state.getString("title"));
		JSONArray chapters = state.getJSONArray("chapters");
		assertEquals(2, chapters.length());
		assertEquals("Writing Basics", chapters.getJSONObject(0).getString("title"));
		// total counts the stored questions, and answered is 0 for a new user.
		assertEquals(3, chapters.getJSONObject(0).getInt("total"));
		assertEquals(0, chapters.getJSONObject(0).getInt("answered"));
		assertFalse(chapters.getJSONObject(0).getBoolean("timed"));
		assertEquals("Writing Sprint", chapters.getJSONObject(1).getString("title"));
		assertTrue(chapters.getJSONObject(1).getBoolean("timed"));

		activity.onReadingClick();
		TestSupport.idle();
		assertEquals("Reading: Lighthouses", pageState(activity).getJSONArray("chapters").getJSONObject(0).getString("title"));
		// A page reload pushes the section shown again.
		activity.onPageReady();
		TestSupport.idle();
		// The last section picked was reading, which the state names PASSAGE.
		assertEquals("PASSAGE", pageState(activity).getString("section"));
	}

	@Test
	public void chapterOpensInTrainingAndBackReturnsToTheSections() throws Exception {
		TestSupport.signIn("path-open@example.com");
		PathActivity activity = openPath();

		activity.onMathClick();
		TestSupport.idle();
		// Row 0 of the math section.
		activity.onChapterClick(0);
		TestSupport.idle();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrainingActivity.class.getName(), intent.getComponent().getClassName());
		ChapterRecord chapter = intent.getParcelableExtra(TrainingActivity.EXTRA_CHAPTER);
		assertEquals("Math Warm-Up", chapter.title());
		assertEquals(3, chapter.totalQuestions());
		// The chapter travels as a parcelable extra and its question type as a serializable one.
		assertEquals(QuestionRecord.Type.MATH, intent.getSerializableExtra(QuestionActivity.EXTRA_QUESTION_TYPE));

		// The first back returns to the section list and clears the section; the second ends the
		// screen.
		activity.onBackPressed();
		assertTrue(pageState(activity).isNull("section"));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signOutFromTheProfileGoesBackToTheLogin() throws Exception {
		UserRecord user = TestSupport.signIn("path-signout@example.com");
		PathActivity activity = openPath();

		activity.onProfileClick();
		TestSupport.idle();
		// The profile is started for a result, which the test feeds back below through
		// receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ProfileActivity.class.getName(), request.intent.getComponent().getClassName());

		// Back from the profile without signing out keeps the user on the path.
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
		assertSame(user, App.getUser());
		assertFalse(activity.isFinishing());

		// The sign-out result clears the user, opens the login screen and ends this one.
		shadowOf(activity).receiveResult(request.intent, ProfileActivity.RESULT_SIGNOUT, null);
		assertNull(App.getUser());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void chosenTestDateIsSavedOnTheUserAndSent() throws Exception {
		UserRecord user = TestSupport.signIn("path-date@example.com");
		PathActivity activity = openPath();

		// OK with no row checked changes nothing.
		activity.onTestDateClick();
		TestSupport.idle();
		// The dialog is found by its fragment tag only after idle has committed it.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("TEST_DATE_DIALOG_FRAGMENT")).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.runServices();
		// Confirming with nothing checked leaves the date empty locally and null on the server.
		assertEquals("", App.getUser().satTestDate());
		assertTrue(TestSupport.serverProfile().isNull("SAT_test_date"));

		activity.onTestDateClick();
		TestSupport.idle();
		dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("TEST_DATE_DIALOG_FRAGMENT")).getDialog();
		assertEquals("May 1, 2027", dialog.getListView().getItemAtPosition(1).toString());
		// Checks row 1 through the list view, then confirms.
		dialog.getListView().setItemChecked(1, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.runServices();

		// The chosen date reaches the page state, the stored user and the server profile in the
		// same text form.
		assertEquals("2027-05-01", pageState(activity).getString("testDate"));
		assertEquals("2027-05-01", UserRecord.load(user.id()).satTestDate());
		assertEquals("2027-05-01", TestSupport.serverProfile().getString("SAT_test_date"));

		// The stored date's row is checked when the dialog opens again.
		activity.onTestDateClick();
		TestSupport.idle();
		dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("TEST_DATE_DIALOG_FRAGMENT")).getDialog();
		// The saved date's row is checked when the dialog opens again.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
	}

	@Test
	public void pathCoachmarkShowsOncePerUserAndChaptersAreFetchedOnce() throws Exception {
		String pathCoachmark = RuntimeEnvironment.getApplication().getString(R.string.coachmark_path);
		TestSupport.signIn("path-coach-1@example.com");
		PathActivity first = openPath();
		assertEquals(pathCoachmark, TestSupport.coachmark(first));
		TestSupport.closeCoachmark(first);

		// The same user again: the stored chapters, no new fetch, no coachmark.
		PathActivity again = Robolectric.buildActivity(PathActivity.class).setup().get();
		TestSupport.idle();
		// Exactly one service start is expected, the database request, and it is run by hand here.
		// Afterwards nothing else is queued, so the chapters are not fetched again.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(DatabaseService.class, start).create().handleIntent();
		TestSupport.idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(5, MiletixDatabase.getHelper().getChapters().size());
		assertNull(TestSupport.coachmark(again));
		again.onWritingClick();
		TestSupport.idle();
		// The stored chapters still fill the writing section for the returning user.
		assertEquals(2, pageState(again).getJSONArray("chapters").length());

		// Another user sees it.
		TestSupport.signIn("path-coach-2@example.com");
		// A different user gets the path coachmark again on the same app.
		assertEquals(pathCoachmark, TestSupport.coachmark(openPath()));
	}

	@Test
	public void failedChapterFetchShowsTheContentError() throws Exception {
		UserRecord user = TestSupport.signIn("path-denied@example.com");
		// With a wrong key the chapter fetch fails; the content error coachmark shows and nothing
		// is stored.
		user.apiKey("not-the-key");
		PathActivity activity = openPath();

		assertEquals(activity.getString(R.string.coachmark_content_error), TestSupport.coachmark(activity));
		assertTrue(MiletixDatabase.getHelper().getChapters().isEmpty());
	}
}
