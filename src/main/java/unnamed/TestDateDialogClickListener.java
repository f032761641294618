/*
 * Dialog button listener that reads the checked row of the AlertDialog's list and passes it to the
 * fragment's listener; the clicked button is ignored.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miletix.satprep.TestDateDialogFragment;

public class TestDateDialogClickListener implements DialogInterface.OnClickListener {
    final TestDateDialogFragment fragment;

    public TestDateDialogClickListener(TestDateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        fragment.listener.onTestDateDialogClick(position);
    }
}
