/*
 * Runnable that re-lays out PathActivity for its current content, which is read when run rather
 * than at construction.
 */
package unnamed;

import com.miletix.satprep.PathActivity;

public class PathRefreshRunnable implements Runnable {
    final PathActivity activity;

    public PathRefreshRunnable(PathActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PathActivity.updateLayoutFor(activity, PathActivity.getContentDisplayed(activity));
    }
}
