package unnamed;

import android.app.Activity;

import com.miletix.satprep.HighSchoolDialogFragment;
import com.miletix.satprep.ProfileActivity;

/**
 * Runnable that shows the high school dialog on the host activity. Unlike the profile dialogs, it
 * passes no selection.
 */
public class HighSchoolDialogShower implements Runnable {
    final ProfileActivity activity;
    private final Activity host;

    public HighSchoolDialogShower(ProfileActivity activity, Activity host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    public void run() {
        HighSchoolDialogFragment.showDialog(host);
    }
}
