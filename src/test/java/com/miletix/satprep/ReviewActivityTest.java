/*
 * Drives ReviewActivity under Robolectric. Each test either trains through the real training
 * screen and review list or stores answer records directly, then opens one answer. It checks the
 * page put into the web view, the JavaScript call made once that page finishes, and how previous
 * and next move through the answers of one type and filter. setUp runs before every test, so App
 * has a saved user whose ID owns the stored answers. The page and button helpers read the shadow
 * web view's last loaded data and find a button by its text.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** One answered question reviewed, with previous and next through the list's filter. */
@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

	@Before
	public void setUp() throws Exception {
		// Reset first, then save and set the user, so App.getUserID returns this user's ID for the
		// answers the tests store.
		TestSupport.resetApp();
		UserRecord user = new UserRecord("reviewer");
		user.save();
		App.setUser(user);
	}

	@Test
	public void reviewsAMathAnswerFromTheListAndStepsThroughItsFilter() throws Exception {
		// Math Warm-Up: B is right, A is wrong (C is), B is right.
		TrainingActivity training = ReviewListActivityTest.train(2, QuestionRecord.Type.MATH, "B", "A", "B");
		// The review menu item starts the list, and that started intent is fed to a new
		// ReviewListActivity so the list gets the extras training put there.
		assertTrue(shadowOf(training).clickMenuItem(R.id.action_review));
		ReviewListActivity list = Robolectric.buildActivity(ReviewListActivity.class,
				shadowOf(training).getNextStartedActivity()).setup().get();
		// Under the correct filter the rows are the day header at position 0 and then the two
		// correct answers, so tapping 1 opens question 1.
		ReviewListActivityTest.filter(list, R.string.filter_correct);
		ReviewListActivityTest.tap(list, 1);
		ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();

		assertEquals("Review Math", activity.getActionBar().getTitle());
		WebView webView = activity.findViewById(R.id.webview);
		assertTrue(page(webView).contains("If 3x + 5 = 20, what is the value of x?"));
		// Robolectric never finishes a page load by itself, so the callback is called by hand; the
		// client then loads the initReviewMode call with the chosen letter 'B' and a colour
		// argument.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
		assertEquals("javascript:initReviewMode('B', '#D4FFCC');", shadowOf(webView).getLastLoadedUrl());

		// The calculator sits hidden in its container until the page asks for it.
		CalculatorFragment calculator = QuestionActivity.getCalculatorFragment(activity);
		// The fragment's view is attached inside the calculator container but starts hidden; after
		// onCalculatorClick it shows only once the main looper has run, hence the idle.
		assertEquals(activity.findViewById(R.id.calculator_fragment_container), calculator.getView().getParent());
		assertTrue(calculator.isHidden());
		activity.onCalculatorClick();
		TestSupport.idle();
		assertFalse(calculator.isHidden());

		// Next skips the wrong answer; previous comes back.
		button(activity, R.string.next).performClick();
		// Question 2 was answered A, so under the correct filter next jumps from question 1
		// straight to question 3.
		assertTrue(page(webView).contains("What is 25% of 80?"));
		button(activity, R.string.previous).performClick();
		assertTrue(page(webView).contains("If 3x + 5 = 20, what is the value of x?"));
	}

	@Test
	public void previousAndNextStopAtTheEndsOfTheFilter() throws Exception {
		long me = App.getUserID();
		// Arguments are user, chapter, question, state, favourite flag, finish time in seconds and
		// duration; the rising finish times 100 to 400 set the order of this user's answers.
		AnswerRecord first = ReviewListActivityTest.answer(me, 0, 0, 2, 1, 100, 30);	// starred
		ReviewListActivityTest.answer(me, 0, 1, 3, 0, 200, 30);
		ReviewListActivityTest.answer(me, 2, 0, 2, 1, 300, 30);						// math, starred
		AnswerRecord last = ReviewListActivityTest.answer(me, 0, 2, 3, 1, 400, 30);		// starred
		ReviewListActivityTest.answer(me + 1, 1, 0, 2, 1, 500, 30);					// another user's
		// Under FAVORITE only first and last remain: the second is not starred, the third is math
		// while the type here is first's, and the fifth belongs to another user.
		ReviewActivity activity = open(first, MiletixDatabase.AnswerFilter.FAVORITE);
		WebView webView = activity.findViewById(R.id.webview);

		// At the first answer, previous keeps the same answer rather than wrapping around or
		// clearing it.
		activity.onPreviousClick(null);
		assertEquals(first.id(), activity.getAnswer().id());
		activity.onNextClick(null);
		assertEquals(last.id(), activity.getAnswer().id());
		// Its paragraph comes from the stored passage.
		assertTrue(page(webView).contains("Community gardens are popping up"));
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
		// last was stored with state 3, so answer() marked the letter after its correct one; that
		// letter B is what review mode gets, with another colour than the correct answer in the
		// first test.
		assertEquals("javascript:initReviewMode('B', '#FFCCCC');", shadowOf(webView).getLastLoadedUrl());
		activity.onNextClick(null);
		// At the last answer, next also keeps the same answer.
		assertEquals(last.id(), activity.getAnswer().id());
	}

	@Test
	public void anAnswerIdThatDoesNotExistShowsNothing() {
		// 4711 is an ID that no stored answer has after the reset in setUp.
		Intent intent = new Intent(App.getContext(), ReviewActivity.class)
				.putExtra(ReviewActivity.EXTRA_ANSWER_ID, 4711L)
				.putExtra(ReviewListActivity.EXTRA_QUESTION_TYPE, QuestionRecord.Type.WRITING)
				.putExtra(ReviewActivity.EXTRA_ANSWER_FILTER, MiletixDatabase.AnswerFilter.ALL);
		ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();

		assertNull(activity.getAnswer());
		// Nothing is loaded into the web view, so page() finds no last load and returns null.
		assertNull(page(activity.findViewById(R.id.webview)));
	}

	private static ReviewActivity open(AnswerRecord answer, MiletixDatabase.AnswerFilter filter) {
		// Builds the extras the list would send: the answer's ID, its question's type and the
		// filter, which previous and next then stay within.
		Intent intent = new Intent(App.getContext(), ReviewActivity.class)
				.putExtra(ReviewActivity.EXTRA_ANSWER_ID, answer.id())
				.putExtra(ReviewListActivity.EXTRA_QUESTION_TYPE, answer.question().type())
				.putExtra(ReviewActivity.EXTRA_ANSWER_FILTER, filter);
		return Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
	}

	/** The page last loaded into the web view. */
	private static String page(WebView webView) {
		// Only loadDataWithBaseURL calls are recorded here, not loadUrl calls such as the
		// javascript ones.
		ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
		return load != null ? load.data : null;
	}

	/** The button showing the given text. */
	private static View button(ReviewActivity activity, int text) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The second child of the root layout holds the button bar; every child there is cast to
		// TextView, so a child that is not one would throw.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals(activity.getString(text))) {
				return buttons.getChildAt(i);
			}
		}
		// Null when no button shows that text, so a caller's performClick then fails with a
		// NullPointerException.
		return null;
	}
}
