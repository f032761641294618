package com.miletix.satprep;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TrainingTimerExpiredRunnable;
import unnamed.TrainingSubmitRunnable;
import unnamed.TrainingWebViewClient;

/**
 * QuestionActivity for the part of the app that allows the user to do the exercise problems
 * that in-app lessons offer. Presented mostly as a QuestionActivity with some small modifications
 */
public class TrainingActivity extends QuestionActivity implements CoachmarkDialog.CoachmarkDismissedListener  {
	
	/**
	 * The ChapterRecord parcelable is required on a fresh start, because its id is read without a
	 * null check.
	 */
	public static final String EXTRA_CHAPTER = "extra_chapter";
	
	public ChapterRecord chapter;
	public UserChapterRecord userChapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_training);
		
		Intent startIntent = getIntent();
		QuestionRecord.Type type = (QuestionRecord.Type)startIntent.getSerializableExtra(EXTRA_QUESTION_TYPE);
		if (type == QuestionRecord.Type.MATH) {
			getActionBar().setTitle(getString(R.string.training_title_math));
		}
		else if (type == QuestionRecord.Type.PASSAGE) {
			getActionBar().setTitle(getString(R.string.training_title_passage));
		}
		else if (type == QuestionRecord.Type.VOCAB) {
			getActionBar().setTitle(getString(R.string.training_title_vocab));
		}
		else {
			// Default title if a type couldn't be set
			getActionBar().setTitle(getString(R.string.training_title));
		}

		setWebView((WebView)findViewById(R.id.wv_connect_to_android), new TrainingWebViewClient(this, null));
		
		// On a fresh start, the chapter row is loaded or created before any timer or save touches
		// userChapter. On restore, the current HTML is shown again without advancing to a new
		// question.
		if (savedInstanceState == null) {
			chapter = (ChapterRecord)getIntent().getParcelableExtra(EXTRA_CHAPTER);

        	MiletixDatabase db = MiletixDatabase.getHelper();
        	userChapter = db.getUserChapter(App.getUserID(), chapter.id());
        	if (userChapter == null) {
        		userChapter = new UserChapterRecord(App.getUserID(), chapter.id());
        		userChapter.save();
        	}
        	
			loadNextQuestion();
		}
		else {
			chapter = (ChapterRecord)savedInstanceState.getParcelable("STATE_CHAPTER");
			userChapter = (UserChapterRecord)savedInstanceState.getParcelable("STATE_USER_CHAPTER");
			displayHTML();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("STATE_CHAPTER", chapter);
		outState.putParcelable("STATE_USER_CHAPTER", userChapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_training, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.action_review:
			Intent reviewIntent = new Intent(this, ReviewListActivity.class);
			reviewIntent.putExtra(ReviewListActivity.EXTRA_QUESTION_TYPE, getQuestionType());
			startActivity(reviewIntent);

			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Timers are stopped and saved while the activity is not visible, and onResume restarts
		// them, so time away is not counted.
		AnswerRecord answer = getAnswer();
		if (answer != null) {
			answer.stopTimer();
			answer.save();
		}
		
		if (userChapter.isTimed()) {
			userChapter.stopTimer();
			userChapter.save();
			// Keeps the on-screen timer in step with the stored one.
			getWebView().loadUrl("javascript:pauseTimer();");	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		AnswerRecord answer = getAnswer();
		if (answer != null) {
			answer.startTimer();
		}
		
		if (userChapter.isTimed()) {
			Log.d("TrainingActivity", "onResume startTimer");
			userChapter.startTimer();
			getWebView().loadUrl("javascript:resumeTimer();");
		}
	}
	
	
	/**
	 * Called from Javascript Interface when user clicks "next" to advance to the next question
	 */
	@JavascriptInterface
	public void onNextClick() {
		// JavascriptInterface calls arrive off the UI thread, so the work is posted to it.
		runOnUiThread(new TrainingSubmitRunnable(this));
	}
	
	/**
	 * Gets called whenever the chapter timer expires
	 */
	@JavascriptInterface
	public void onTimerExpired() {
		runOnUiThread(new TrainingTimerExpiredRunnable(this));
	}
	
	/**
	 * Gets called when a coachmark is dismissed
	 */
	@Override
	public void onCoachmarkDismissed(String tag) {
		Log.d("TrainingActivity", "onCoachmarkDismissed()");

		if (tag.equals("COACHMARK_TIMED_CHAPTER_START")) {
			// Passing the elapsed duration lets a resumed chapter continue its countdown instead
			// of restarting it.
			getWebView().loadUrl("javascript:initTimer(" + chapter.timerLength() + "," + userChapter.duration()+ ");");
			userChapter.isTimed(true);
			userChapter.startTimer();
			userChapter.save();
		}
		else if (tag.equals("COACHMARK_CHAPTER_END")) {
			// Simulate a press of the back button to exit the chapter
			onBackPressed();
		}
	}
	
	/**
	 * Loads the next question of the given activity; lets code outside this class trigger it
	 */
	public static void showNextQuestion(TrainingActivity activity) {
		activity.loadNextQuestion();
	}
	
	/**
	 * Load the next question for the given chapter
	 */
	private void loadNextQuestion() {
		
		if (chapter != null) {
			QuestionRecord nextQuestion = null;
			AnswerRecord answer = null;
			
			MiletixDatabase dh = MiletixDatabase.getHelper();
			
			// An unfinished answer is resumed before a new question is picked. New answers are
			// saved at once, so they are found again this way.
			answer = dh.getUnfinishedAnswer(chapter, App.getUserID());
			if (answer == null) {
				nextQuestion = dh.getNextChapterQuestion(chapter, App.getUserID());
				
				if (nextQuestion != null) {
					answer = new AnswerRecord(App.getUserID(), nextQuestion);
					answer.save();
				}
			}
			
			if (answer != null) {
				renderQuestion(answer);
			}
			else {
				// If there are no more questions, we're done!
				setAnswer(null);
				getWebView().loadUrl("");
				
				// Timed chapters go to the server. Untimed ones show the end coachmark, whose
				// dismissal leaves via onBackPressed.
				if (userChapter.isTimed()) {
					submitChapter();
				}
				else {
					CoachmarkDialog.triggerChapterEnd(this, "COACHMARK_CHAPTER_END");
				}
			}
		}
	}
	
	/**
	 * Callback function for receiving server responses
	 * 
	 * @param responseCode The response code from the server
	 * @param responseData JSON response
	 * @param requestType Identifier sent when the request was sent out
	 * @param responseObjects Objects that would need to be accessed again after the request returns
	 */
	@Override
	public void onServerResponse(int responseCode, JSONObject responseData, int requestType, ArrayList<? extends DatabaseRecord> responseObjects) {
		// requestType is a tag, not the HTTP method. The METHOD_POST tag marks answer submission
		// and the METHOD_PATCH tag marks the chapter result. Both are sent as PATCH.
		if (ServerRequestTask.METHOD_POST == requestType) {
			onSubmitAnswer(responseCode, responseData, (ArrayList<AnswerRecord>)responseObjects);
		}
		else if (ServerRequestTask.METHOD_PATCH == requestType) {
			handleChapterResult(responseCode, responseData);
		}
	}
	
	private void handleChapterResult(int responseCode, JSONObject responseData) {
		// No longer loading
		dismissLoadingDialog();
		
		// -1 marks failure and triggers the error coachmark. On success the rating is 1 when the
		// list is empty, and 0 when the last object has no performance_rating.
		int latestPerformanceRating = -1;
		
		if (responseCode == ServerRequestTask.RESPONSE_SUCCESS) {
			String error = responseData.optString("error_message");
			JSONArray objectList = responseData.optJSONArray("objects");
			if (error.length() == 0 && objectList != null) {
				
				latestPerformanceRating = 1;
				if (objectList.length() > 0) {
					try {
						JSONObject latestResult = objectList.getJSONObject(objectList.length() - 1);
						latestPerformanceRating = latestResult.optInt("performance_rating");
					} catch (JSONException e) {
						Log.e("TrainingActivity", "Failed to get jsonobject from objectlist");
					}
					
				}

				
				MiletixDatabase dh = MiletixDatabase.getHelper();
				ScoreRecord scoreRecord = dh.getScore(App.getUserID());
				
				int currentScore = 0;
				if (scoreRecord != null) {
					// Uses 0 when the user has no score record yet.
					currentScore = scoreRecord.getScore(chapter.section());
				}
				
				
				CoachmarkDialog.triggerTimedChapterComplete(this, chapter.title(), chapter.sectionName(), userChapter.isTimeExpired(), currentScore, latestPerformanceRating);
			}
			else {
				Log.e("TrainingActivity", "Error in server response: " + error);
			}
		}
		else {
			Log.e("TrainingActivity", "Failed requesting chapter result from server.");
		}
		
		if (latestPerformanceRating == -1) {
			CoachmarkDialog.triggerContentErrorCoachmark(this);
		}
	}
	
	/**
	 * Handles the server response to submitting answers
	 * @param responseCode Server response code, if an error occurs across the network
	 * @param data Contains the server's response
	 * @param answers The answers that were submitted
	 */
	protected void onSubmitAnswer(int responseCode, JSONObject data, ArrayList<AnswerRecord> answers) {
		if (responseCode == ServerRequestTask.RESPONSE_SUCCESS) {
			String error = data.optString("error_message");
			JSONArray objectList = data.optJSONArray("objects");
			// Answers are marked submitted only on a clean response. Otherwise they keep submit
			// state 0 and are resent with the next answer.
			if (error.length() == 0 && objectList != null) {
				
				for (AnswerRecord answer : answers) {
					Log.d("TrainingActivity", "Answer successfully submitted: " + answer.id());
					
					answer.isSubmitted(1);
					answer.save();
				}
				
				if (objectList.length() > 0) {
					try {
						// The last returned object becomes the user's new score.
						JSONObject scoreJson = objectList.getJSONObject(objectList.length() - 1);
						ScoreRecord score = new ScoreRecord(App.getUserID(), scoreJson);
						score.save();
					} catch (JSONException e) {
						Log.e("TrainingActivity", "Failed to get jsonobject from objectlist");
					}
					
				}
			}
			else {
				Log.e("TrainingActivity", "Error in server response: " + error);
			}
		}
		else {
			Log.e("TrainingActivity", "Failed submitting " + answers.size() + " answers to the server");
		}
	}
	
	/**
	 * Ends the current chapter and asynchronously submits all data up to the server
	 */
	public void submitChapter() {
		showLoadingDialog();
		
		// The timer must stop before duration and dateFinished are read into the request below.
		userChapter.stopTimer();
		userChapter.isTimed(false);
		userChapter.dateFinished(App.currentTimeSeconds());
		userChapter.save();
		
		JSONObject requestBody = new JSONObject();
		try {
			JSONObject chapterResult = new JSONObject();
			chapterResult.put("started", userChapter.dateStarted());
			chapterResult.put("finished", userChapter.dateFinished());
			chapterResult.put("time_taken", userChapter.duration());
			chapterResult.put("chapter", chapter.uri());
			chapterResult.put("uuid", chapter.uuid());
			
			JSONArray chapterResultArray = new JSONArray();
			chapterResultArray.put(chapterResult);
			
			requestBody.put("objects", chapterResultArray);
			
		} catch (JSONException e) {
			Log.e("TrainingActivity",  "Failed setting json properties: " + e.getMessage());
		}
		
		String chapterURL = "https://learning-service.example/api/v1/chapter_result/";
		executeServerRequest(ServerRequestTask.METHOD_PATCH, chapterURL, requestBody, ServerRequestTask.METHOD_PATCH);
	}
	
	/**
	 * Saves the user's answer to the current question in the Answer table and submits to server
	 */
	public void submitAnswer() {
		AnswerRecord answer = getAnswer();
		if (answer != null) {
			QuestionRecord question = answer.question();
			
			// If this is a timed chapter, pause the timer again
			if (userChapter.isTimed()) {
				userChapter.stopTimer();
				userChapter.save();
			}
			
			answer.stopTimer();
			answer.dateFinished(App.currentTimeSeconds());
			
			// Loop through all possible choice states
			int choice = -1;
			String selectedLabel = "";
			for (Map.Entry<String, Integer> entry : answer.choiceStates().entrySet()) {
				
				int state = entry.getValue();
				if (state == 4) {
					selectedLabel = entry.getKey();
				}
			}

			// Determine which selected choice is selected
			if (selectedLabel.equals("A")) {
				choice = 0;
			}
			else if (selectedLabel.equals("B")) {
				choice = 1;
			}
			else if (selectedLabel.equals("C")) {
				choice = 2;
			}
			else if (selectedLabel.equals("D")) {
				choice = 3;
			}
			else if (selectedLabel.equals("E")) {
				choice = 4;
			}
			
			// Stored as 2 for correct, 3 for wrong, and 4 when no choice was selected.
			int choiceState = -1;
			if (choice != -1) {
				choiceState = (choice == question.correct()) ?
						2 : 3;
			}
			else {
				choiceState = 4;
			}
			answer.responseState(choiceState);
			// Sent with its outcome, even if it went out unanswered with an earlier submission.
			answer.isSubmitted(0);

			
			// Saved before the query below, so the query sees this answer's current row.
			answer.save();
			// Find previous answers that didn't get submitted to the server
			ArrayList<AnswerRecord> unsubmitted = MiletixDatabase.getHelper().getAnswersBySubmitState(0, App.getUserID());

			Log.d("TrainingActivity", unsubmitted.size() + " unsubmitted answers found");
			JSONArray jsonArray = new JSONArray();
			for (AnswerRecord old : unsubmitted) {
				jsonArray.put(old.toJSON());
			}

			// Create the submission body containing a list of answers converted to JSONObjects
			JSONObject requestBody = new JSONObject();
			try {
				requestBody.put("objects", jsonArray);
			}
			catch (JSONException e) {
				Log.e("TrainingActivity", "Error creating JSON answer: " + e.getMessage());
			}

			// Execute the server request
			String answersURL = "https://learning-service.example/api/v1/question_response/";
			// The submitted records are passed along so onSubmitAnswer marks exactly these as
			// submitted.
			executeServerRequest(ServerRequestTask.METHOD_PATCH, answersURL, requestBody, ServerRequestTask.METHOD_POST, unsubmitted);
		}
	}
	

}
