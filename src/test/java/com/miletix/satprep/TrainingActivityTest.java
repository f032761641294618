/*
 * Drives TrainingActivity end to end against the local server: each test signs a user up, opens
 * the path screen, picks a section and a row, and builds the training activity from the intent the
 * path started. Because the WebView renders nothing, the helpers play the host's part by firing
 * onPageFinished and reading the last loaded URL or HTML. Each next() clicks next, runs the
 * started services and closes any coachmark the new page brings.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Training through a chapter, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() {
		TestSupport.stopServer();
	}

	/**
	 * The server process lasts the whole class, while only the app's state is reset here, and each
	 * test signs up under an email of its own.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
	}

	@Test
	public void untimedChapterIsScoredSubmittedAndEndsWithItsCoachmark() throws Exception {
		TrainingActivity activity = openChapter("untimed@example.com", PathActivity::onWritingClick, 0);
		pageFinished(activity);
		TestSupport.closeCoachmark(activity);

		// The review menu item opens the list for the chapter's question type.
		shadowOf(activity).clickMenuItem(R.id.action_review);
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReviewListActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(QuestionRecord.Type.WRITING, review.getSerializableExtra(QuestionActivity.EXTRA_QUESTION_TYPE));

		// Choices: only one selected; eliminated and cleared ones are kept on the answer.
		activity.setAnswerSelected("A");
		activity.setAnswerEliminated("B");
		activity.setAnswerEliminated("D");
		activity.setAnswerSelected("C");
		activity.setAnswerNormal("B");
		activity.setHintOpen(true);
		activity.setFavoriteSwitch(true);
		activity.setUsedPedagogy(true);
		AnswerRecord first = AnswerRecord.load(activity.getAnswer().id());
		// As the assertion reads, selected is 4, eliminated 3 and normal 1: selecting C put A back
		// to 1, and B, eliminated and then set normal, is 1 again.
		assertEquals("{A=1, B=1, C=4, D=3, E=1}", first.choiceStates().toString());
		assertEquals(1, first.usedHint());
		assertEquals(1, first.isFavorite());
		assertEquals(1, first.usedPedagogy());

		// Right, skipped, wrong: each next scores, saves and submits the answer.
		next(activity);
		next(activity);
		activity.setAnswerSelected("A");
		next(activity);

		MiletixDatabase db = MiletixDatabase.getHelper();
		assertEquals(2, AnswerRecord.load(first.id()).responseState());
		assertEquals(0, db.getAnswersBySubmitState(0, App.getUserID()).size());
		// counts holds right, wrong and skipped in that order: C on the first question was right,
		// the second had no choice, and A on the third was wrong.
		int[] counts = db.getAnswerCountByChapter(activity.chapter, App.getUserID());
		assertEquals("1 right, 1 wrong, 1 skipped", counts[0] + " right, " + counts[1] + " wrong, " + counts[2] + " skipped");
		assertEquals(400, db.getScore(App.getUserID()).writingScore());

		// The completion coachmark appears after the last next, and the activity is finishing once
		// that coachmark is closed.
		assertEquals(activity.getString(R.string.coachmark_chapter_complete), TestSupport.closeCoachmark(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void timedChapterRunsItsTimerAndEndsWithTheServersPace() throws Exception {
		TrainingActivity activity = openChapter("timed@example.com", PathActivity::onWritingClick, 1);
		pageFinished(activity);
		assertTrue(TestSupport.closeCoachmark(activity).contains("you have 10 minutes"));
		// initTimer gets the chapter's 600-second limit and 0 seconds spent, matching the 10
		// minutes named in the coachmark.
		assertEquals("javascript:initTimer(600,0);", lastUrl(activity));

		// The clock here is the machine's, so the time spent is set on the chapter.
		activity.userChapter.duration(200);
		activity.setAnswerSelected("B");
		next(activity);
		// The timer is sent again for the next question with the same 600 limit and a spent time
		// that is checked only by its first digits, 20.
		assertTrue(lastUrl(activity).startsWith("javascript:initTimer(600,20"));
		activity.userChapter.duration(400);
		next(activity);

		assertNull(activity.getAnswer());
		// With 400 of the 600 seconds spent, the chapter ends within the time.
		assertEquals("You finished Writing Sprint within the time. Your Writing score is 500. You kept a good pace.",
				TestSupport.closeCoachmark(activity));
	}

	@Test
	public void timerExpiryEndsATimedChapter() throws Exception {
		TrainingActivity activity = openChapter("expired@example.com", PathActivity::onWritingClick, 1);
		pageFinished(activity);
		TestSupport.closeCoachmark(activity);
		activity.userChapter.duration(600);

		activity.onTimerExpired();
		TestSupport.runServices();

		// With all 600 seconds spent and nothing answered, the message reports a score of 0.
		assertEquals("Time is up on Writing Sprint. Your Writing score is 0. You worked slowly.", TestSupport.closeCoachmark(activity));
	}

	@Test
	public void everyQuestionClassRendersFromItsTemplateInChapterOrder() throws Exception {
		PathActivity path = path("render@example.com");
		String[][] chapters = {
				{"Walking through the park at dusk", "The box of old letters", "best version of sentence 3"},
				{"If 3x + 5 = 20", "A rectangle is 8 units long", "What is 25% of 80?"},
				{"The main purpose of the passage", "The highlighted sentence suggests"},
				{"surprised everyone by singing", "the final essay was"}};
		List<Consumer<PathActivity>> sections = Arrays.asList(PathActivity::onWritingClick,
				PathActivity::onMathClick, PathActivity::onReadingClick, PathActivity::onVocabClick);
		// Each first question shows its class's coachmark; math's shows the assessment one, which
		// those of the writing questions held back (math's own comes on its second trigger).
		int[] coachmarks = {R.string.coachmark_sentence_correction, R.string.coachmark_assessment,
				R.string.coachmark_critical_reading, R.string.coachmark_vocab};
		for (int i = 0; i < chapters.length; i++) {
			TrainingActivity activity = openChapter(path, sections.get(i), 0);
			pageFinished(activity);
			assertEquals(path.getString(coachmarks[i]), TestSupport.closeCoachmark(activity));
			for (String text : chapters[i]) {
				// The question texts must appear in the listed order, one page per next.
				assertTrue(html(activity).contains(text));
				// Any $UPPER_CASE$ token left in the HTML means a template placeholder was not
				// filled.
				assertFalse(html(activity).matches("(?s).*\\$[A-Z_]+\\$.*"));
				next(activity);
			}
			assertNull(activity.getAnswer());
			TestSupport.closeCoachmark(activity);
		}
	}

	@Test
	public void failedSubmissionsAreSentWithTheNextAnswer() throws Exception {
		TrainingActivity activity = openChapter("offline@example.com", PathActivity::onMathClick, 0);
		AnswerRecord unreachable = activity.getAnswer();
		String server = System.getProperty("stubs.server");
		try {
			// Right while the server can't be reached, right again on an error reply.
			System.setProperty("stubs.server", "http://127.0.0.1:1");
			activity.setAnswerSelected("B");
			next(activity);
			System.setProperty("stubs.server", server + "/missing");
			activity.setAnswerSelected("C");
			next(activity);
		} finally {
			// Restoring the property in finally keeps a failing step from leaving later steps
			// pointed at these addresses.
			System.setProperty("stubs.server", server);
		}
		assertEquals(0, AnswerRecord.load(unreachable.id()).isSubmitted());
		assertNull(MiletixDatabase.getHelper().getScore(App.getUserID()));

		// Another user of the device sends only their own answers.
		UserRecord offline = App.getUser();
		TrainingActivity other = openChapter("other@example.com", PathActivity::onMathClick, 0);
		other.setAnswerSelected("B");
		next(other);
		assertEquals(0, AnswerRecord.load(unreachable.id()).isSubmitted());
		// openChapter signed the other user in, so the first user is made the app's user again
		// before answering.
		App.setUser(offline);

		activity.setAnswerSelected("A");
		next(activity);
		// The third submission carries the two that were held back, so the first answer is now
		// marked as sent.
		assertEquals(1, AnswerRecord.load(unreachable.id()).isSubmitted());
		// Two right of three: the server scored all three. The stored score is the user's own.
		ScoreRecord score = MiletixDatabase.getHelper().getScore(App.getUserID());
		assertEquals(600, score.mathScore());
		assertEquals(offline.id(), score.userID());
	}

	@Test
	public void anAnswerLeftUnansweredIsSentOnceAnswered() throws Exception {
		PathActivity path = path("later@example.com");
		// Backing out of the first writing question leaves that chapter with its answer
		// unanswered.
		openChapter(path, PathActivity::onWritingClick, 0).onBackPressed();
		TrainingActivity math = openChapter(path, PathActivity::onMathClick, 0);
		math.setAnswerSelected("B");
		next(math);

		TrainingActivity writing = openChapter(path, PathActivity::onWritingClick, 0);
		writing.setAnswerSelected("C");
		next(writing);
		// The 800 comes back only after C is answered in the reopened chapter and sent.
		assertEquals(800, MiletixDatabase.getHelper().getScore(App.getUserID()).writingScore());
	}

	/** A chapter opened from the path as the app does it: chapters fetched and stored, section, row. */
	static TrainingActivity openChapter(String email, Consumer<PathActivity> section, int row) throws Exception {
		return openChapter(path(email), section, row);
	}

	static PathActivity path(String email) throws Exception {
		TestSupport.signIn(email);
		// runServices lets the services the path started finish before any section is picked; the
		// path's coachmark is closed so it is not mistaken for the chapter's.
		PathActivity path = Robolectric.buildActivity(PathActivity.class).setup().get();
		TestSupport.runServices();
		TestSupport.closeCoachmark(path);
		return path;
	}

	static TrainingActivity openChapter(PathActivity path, Consumer<PathActivity> section, int row) {
		section.accept(path);
		TestSupport.idle();
		path.onChapterClick(row);
		TestSupport.idle();
		// The training activity is built from the intent the path started rather than launched by
		// it, since Robolectric only records started activities.
		Intent intent = shadowOf(path).getNextStartedActivity();
		return Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
	}

	/** The host's part: the question page has loaded. */
	static void pageFinished(QuestionActivity activity) {
		WebView webView = activity.getWebView();
		// Robolectric's WebView loads nothing, so the client the activity installed is told by
		// hand that the page finished, with the asset base as its URL.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
		TestSupport.idle();
	}

	static String lastUrl(QuestionActivity activity) {
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}

	static String html(QuestionActivity activity) {
		return shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL().data;
	}

	/** The page's next button, then the host runs the requests; the next page loads. */
	private static void next(TrainingActivity activity) {
		activity.onNextClick();
		TestSupport.runServices();
		// After the last question the answer is null and no page loads, so there is nothing to
		// finish or close.
		if (activity.getAnswer() != null) {
			pageFinished(activity);
			TestSupport.closeCoachmark(activity);
		}
	}
}
