/*
 * Wraps PathActivity.openProfileFor so that the page's profile click can be posted to the UI
 * thread as a Runnable.
 */
package unnamed;

import com.miletix.satprep.PathActivity;

/**
 * Runnable that opens the profile for the given activity when run.
 */
public class PathProfileLoader implements Runnable {
    final PathActivity activity;

    public PathProfileLoader(PathActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PathActivity.openProfileFor(activity);
    }
}
