package unnamed;

import android.app.Activity;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.ProfileDialogFragment;

/**
 * Runnable that shows the gender dialog on the host activity. Selection is passed through to the
 * dialog unchanged.
 */
public class ProfileGenderDialogShower implements Runnable {
    final ProfileActivity activity;
    private final Activity host;
    private final int selection;

    public ProfileGenderDialogShower(ProfileActivity activity, Activity host, int selection) {
        this.activity = activity;
        this.host = host;
        this.selection = selection;
    }

    @Override
    public void run() {
        ProfileDialogFragment.showGenderDialog(host, selection);
    }
}
