/*
 * Runnable that writes a last name into a UserRecord, saves the record and then sends the updated
 * profile through ProfileActivity.
 */
package unnamed;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.UserRecord;

public class ProfileLastNameSaver implements Runnable {
    final ProfileActivity activity;
    private final UserRecord user;
    private final String lastname;

    public ProfileLastNameSaver(ProfileActivity activity, UserRecord user, String lastname) {
        this.activity = activity;
        this.user = user;
        this.lastname = lastname;
    }

    @Override
    public void run() {
        user.lastname(lastname);
        // Saving comes before sendProfileUpdate, so the stored record already holds the new name
        // when the update goes out.
        user.save();

        ProfileActivity.sendProfileUpdate(activity, user);
    }
}
