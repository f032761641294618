/*
 * Runnable that asks PathActivity to open the stored chapter for the stored activity; both are
 * fixed at construction and never changed.
 */
package unnamed;

import com.miletix.satprep.ChapterRecord;
import com.miletix.satprep.PathActivity;

public class PathChapterLoader implements Runnable {
    final PathActivity activity;
    private final ChapterRecord chapter;

    public PathChapterLoader(PathActivity activity, ChapterRecord chapter) {
        this.activity = activity;
        this.chapter = chapter;
    }

    @Override
    public void run() {
        PathActivity.openChapterFor(activity, chapter);

    }
}
