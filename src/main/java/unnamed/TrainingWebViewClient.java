/*
 * Web view client for training questions. After base page handling, and only when the activity has
 * a current answer, it may start pedagogy mode in the page, starts the answer's question timer,
 * then handles the chapter timer or triggers coachmarks. Chapters with a positive timer length
 * start a page timer and the user chapter's timer, or show a start coachmark; others get a
 * class-specific coachmark and then the assessment coachmark.
 */
package unnamed;

import android.webkit.WebView;

import com.miletix.satprep.AnswerRecord;
import com.miletix.satprep.CoachmarkDialog;
import com.miletix.satprep.Log;
import com.miletix.satprep.QuestionActivity;
import com.miletix.satprep.TrainingActivity;

public class TrainingWebViewClient extends QuestionActivity.QuestionWebViewClient {
    final TrainingActivity trainingActivity;

    private TrainingWebViewClient(TrainingActivity activity) {
        super(activity);
        this.trainingActivity = activity;
    }

    public TrainingWebViewClient(TrainingActivity activity, TrainingWebViewClient ignored) {
        this(activity);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        AnswerRecord answer = trainingActivity.getAnswer();
        // With no current answer nothing else runs: no timer starts and no coachmark shows.
        if (answer != null) {
            // Enable pedagogy mode if needed
            if (trainingActivity.isPedagogyMode()) {
                Log.d("TrainingActivity", "Initializing pedagogy mode");
                // Both values are spliced into the script unquoted, so they must already be valid
                // JavaScript expressions.
                trainingActivity.getWebView().loadUrl("javascript:initPedagogyMode(" + trainingActivity.getAnswer().usedPedagogy() + "," + trainingActivity.getPedagogyVars() + ");");
            }

            // Start the question timer
            answer.startTimer();

            // Start the chapter timer if needed
            if (trainingActivity.chapter.timerLength() > 0) {
                // When isTimed holds, the page gets the total length and elapsed duration and the
                // chapter timer starts; otherwise the start coachmark is triggered only when
                // dateFinished is 0.
                if (trainingActivity.userChapter.isTimed()) {
                    // start timer
                    trainingActivity.getWebView().loadUrl("javascript:initTimer(" + trainingActivity.chapter.timerLength() + "," + trainingActivity.userChapter.duration() + ");");
                    trainingActivity.userChapter.startTimer();
                } else if (trainingActivity.userChapter.dateFinished() == 0) {
                    // show coachmark if needed
                    CoachmarkDialog.triggerTimedChapterStart(trainingActivity, trainingActivity.chapter.timerLength(), trainingActivity.chapter.sectionName(), "COACHMARK_TIMED_CHAPTER_START");
                }
            } else {
                // trigger subject specific coachmarks, if needed
                String className = answer.question().className();

                // writing
                if (className.equals("SentenceCorrectionQuestion")) {
                    CoachmarkDialog.triggerSentenceCorrectionCoachmark(trainingActivity);
                } else if (className.equals("ParagraphCorrectionQuestion")) {
                    CoachmarkDialog.triggerParagraphCorrectionCoachmark(trainingActivity);
                } else if (className.equals("WritingErrorIDQuestion")) {
                    CoachmarkDialog.triggerErrorIDCoachmark(trainingActivity);

                    // critical reading
                } else if (className.equals("CriticalReadingQuestion")) {
                    CoachmarkDialog.triggerCriticalReadingCoachmark(trainingActivity);
                } else if (className.equals("SentenceCompletionQuestion")) {
                    CoachmarkDialog.triggerVocabCoachmark(trainingActivity);

                    // math
                } else if (className.equals("MathMultipleChoiceQuestion")) {
                    CoachmarkDialog.triggerMathCoachmark(trainingActivity);
                }

                // Triggered for every question of a chapter without a positive timer length, after
                // any class-specific coachmark.
                CoachmarkDialog.triggerAssessmentCoachmark(trainingActivity);
            }
        }
    }

}
