/*
 * Web view client for the review screen. After the question page finishes loading it runs the base
 * handling, then calls the page's initReviewMode script with the letter of the correct choice and
 * the color for the user's response.
 */
package unnamed;

import android.webkit.WebView;

import com.miletix.satprep.QuestionActivity;
import com.miletix.satprep.ReviewActivity;
import com.miletix.satprep.ReviewListActivity;

public class ReviewWebViewClient extends QuestionActivity.QuestionWebViewClient {
    final ReviewActivity reviewActivity;

    private ReviewWebViewClient(ReviewActivity activity) {
        super(activity);
        this.reviewActivity = activity;
    }

    /**
     * The second argument is never read; this constructor only forwards to the private one.
     */
    public ReviewWebViewClient(ReviewActivity activity, ReviewWebViewClient ignored) {
        this(activity);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        String correctChoice = "";
        // Indexes 0 to 4 map to letters A to E; any other value leaves the letter empty, so the
        // script receives ''.
        switch (reviewActivity.getAnswer().question().correct()) {
            case 0:
                correctChoice = "A";
                break;
            case 1:
                correctChoice = "B";
                break;
            case 2:
                correctChoice = "C";
                break;
            case 3:
                correctChoice = "D";
                break;
            case 4:
                correctChoice = "E";
                break;
        }

        // States 2 and 3 get their own tints and anything else is white, as in the review list.
        String chosenBackgroundColor = ReviewListActivity.COLOR_SKIPPED;
        if (reviewActivity.getAnswer().responseState() == 2) {
            chosenBackgroundColor = ReviewListActivity.COLOR_CORRECT;
        } else if (reviewActivity.getAnswer().responseState() == 3) {
            chosenBackgroundColor = ReviewListActivity.COLOR_INCORRECT;
        }

        // For example, correct index 2 with response state 3 sends 'C' and COLOR_INCORRECT.
        reviewActivity.getWebView().loadUrl("javascript:initReviewMode('" + correctChoice + "', '" + chosenBackgroundColor + "');");
    }
}
