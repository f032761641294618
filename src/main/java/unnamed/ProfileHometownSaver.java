/*
 * Runnable that writes a hometown into a UserRecord, saves the record and then sends the updated
 * profile through ProfileActivity.
 */
package unnamed;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.UserRecord;

public class ProfileHometownSaver implements Runnable {
    final ProfileActivity activity;
    private final UserRecord user;
    private final String city;

    public ProfileHometownSaver(ProfileActivity activity, UserRecord user, String city) {
        this.activity = activity;
        this.user = user;
        this.city = city;
    }

    @Override
    public void run() {
        user.hometown(city);
        // Saving comes before sendProfileUpdate, so the stored record already holds the new city
        // when the update goes out.
        user.save();

        ProfileActivity.sendProfileUpdate(activity, user);

    }
}
