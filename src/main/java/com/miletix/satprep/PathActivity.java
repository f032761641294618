/*
 * Runs the home screen as a WebView page and talks to it in both directions. onCreate registers a
 * local broadcast receiver, then asks DatabaseService for the chapters under this activity's id.
 * The reply comes through DatabaseResponseReceiver to onChaptersLoaded, which either starts a
 * one-time server fetch or renders. A server reply goes to storeChapters, which saves chapters and
 * questions and asks for the chapters again. updateLayoutFor pushes state to the page, and page
 * clicks arrive through the JavaScript interface; contentDisplayed and chaptersShown tie the
 * rendered rows to those clicks.
 */
package com.miletix.satprep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageSwitcher;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ImageSwitcherFactory;
import unnamed.MathSectionStartRunnable;
import unnamed.PathChapterLoader;
import unnamed.PathProfileLoader;
import unnamed.PathPassageLoader;
import unnamed.PathRefreshRunnable;
import unnamed.PathVocabLoader;
import unnamed.PathWritingLoader;
import unnamed.TestDateDialogClickHandler;
import unnamed.TestDateDialogShower;

/**
 * Class: PathActivity
 * Description: The home screen: the four sections, each section's chapters with the user's
 * progress, and the way to the profile and the SAT test date.
 *  * Events of Interest:
 *  - onCreate: Asks DatabaseService for the stored chapters; when none are stored they are fetched
 *    from the server, stored, and asked for again.
 *  - onChapterClick: Opens the chapter in TrainingActivity.
 *  - onActivityResult: A sign-out in the profile goes back to the login.
 */
public class PathActivity extends MiletixActivity implements TestDateDialogClickHandler {
	
	/**
	 * Request code for the profile screen; onActivityResult matches it together with
	 * RESULT_SIGNOUT.
	 */
	public static final int REQUEST_PROFILE = 1;
	/**
	 * Request types passed to executeServerRequest and echoed back in onServerResponse.
	 */
	static final int SERVER_REQ_CHAPTERS = 1;
	static final int SERVER_REQ_SELF = 2;
	
	// Section ids, titles and images by QuestionRecord.Type ordinal: WRITING, MATH, VOCAB, PASSAGE.
	private static final int[] SECTIONS = {ChapterRecord.SECTION_WRITING, ChapterRecord.SECTION_MATH,
			ChapterRecord.SECTION_VOCAB, ChapterRecord.SECTION_READING};
	/**
	 * TITLES and IMAGES are indexed by the same Type ordinal as SECTIONS, so the three arrays and
	 * the enum order must stay in step.
	 */
	private static final int[] TITLES = {R.string.writing, R.string.mathematics,
			R.string.vocabulary, R.string.critical_reading};
	private static final int[] IMAGES = {R.drawable.path_writing, R.drawable.path_math,
			R.drawable.path_vocab, R.drawable.path_reading};
	
	private WebView webView;
	private ImageSwitcher imageSwitcher;
	// The section shown; null shows the four sections.
	private QuestionRecord.Type contentDisplayed = null;
	/**
	 * Replaced whole by each onChaptersLoaded. It starts empty, so no chapter rows are built until
	 * the database replies.
	 */
	private ArrayList<ChapterRecord> chapters = new ArrayList<ChapterRecord>();
	// The chapters listed on the page, in the order of its rows.
	private final ArrayList<ChapterRecord> chaptersShown = new ArrayList<ChapterRecord>();
	/**
	 * Guards the server fetch: if the stored chapters are still empty after one fetch, the empty
	 * list is rendered instead of fetching again.
	 */
	private boolean chaptersFetched = false;
	private final BroadcastReceiver databaseReceiver = new DatabaseResponseReceiver(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path);
		
		imageSwitcher = (ImageSwitcher) findViewById(R.id.image_switcher);
		imageSwitcher.setFactory(new ImageSwitcherFactory(this));
		
