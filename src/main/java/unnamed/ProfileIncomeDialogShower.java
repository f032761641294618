package unnamed;

import android.app.Activity;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.ProfileDialogFragment;

/**
 * Runnable that shows the income dialog on the host activity. Selection is passed through to the
 * dialog unchanged.
 */
public class ProfileIncomeDialogShower implements Runnable {
    final ProfileActivity activity;
    private final Activity host;
    private final int selection;

    public ProfileIncomeDialogShower(ProfileActivity activity, Activity host, int selection) {
        this.activity = activity;
        this.host = host;
        this.selection = selection;
    }

    @Override
    public void run() {
        ProfileDialogFragment.showIncomeDialog(host, selection);
    }
}
