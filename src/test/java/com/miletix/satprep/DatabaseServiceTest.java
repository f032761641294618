/*
 * Checks the database service end to end. Its static request methods start the intent service,
 * TestSupport.runServices handles the queued intents, and each handled intent answers on a local
 * broadcast that setUp collects in order. A reply carries the asking id, the action code and a
 * parcelable list of records. The tests also read rows straight from the database helper to see
 * what the service wrote, and run two threads on the helper to check that concurrent reads each
 * see the stored row.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DatabaseService stores and reads records and answers each request by a local broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {

	/**
	 * Every broadcast reply in the order received; a new receiver fills it after each app reset in
	 * setUp.
	 */
	private final ArrayList<Intent> replies = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, new IntentFilter(DatabaseService.BROADCAST_DATABASE_RESPONSE));
	}

	private static ArrayList<DatabaseRecord> records(Intent reply) {
		// The records a reply carries; an empty list for an action the service does not handle.
		return reply.getParcelableArrayListExtra(DatabaseService.EXTRA_DATABASE_RECORD);
	}

	@Test
	public void questionsAreStoredWithTheirPassagesAndLinkedToTheChapter() throws Exception {
		ChapterRecord chapter = new ChapterRecord(new JSONObject()
				.put("resource_uri", "/api/v1/chapter/9/").put("section", ChapterRecord.SECTION_READING).put("title", "Tides"));
		JSONObject passageJson = new JSONObject().put("resource_uri", "/api/v1/passage/9/").put("passage", "The sea rose.");
		JSONObject first = new JSONObject().put("resource_uri", "/api/v1/question/91/")
				.put("class_name", "CriticalReadingQuestion").put("question", "Why?").put("passage", passageJson);
		JSONObject second = new JSONObject().put("resource_uri", "/api/v1/question/92/")
				.put("class_name", "CriticalReadingQuestion").put("question", "When?");

		// Four requests are queued in order, all with the id "asker", so four replies are
		// expected; indexes 1 and 3 answer the second and fourth request.
		DatabaseService.save(chapter, "asker");
		DatabaseService.addQuestionToChapter(chapter, first, new PassageRecord(passageJson), 1, "asker");
		DatabaseService.addQuestionToChapter(chapter, second, null, 2, "asker");
		DatabaseService.getChapters("asker");
		TestSupport.runServices();

		assertEquals(4, replies.size());
		Intent added = replies.get(1);
		assertEquals("asker", added.getStringExtra(DatabaseService.EXTRA_ACTIVITY_ID));
		assertEquals(DatabaseService.ACTION_ADD_QUESTION_TO_CHAPTER, added.getIntExtra(DatabaseService.EXTRA_ACTION, -1));
		// The add reply returns the question that was stored, here the first one.
		assertEquals("/api/v1/question/91/", ((QuestionRecord) records(added).get(0)).uri());

		// Questions come back in the order of their position arguments 1 and 2, not by uri.
		ArrayList<QuestionRecord> questions = MiletixDatabase.getHelper().getChapterQuestions("/api/v1/chapter/9/");
		assertEquals(2, questions.size());
		assertEquals("/api/v1/question/91/", questions.get(0).uri());
		assertEquals("/api/v1/question/92/", questions.get(1).uri());
		// The passage was saved with the first question, so loading it gives a passage-type
		// question that carries the passage text.
		QuestionRecord stored = QuestionRecord.load("/api/v1/question/91/");
		assertEquals(QuestionRecord.Type.PASSAGE, stored.type());
		assertEquals("The sea rose.", stored.passage().passageText());

		ArrayList<DatabaseRecord> chapters = records(replies.get(3));
		assertEquals(1, chapters.size());
		assertEquals("Tides", ((ChapterRecord) chapters.get(0)).title());
	}

	@Test
	public void unknownActionIsAnsweredWithAnEmptyListAndNoIdGetsNoReply() {
		Context app = RuntimeEnvironment.getApplication();
		// Action 99 is not handled; the reply still echoes 99 and carries an empty record list.
		app.startService(new Intent(app, DatabaseService.class)
				.putExtra(DatabaseService.EXTRA_ACTION, 99).putExtra(DatabaseService.EXTRA_ACTIVITY_ID, "asker"));
		// A null activity id: this request must produce no broadcast at all, which is why only one
		// reply is counted.
		DatabaseService.getChapters(null);
		TestSupport.runServices();

		assertEquals(1, replies.size());
		assertEquals(99, replies.get(0).getIntExtra(DatabaseService.EXTRA_ACTION, -1));
		assertTrue(records(replies.get(0)).isEmpty());
	}

	@Test
	public void theServiceThreadAndTheMainThreadReadAtOnce() throws Exception {
		new ChapterRecord(new JSONObject().put("resource_uri", "/api/v1/chapter/9/").put("title", "Tides")).save();
		// Each thread reads 300 times while one chapter is stored; every read must see exactly one
		// row.
		TestSupport.onTwoThreadsAtOnce(() -> {
			for (int i = 0; i < 300; i++) {
				assertEquals(1, MiletixDatabase.getHelper().getChapters().size());
			}
			return null;
		});
	}
}
