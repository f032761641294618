/*
 * Checks ReviewListActivity end to end. Answers reach the database either through a real
 * TrainingActivity run (train) or directly as records (answer); then the list is opened for a
 * question type and its rows are built straight from the adapter. Rows are day headers followed by
 * answer rows showing number, category, duration and a state colour, and the five filter buttons
 * narrow them to the current user's finished answers of that type. train, answer, filter and tap
 * are package-visible because ReviewActivityTest reuses them, and every chapter is read from
 * stubs/content.json relative to the working directory.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The review list of the answers given in training, by day, with its five filters. */
@RunWith(RobolectricTestRunner.class)
public class ReviewListActivityTest {

	@Before
	public void setUp() throws Exception {
		// Same fresh state and saved user as ReviewActivityTest, so the helpers' answers belong to
		// App.getUserID().
		TestSupport.resetApp();
		UserRecord user = new UserRecord("reviewer");
		user.save();
		App.setUser(user);
	}

	@Test
	public void listsTheAnswersGivenInTrainingAndFiltersThem() throws Exception {
		// Writing Basics: C is right, B is wrong (A is), the third is skipped and starred.
		TrainingActivity training = train(0, QuestionRecord.Type.WRITING, "C", "B", "*");
		assertTrue(shadowOf(training).clickMenuItem(R.id.action_review));
		Intent intent = shadowOf(training).getNextStartedActivity();
		ReviewListActivity activity = Robolectric.buildActivity(ReviewListActivity.class, intent).setup().get();

		assertEquals("Review Writing", activity.getActionBar().getTitle());
		List<View> rows = rows(activity);
		// One header for today, since training has just finished, plus the three answers, the
		// skipped one included.
		assertEquals(4, rows.size());
		// The header text is today's date in the default locale's date format.
		assertEquals(DateFormat.getDateInstance().format(new Date()), text(rows.get(0), R.id.text_header));
		// Colours are compared as parsed ints against the row's ColorDrawable background, so the
		// COLOR constants must be strings that Color.parseColor accepts.
		assertRow(rows.get(1), "#1", "Dangling Modifiers", ReviewListActivity.COLOR_CORRECT);
		assertEquals("Walking through the park at dusk, the streetlights flickered on one by one.",
				text(rows.get(1), R.id.question));
		assertRow(rows.get(2), "#2", "Subject-Verb Agreement", ReviewListActivity.COLOR_INCORRECT);
		assertRow(rows.get(3), "#3", "Revising Sentences", ReviewListActivity.COLOR_SKIPPED);

		filter(activity, R.string.filter_correct);
		assertEquals(Arrays.asList("Dangling Modifiers"), categories(activity));
		filter(activity, R.string.filter_skipped);
		assertEquals(Arrays.asList("Revising Sentences"), categories(activity));
		filter(activity, R.string.filter_favorite);
		// The only starred question is the skipped one, so favourite and skipped give the same row
		// here.
		assertEquals(Arrays.asList("Revising Sentences"), categories(activity));
		filter(activity, R.string.filter_all);
		assertEquals(3, categories(activity).size());
		filter(activity, R.string.filter_incorrect);
		assertEquals(Arrays.asList("Subject-Verb Agreement"), categories(activity));

		// A tap on the header does nothing; a tap on an answer opens it, with its type and the filter.
		tap(activity, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		tap(activity, 1);
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
		// The extra carries the answer's ID; loading it back shows it is the answer with state 3,
		// the wrong one.
		assertEquals(3, AnswerRecord.load(review.getLongExtra(ReviewActivity.EXTRA_ANSWER_ID, -1)).responseState());
		assertEquals(QuestionRecord.Type.WRITING, review.getSerializableExtra(ReviewListActivity.EXTRA_QUESTION_TYPE));
		assertEquals(MiletixDatabase.AnswerFilter.INCORRECT, review.getSerializableExtra(ReviewActivity.EXTRA_ANSWER_FILTER));

		// Back and home leave with the push-down animation.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.push_down_out, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		// A second activity is built from the same intent because the first is already finishing;
		// home shows as up, and selecting android.R.id.home is handled and finishes it.
		ReviewListActivity again = Robolectric.buildActivity(ReviewListActivity.class, intent).setup().get();
		assertTrue((again.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(again.isFinishing());
		assertEquals(R.anim.push_down_in, shadowOf(again).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void eachFilterKeepsOnlyTheUsersAnsweredQuestionsOfTheType() throws Exception {
		// now puts every finished answer on today, so all of them fall under one header.
		long now = App.currentTimeSeconds();
		long me = App.getUserID();
		answer(me, 0, 0, 2, 0, now, 30);			// Dangling Modifiers: correct
		answer(me, 0, 1, 3, 1, now, 30);			// Subject-Verb Agreement: incorrect, starred
		answer(me, 0, 2, 4, 0, now, 30);			// Revising Sentences: skipped
		// Finish time and duration 0 with state 0 leave this answer open, so no filter lists it,
		// not even favourite.
		answer(me, 1, 1, 0, 1, 0, 0);				// Pronoun Case: still open, starred
		answer(me + 1, 1, 0, 2, 1, now, 30);		// another user's, starred
		answer(me, 2, 0, 2, 1, now, 30);			// a math answer, starred
		ReviewListActivity activity = open(QuestionRecord.Type.WRITING);

		// The default filter lists the three finished writing answers of this user in the order
		// they were stored, all having the same finish time.
		assertEquals(Arrays.asList("Dangling Modifiers", "Subject-Verb Agreement", "Revising Sentences"),
				categories(activity));
		activity.onFilterCorrectClick(null);
		assertEquals(Arrays.asList("Dangling Modifiers"), categories(activity));
		activity.onFilterIncorrectClick(null);
		assertEquals(Arrays.asList("Subject-Verb Agreement"), categories(activity));
		activity.onFilterSkippedClick(null);
		assertEquals(Arrays.asList("Revising Sentences"), categories(activity));
		activity.onFilterFavoriteClick(null);
		// Of the four starred answers only Subject-Verb Agreement is a finished writing answer of
		// this user.
		assertEquals(Arrays.asList("Subject-Verb Agreement"), categories(activity));
	}

	@Test
	public void groupsByLocalDayOldestFirstAndCapsNumberAndMinutes() throws Exception {
		long me = App.getUserID();
		// GregorianCalendar months are zero-based, so month 2 is March and times are local.
		// Duration 6005 s is 100 min 5 s, which the row shows capped as 99:05.
		AnswerRecord late = answer(me, 0, 0, 2, 0, seconds(2024, 2, 5, 0, 30), 6005);
		// Position 1234 is shown as #999, the highest number the row displays.
		late.position(1234);
		late.save();
		// 23:30 on the 4th and 00:30 on the 5th are an hour apart but land under different
		// local-day headers.
		answer(me, 0, 1, 3, 0, seconds(2024, 2, 4, 23, 30), 60);
		answer(me, 0, 2, 2, 0, seconds(2024, 2, 4, 9, 0), 125);
		List<View> rows = rows(open(QuestionRecord.Type.WRITING));

		// Two headers plus three answers: the 4th's answers from 9:00 and 23:30, oldest first,
		// then the 5th's one.
		assertEquals(5, rows.size());
		assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2024, 2, 4).getTime()),
				text(rows.get(0), R.id.text_header));
		assertEquals("Revising Sentences", text(rows.get(1), R.id.category));
		// 125 s reads as 2:05, with the minutes unpadded and the seconds in two digits.
		assertEquals("2:05", text(rows.get(1), R.id.duration));
		assertEquals("Subject-Verb Agreement", text(rows.get(2), R.id.category));
		assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2024, 2, 5).getTime()),
				text(rows.get(3), R.id.text_header));
		assertEquals("#999", text(rows.get(4), R.id.position));
		assertEquals("99:05", text(rows.get(4), R.id.duration));
	}

	/**
	 * Stores chapter {@code index} of stubs/content.json as the path does (through DatabaseService)
	 * and answers its questions in TrainingActivity, one choice per question: a letter selects it,
	 * no letter skips, and a "*" stars the question.
	 */
	static TrainingActivity train(int index, QuestionRecord.Type type, String... choices) throws Exception {
		// The chapter record is saved before its questions are added to it; question positions
		// start at 1.
		JSONObject json = chapter(index);
		ChapterRecord chapter = new ChapterRecord(json);
		chapter.save();
		JSONArray questions = json.getJSONArray("questions");
		for (int i = 0; i < questions.length(); i++) {
			// The passage is optional per question; optJSONObject gives null when it is absent,
			// and null is passed on.
			JSONObject passage = questions.getJSONObject(i).optJSONObject("passage");
			DatabaseService.addQuestionToChapter(chapter, questions.getJSONObject(i),
					passage != null ? new PassageRecord(passage) : null, i + 1, null);
		}
		// Runs TestSupport's pending services before the training screen is built.
		TestSupport.runServices();

		Intent intent = new Intent(App.getContext(), TrainingActivity.class)
				.putExtra(TrainingActivity.EXTRA_CHAPTER, chapter).putExtra("extra_question_type", type);
		TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
		for (String choice : choices) {
			// Stripping * leaves the letter, so "*" alone selects nothing and skips the question,
			// while "B*" would both select B and star it.
			String letter = choice.replace("*", "");
			if (letter.length() > 0) {
				training.setAnswerSelected(letter);
			}
			if (choice.contains("*")) {
				training.setFavoriteSwitch(true);
			}
			// idle drains the main looper after each next click, so its result is in place before
			// the next choice is applied.
			training.onNextClick();
			TestSupport.idle();
		}
		return training;
	}

	/**
	 * Stores question {@code q} of chapter {@code c} of stubs/content.json (with its passage) and
	 * an answer to it as training leaves one.
	 */
	static AnswerRecord answer(long userId, int c, int q, int state, int favorite, long finished, long duration)
			throws Exception {
		// c and q are zero-based indexes into the content file, which is read again on every call.
		JSONObject json = chapter(c).getJSONArray("questions").getJSONObject(q);
		PassageRecord passage = null;
		// The passage is saved before the question that is built with it.
		if (json.has("passage")) {
			passage = new PassageRecord(json.getJSONObject("passage"));
			passage.save();
		}
		QuestionRecord question = new QuestionRecord(json, passage);
		question.save();
		AnswerRecord answer = new AnswerRecord(userId, question);
		// Only states 2 and 3 get a choice: index correct() + state - 2 wrapped by 5, so state 2
		// marks the correct letter and state 3 the next one, e.g. correct() 4 with state 3 gives
		// (4 + 1) % 5 = 0, letter A.
		if (state == 2 || state == 3) {
			answer.choiceStates().put(String.valueOf("ABCDE".charAt((question.correct() + state - 2) % 5)), 4);
		}
		answer.responseState(state);
		answer.isFavorite(favorite);
		answer.dateFinished(finished);
		answer.duration(duration);
		answer.save();
		return answer;
	}

	/**
	 * Reads and parses the whole JSON file each time and returns one element of its chapters
	 * array.
	 */
	private static JSONObject chapter(int index) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/content.json")),
				StandardCharsets.UTF_8)).getJSONArray("chapters").getJSONObject(index);
	}

	private static long seconds(int year, int month, int day, int hour, int minute) {
		// Local calendar time to epoch seconds, dropping the milliseconds by integer division.
		return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis() / 1000;
	}

	private static ReviewListActivity open(QuestionRecord.Type type) {
		// Only a type is passed, with no filter extra; the list then shows all answers, as the
		// unfiltered checks in the tests expect.
		Intent intent = new Intent(App.getContext(), ReviewListActivity.class)
				.putExtra(ReviewListActivity.EXTRA_QUESTION_TYPE, type);
		return Robolectric.buildActivity(ReviewListActivity.class, intent).setup().get();
	}

	private static List<View> rows(ReviewListActivity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<View> rows = new ArrayList<View>();
		// getView with a null convertView builds a fresh row for each position, headers included,
		// without the list having to lay them out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The categories of the answer rows, in order. */
	private static List<String> categories(ReviewListActivity activity) {
		List<String> categories = new ArrayList<String>();
		for (View row : rows(activity)) {
			// Header rows have no category view, so only answer rows are collected.
			if (row.findViewById(R.id.category) != null) {
				categories.add(text(row, R.id.category));
			}
		}
		return categories;
	}

	private static void assertRow(View row, String number, String category, String color) {
		assertEquals(number, text(row, R.id.position));
		assertEquals(category, text(row, R.id.category));
		assertEquals(Color.parseColor(color), ((ColorDrawable) row.getBackground()).getColor());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks the filter button showing the given text. */
	static void filter(ReviewListActivity activity, int text) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The first child of the root layout holds the filter buttons; every button with matching
		// text is clicked, since the loop does not stop at the first.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			TextView button = (TextView) buttons.getChildAt(i);
			if (button.getText().toString().equals(activity.getString(text))) {
				button.performClick();
			}
		}
	}

	static void tap(ReviewListActivity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		// The row's position is passed as its ID as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
