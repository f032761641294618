/*
 * Runnable that writes a first name into a UserRecord, saves the record and then sends the updated
 * profile through ProfileActivity.
 */
package unnamed;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.UserRecord;

public class ProfileFirstNameSaver implements Runnable {
    final ProfileActivity activity;
    private final UserRecord user;
    private final String firstname;

    public ProfileFirstNameSaver(ProfileActivity activity, UserRecord user, String firstname) {
        this.activity = activity;
        this.user = user;
        this.firstname = firstname;
    }

    @Override
    public void run() {
        user.firstname(firstname);
        // Saving comes before sendProfileUpdate, so the stored record already holds the new name
        // when the update goes out.
        user.save();

        ProfileActivity.sendProfileUpdate(activity, user);
    }
}
