/*
 * Shows one reviewed answer in a WebView and steps to the previous or next answer of the same
 * question type. The answer id, question type and filter arrive as intent extras from
 * ReviewListActivity. Previous and next query the database relative to the answer on screen, using
 * the filter the list had when this screen was opened.
 */
package com.miletix.satprep;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import unnamed.ReviewWebViewClient;

public class ReviewActivity extends QuestionActivity {
    public static final String EXTRA_ANSWER_ID = "extra_answer_id";
    public static final String EXTRA_ANSWER_FILTER = "extra_answer_filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review);

        // A missing type extra, or WRITING, falls through to the title_activity_review_grammer
        // title.
        QuestionRecord.Type questionType = (QuestionRecord.Type) getIntent().getSerializableExtra(ReviewListActivity.EXTRA_QUESTION_TYPE);
        if(QuestionRecord.Type.MATH == questionType) {
            getActionBar().setTitle(getString(R.string.title_activity_review_math));
        } else if(QuestionRecord.Type.PASSAGE == questionType) {
            getActionBar().setTitle(getString(R.string.title_activity_review_passage));
        } else if(QuestionRecord.Type.VOCAB == questionType) {
            getActionBar().setTitle(getString(R.string.title_activity_review_vocab));
        } else {
            getActionBar().setTitle(getString(R.string.title_activity_review_grammer));
        }

        setWebView((WebView)findViewById(R.id.webview), new ReviewWebViewClient(this, null));

        // Only a fresh launch reads the database; after recreation displayHTML redraws the content
        // without loading the answer again.
        if(savedInstanceState == null) {
            // The -1 default applies when the extra is absent; the result is passed to
            // renderQuestion even when load returns null, and that case is only logged.
            long answerId = getIntent().getLongExtra(EXTRA_ANSWER_ID, -1);
            AnswerRecord answer = AnswerRecord.load(answerId);
            renderQuestion(answer);

            if (answer == null) {
                Log.e("ReviewActivity", "ReviewActivity launched with invalid answerID: " + answerId);
            }
        } else {
            displayHTML();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.review, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onPreviousClick(View view) {
        MiletixDatabase.AnswerFilter filter = (MiletixDatabase.AnswerFilter)
                getIntent().getSerializableExtra(EXTRA_ANSWER_FILTER);

        // Looks up the neighbour of the current answer's id within the same question type, filter
        // and user; onNextClick does the same in the other direction.
        AnswerRecord answer = MiletixDatabase.getHelper().getPrevAnswerByType(
                        getAnswer().id(), getQuestionType(), filter, App.getUserID());
        renderQuestion(answer);
    }

    public void onNextClick(View view) {
        MiletixDatabase.AnswerFilter filter = (MiletixDatabase.AnswerFilter)
                getIntent().getSerializableExtra(EXTRA_ANSWER_FILTER);

        AnswerRecord answer = MiletixDatabase.getHelper().getNextAnswerByType(
                        getAnswer().id(), getQuestionType(), filter, App.getUserID());
        renderQuestion(answer);
    }
}
