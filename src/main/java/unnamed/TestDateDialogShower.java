package unnamed;

import android.app.Activity;

import com.miletix.satprep.PathActivity;
import com.miletix.satprep.TestDateDialogFragment;

/**
 * Runnable that shows the test date dialog on activity2 rather than on the PathActivity field.
 * Selection is passed through unchanged.
 */
public class TestDateDialogShower implements Runnable {
    final PathActivity activity;
    private final Activity activity2;
    private final int selection;

    public TestDateDialogShower(PathActivity activity, Activity activity2, int selection) {
        this.activity = activity;
        this.activity2 = activity2;
        this.selection = selection;
    }

    @Override
    public void run() {
        TestDateDialogFragment.showDialog(activity2, selection);
    }
}
