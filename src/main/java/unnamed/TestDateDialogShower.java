package unnamed;

import android.app.Activity;

import com.miletix.satprep.PathActivity;
import com.miletix.satprep.TestDateDialogFragment;

/**
 * Runnable that shows the test date dialog on the host activity rather than on the PathActivity
 * field. Selection is passed through unchanged.
 */
public class TestDateDialogShower implements Runnable {
    final PathActivity activity;
    private final Activity host;
    private final int selection;

    public TestDateDialogShower(PathActivity activity, Activity host, int selection) {
        this.activity = activity;
        this.host = host;
        this.selection = selection;
    }

    @Override
    public void run() {
        TestDateDialogFragment.showDialog(host, selection);
    }
}
