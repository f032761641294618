/*
 * Runnable that makes PathActivity display the chapters of passage-type questions for its
 * activity, passing true as the flag.
 */
package unnamed;

import com.miletix.satprep.PathActivity;
import com.miletix.satprep.QuestionRecord;

public class PathPassageLoader implements Runnable {
    final PathActivity activity;

    public PathPassageLoader(PathActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PathActivity.displayChaptersFor(activity, QuestionRecord.Type.PASSAGE, true);
    }
}
