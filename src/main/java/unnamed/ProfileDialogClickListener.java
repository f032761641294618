/*
 * Dialog button listener that reads the checked row of the AlertDialog's list and forwards it,
 * with the index fixed at construction, to the fragment's listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miletix.satprep.ProfileDialogFragment;

public class ProfileDialogClickListener implements DialogInterface.OnClickListener {
    final ProfileDialogFragment fragment;
    private final int index;

    public ProfileDialogClickListener(ProfileDialogFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog must be an AlertDialog with a list; with nothing checked,
        // ListView.INVALID_POSITION (-1) is forwarded.
        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        fragment.listener.onProfileDialogClick(position, index);
    }
}