		webView = (WebView) findViewById(R.id.web_view);
		// The activity itself is the JavaScript object, so the page calls its @JavascriptInterface
		// methods, for example Android.onPageReady().
		App.prepareWebView(webView, this, new WebViewClient());
		webView.loadUrl("file:///android_asset/path.html");
		
		if (savedInstanceState != null) {
			// Restores the section shown before the activity was recreated; onResume then renders
			// it.
			contentDisplayed = (QuestionRecord.Type) savedInstanceState.getSerializable("STATE_CONTENT_DISPLAYED");
		}
		
		// The receiver is registered before the request, so the reply can't arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(databaseReceiver,
				new IntentFilter(DatabaseService.BROADCAST_DATABASE_RESPONSE));
		DatabaseService.getChapters(getActivityId());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Progress changes while a chapter is open, so it is shown anew on return.
		updateLayoutFor(this, contentDisplayed);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("STATE_CONTENT_DISPLAYED", contentDisplayed);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver no longer reaches this
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(databaseReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// From a section's chapters, back shows the sections again.
		if (contentDisplayed != null) {
			displayChaptersFor(this, null, true);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a normal return from the profile, is ignored.
		if (requestCode == REQUEST_PROFILE && resultCode == ProfileActivity.RESULT_SIGNOUT) {
			App.setUser(null);
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
	
	/** The section shown, or null for the four sections. */
	public static QuestionRecord.Type getContentDisplayed(PathActivity activity) {
		return activity.contentDisplayed;
	}
	
	/** Shows the chapters of a section (null: the sections), switching the section's image. */
	public static void displayChaptersFor(PathActivity activity, QuestionRecord.Type type, boolean animated) {
		// Set first because onBackPressed and openChapterFor read it later.
		activity.contentDisplayed = type;
		if (animated) {
			// Animations are set before the image changes so that they apply to this switch; null
			// removes them for an instant change.
			activity.imageSwitcher.setInAnimation(activity, android.R.anim.fade_in);
			activity.imageSwitcher.setOutAnimation(activity, android.R.anim.fade_out);
		} else {
			activity.imageSwitcher.setInAnimation(null);
			activity.imageSwitcher.setOutAnimation(null);
		}
		if (type != null) {
			activity.imageSwitcher.setImageResource(IMAGES[type.ordinal()]);
		} else {
			activity.imageSwitcher.setImageDrawable(null);
		}
		updateLayoutFor(activity, type);
	}
	
	/** Pushes the chapters of a section, with the user's answered counts, to the page. */
	public static void updateLayoutFor(PathActivity activity, QuestionRecord.Type type) {
		MiletixDatabase db = MiletixDatabase.getHelper();
		JSONArray rows = new JSONArray();
		JSONObject state = new JSONObject();
		// Refilled in the same order as the rows, so the row index the page sends to
		// onChapterClick picks the right chapter.
		activity.chaptersShown.clear();
		try {
			if (type != null) {
				for (ChapterRecord chapter : activity.chapters) {
					// Keeps only chapters whose section id matches this Type ordinal's entry; with
					// type null no rows are built.
					if (chapter.section() == SECTIONS[type.ordinal()]) {
						// correct, incorrect, skipped, total, ...
						int[] counts = db.getAnswerCountByChapter(chapter, App.getUserID());
						JSONObject row = new JSONObject();
						row.put("title", chapter.title());
						// answered uses counts[3], the total of counted answers, while correct
						// uses counts[0].
						row.put("answered", counts[3]);
						row.put("correct", counts[0]);
						row.put("total", chapter.totalQuestions());
						// A chapter counts as timed when its timer length is positive.
						row.put("timed", chapter.timerLength() > 0);
						rows.put(row);
						activity.chaptersShown.add(chapter);
					}
				}
			}
			// JSONObject.NULL keeps the key present, with a null value, while the sections are
			// shown.
			state.put("section", type != null ? type.name() : JSONObject.NULL);
			state.put("title", activity.getString(type != null ? TITLES[type.ordinal()] : R.string.app_name));
			state.put("testDate", App.getUser().satTestDate());
			state.put("chapters", rows);
		} catch (JSONException e) {
			Log.e("PathActivity", "Failed putting json state");
		}
		// The state is embedded as a JSON literal and stringified in the page, so initState
		// receives it as a string.
		activity.webView.loadUrl("javascript:initState(JSON.stringify(" + state.toString() + "));");
	}
	
	/** Opens the chapter in TrainingActivity, for the section shown. */
	public static void openChapterFor(PathActivity activity, ChapterRecord chapter) {
		Intent intent = new Intent(activity, TrainingActivity.class);
		intent.putExtra(TrainingActivity.EXTRA_CHAPTER, chapter);
		// The section shown goes along, so the question screens know the question type.
		intent.putExtra(QuestionActivity.EXTRA_QUESTION_TYPE, activity.contentDisplayed);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	public static void openProfileFor(PathActivity activity) {
		activity.startActivityForResult(new Intent(activity, ProfileActivity.class), REQUEST_PROFILE);
	}
	
	/**
	 * The stored chapters. With none stored yet, they are fetched from the server once.
	 */
	void onChaptersLoaded(ArrayList<DatabaseRecord> records) {
		// Example: on a first install nothing is stored, so the chapters are fetched once.
		// storeChapters then asks again, and that second reply, whether filled or still empty,
		// takes the else branch.
		if (records.isEmpty() && !chaptersFetched) {
			chaptersFetched = true;
			executeServerRequest(ServerRequestTask.METHOD_GET,
					"https://learning-service.example/api/v1/chapter/", null, SERVER_REQ_CHAPTERS);
		} else {
			chapters = new ArrayList<ChapterRecord>();
			for (DatabaseRecord record : records) {
				chapters.add((ChapterRecord) record);
			}
			updateLayoutFor(this, contentDisplayed);
			// The path coachmark is triggered after each render of loaded chapters.
			CoachmarkDialog.triggerPathCoachmark(this);
		}
	}
	
	@Override
	public void onServerResponse(int responseCode, JSONObject response, int requestType,
			ArrayList<? extends DatabaseRecord> records) {
		if (requestType == SERVER_REQ_CHAPTERS) {
			// Only a successful reply with an "objects" array is stored; anything else is logged
			// and shows the content-error coachmark. Replies to SERVER_REQ_SELF fall through
			// unused.
			if (responseCode == ServerRequestTask.RESPONSE_SUCCESS && response.optJSONArray("objects") != null) {
				storeChapters(response.optJSONArray("objects"));
			} else {
				Log.e("PathActivity", "Failed fetching chapters from the server");
				CoachmarkDialog.triggerContentErrorCoachmark(this);
			}
		}
	}
	
	/**
	 * Stores the chapters, then each chapter's questions with their passages, then asks for the
	 * stored chapters again; DatabaseService runs these in order.
	 */
	private void storeChapters(JSONArray objects) {
		ArrayList<DatabaseRecord> records = new ArrayList<DatabaseRecord>();
		for (int i = 0; i < objects.length(); i++) {
			JSONObject json = objects.optJSONObject(i);
			ChapterRecord chapter = new ChapterRecord(json);
			JSONArray questions = json.optJSONArray("questions");
			// The total is the number of questions in the chapter's JSON, or 0 when the array is
			// missing.
			chapter.totalQuestions(questions != null ? questions.length() : 0);
			records.add(chapter);
		}
		// All chapters are saved in one request before any question is added to them.
		DatabaseService.save(records, getActivityId());
		
		for (int i = 0; i < objects.length(); i++) {
			JSONArray questions = objects.optJSONObject(i).optJSONArray("questions");
			for (int j = 0; questions != null && j < questions.length(); j++) {
				JSONObject question = questions.optJSONObject(j);
				JSONObject passage = question.optJSONObject("passage");
				// records.get(i) is the chapter built from objects[i], because the first loop adds
				// exactly one record per object. Positions are 1-based, so the third question gets
				// 3.
				DatabaseService.addQuestionToChapter((ChapterRecord) records.get(i), question,
						passage != null ? new PassageRecord(passage) : null, j + 1, getActivityId());
			}
		}
		// Queued after the saves, so the reply lists the chapters just stored and lands in
		// onChaptersLoaded.
		DatabaseService.getChapters(getActivityId());
	}
	
	@Override
	public void onTestDateDialogClick(int position) {
		// Nothing checked gives -1 and changes nothing.
		if (position >= 0) {
			UserRecord user = App.getUser();
			// position indexes the same string array that onTestDateClick searched.
			user.satTestDate(getResources().getStringArray(R.array.array_test_dates)[position]);
			// The date is saved locally first, then the whole user JSON is sent to the server as a
			// PATCH.
			user.save();
			executeServerRequest(ServerRequestTask.METHOD_PATCH,
					"https://profile-service.example/api/v1/self/", user.toJSON(), SERVER_REQ_SELF);
			// Re-renders so the page shows the new date.
			updateLayoutFor(this, contentDisplayed);
		}
	}
	
	/***********************************************************
	 *	 Javascript Interface Callbacks
	 **********************************************************/
	
	@JavascriptInterface
	public void onPageReady() {
		// JavaScript interface methods are called off the UI thread, so each one only posts a
		// runnable to it.
		runOnUiThread(new PathRefreshRunnable(this));
	}
	
	@JavascriptInterface
	public void onWritingClick() {
		runOnUiThread(new PathWritingLoader(this));
	}
	
	@JavascriptInterface
	public void onMathClick() {
		runOnUiThread(new MathSectionStartRunnable(this));
	}
	
	@JavascriptInterface
	public void onReadingClick() {
		runOnUiThread(new PathPassageLoader(this));
	}
	
	@JavascriptInterface
	public void onVocabClick() {
		runOnUiThread(new PathVocabLoader(this));
	}
	
	@JavascriptInterface
	public void onChapterClick(int index) {
		// index is the row position sent by the page, matched against chaptersShown; the lookup
		// happens here, before the runnable is posted.
		runOnUiThread(new PathChapterLoader(this, chaptersShown.get(index)));
	}
	
	@JavascriptInterface
	public void onProfileClick() {
		runOnUiThread(new PathProfileLoader(this));
	}
	
	@JavascriptInterface
	public void onTestDateClick() {
		// The stored date's row is checked; -1 checks none.
		String[] dates = getResources().getStringArray(R.array.array_test_dates);
		// indexOf gives -1 when the stored date is not in the list, so no row is checked.
		int selection = Arrays.asList(dates).indexOf(App.getUser().satTestDate());
		runOnUiThread(new TestDateDialogShower(this, this, selection));
	}
	
	/**
	 * Takes DatabaseService's replies to this activity; only the chapter list is needed.
	 */
	static class DatabaseResponseReceiver extends BroadcastReceiver {
		final PathActivity activity;
		
		DatabaseResponseReceiver(PathActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// DatabaseService's local broadcasts reach every registered receiver, so both the
			// activity id and the action are checked before the records are taken.
			if (activity.getActivityId().equals(intent.getStringExtra(DatabaseService.EXTRA_ACTIVITY_ID))
					&& intent.getIntExtra(DatabaseService.EXTRA_ACTION, -1) == DatabaseService.ACTION_GET_CHAPTERS) {
				ArrayList<DatabaseRecord> records = intent.getParcelableArrayListExtra(DatabaseService.EXTRA_DATABASE_RECORD);
				activity.onChaptersLoaded(records);
			}
		}
	}
}
