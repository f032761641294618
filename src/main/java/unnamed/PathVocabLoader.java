/*
 * Runnable that makes PathActivity display the chapters of vocab-type questions for its activity,
 * passing true as the flag.
 */
package unnamed;

import com.miletix.satprep.PathActivity;
import com.miletix.satprep.QuestionRecord;

public class PathVocabLoader implements Runnable {
    final PathActivity activity;

    public PathVocabLoader(PathActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PathActivity.displayChaptersFor(activity, QuestionRecord.Type.VOCAB, true);
    }
}
