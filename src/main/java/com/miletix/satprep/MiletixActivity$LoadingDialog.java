package com.miletix.satprep;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class MiletixActivity$LoadingDialog extends DialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.action_loading));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // Set on the fragment, since DialogFragment overrides the dialog's own cancelable flag.
        setCancelable(false);
        return dialog;
    }
}
