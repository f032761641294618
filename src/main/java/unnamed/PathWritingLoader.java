/*
 * Runnable that makes PathActivity display the chapters of writing-type questions for its
 * activity, passing true as the flag.
 */
package unnamed;

import com.miletix.satprep.PathActivity;
import com.miletix.satprep.QuestionRecord;

public class PathWritingLoader implements Runnable {
    final PathActivity activity;

    public PathWritingLoader(PathActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PathActivity.displayChaptersFor(activity, QuestionRecord.Type.WRITING, true);
    }
}
