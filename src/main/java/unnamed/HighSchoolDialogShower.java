package unnamed;

import android.app.Activity;

import com.miletix.satprep.HighSchoolDialogFragment;
import com.miletix.satprep.ProfileActivity;

/**
 * Runnable that shows the high school dialog on activity2. Unlike the profile dialogs, it passes
 * no selection.
 */
public class HighSchoolDialogShower implements Runnable {
    final ProfileActivity activity;
    private final Activity activity2;

    public HighSchoolDialogShower(ProfileActivity activity, Activity activity2) {
        this.activity = activity;
        this.activity2 = activity2;
    }

    @Override
    public void run() {
        HighSchoolDialogFragment.showDialog(activity2);
    }
}
