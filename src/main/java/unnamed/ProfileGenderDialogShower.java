package unnamed;

import android.app.Activity;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.ProfileDialogFragment;

/**
 * Runnable that shows the gender dialog on activity2. Selection is passed through to the dialog
 * unchanged.
 */
public class ProfileGenderDialogShower implements Runnable {
    final ProfileActivity activity;
    private final Activity activity2;
    private final int selection;

    public ProfileGenderDialogShower(ProfileActivity activity, Activity activity2, int selection) {
        this.activity = activity;
        this.activity2 = activity2;
        this.selection = selection;
    }

    @Override
    public void run() {
        ProfileDialogFragment.showGenderDialog(activity2, selection);
    }
}
