/*
 * Runnable that writes a zip code into a UserRecord, saves the record and then sends the updated
 * profile through ProfileActivity.
 */
package unnamed;

import com.miletix.satprep.ProfileActivity;
import com.miletix.satprep.UserRecord;

public class ProfileZipcodeSaver implements Runnable {
    final ProfileActivity activity;
    private final UserRecord user;
    private final String zipcode;

    public ProfileZipcodeSaver(ProfileActivity activity, UserRecord user, String zipcode) {
        this.activity = activity;
        this.user = user;
        this.zipcode = zipcode;
    }

    @Override
    public void run() {
        user.zipcode(zipcode);
        // Saving comes before sendProfileUpdate, so the stored record already holds the new zip
        // code when the update goes out.
        user.save();

        ProfileActivity.sendProfileUpdate(activity, user);
    }
}
