/*
 * Runnable that opens the system image picker at most once, guarded by a shown flag kept on the
 * ProfileActivity, so repeated runs do not launch it again.
 */
package unnamed;

import android.content.Intent;

import com.miletix.satprep.ProfileActivity;

public class ProfilePhotoPicker implements Runnable {
    final ProfileActivity activity;

    public ProfilePhotoPicker(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!ProfileActivity.isImagePickerShown(activity)) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            // Request code 1 identifies this pick when its result returns to the activity.
            activity.startActivityForResult(i, 1);

            // remember that we already showed the image picker
            ProfileActivity.setImagePickerShown(activity, true);
        }
    }
}
