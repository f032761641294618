package unnamed;

import android.app.Activity;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.ProfileDialogFragment;

/**
 * Runnable that shows the grade dialog on the host activity. Selection is passed through to the
 * dialog unchanged.
 */
public class ProfileGradeDialogShower implements Runnable {
    final ProfileActivity activity;
    private final Activity host;
    private final int selection;

    public ProfileGradeDialogShower(ProfileActivity activity, Activity host, int selection) {
        this.activity = activity;
        this.host = host;
        this.selection = selection;
    }

    @Override
    public void run() {
        ProfileDialogFragment.showGradeDialog(host, selection);
    }
}
