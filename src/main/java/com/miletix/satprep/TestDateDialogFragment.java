/*
 * Shows a single-choice dialog of test dates read from a string array resource, each reformatted
 * from year-month-day form into month name, day and year. showDialog stores the initially checked
 * position in the fragment arguments, and onCreateDialog reads it back to pre-check that item. The
 * OK button is handled by a TestDateDialogClickListener built around this fragment. The host
 * activity, required to be a TestDateDialogClickHandler, is kept in the public listener field on
 * attach.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.TestDateDialogClickListener;
import unnamed.TestDateDialogClickHandler;

public class TestDateDialogFragment extends DialogFragment {
	
	public TestDateDialogClickHandler listener;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrows with a message naming the activity, so a host that lacks the interface fails as
        // soon as the dialog attaches.
        try {
            		listener = (TestDateDialogClickHandler) activity;
        	} catch (ClassCastException e) {
            		throw new ClassCastException(activity.toString() + " must implement TestDateDialogClickHandler");
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		
		// -1 checks no item, used when the dialog was created without arguments.
		int currentPosition = -1;
		if (arguments != null) {
			currentPosition = arguments.getInt("ARG_POSITION");
		}
		
        String[] dateStrings = getResources().getStringArray(R.array.array_test_dates);
        CharSequence[] formattedDates = new CharSequence[dateStrings.length];
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
        // One parse failure ends the loop, leaving that entry and every later one null in the list
        // shown.
        try {
        	for (int i = 0; i < dateStrings.length; i++) {
        		Date testDate = parseFormat.parse(dateStrings[i]);
        		formattedDates[i] = outputFormat.format(testDate);
        	}
        } catch (ParseException e) {
        	Log.e("TestDateDialogFragment", "Error parsing date: " + e.getMessage());
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hero_test_dates_dialog_title);
	    // With a null item listener, tapping an item only moves the check mark; nothing is
	    // reported until a button is pressed.
	    builder.setSingleChoiceItems(formattedDates, currentPosition, null);
	    builder.setNegativeButton(R.string.dialog_cancel_button, null);
	    builder.setPositiveButton(R.string.dialog_ok_button, new TestDateDialogClickListener(this));
	    
	    AlertDialog dialog = builder.create();
	    // Only touches outside the dialog are kept from dismissing it; the buttons still close it.
	    dialog.setCanceledOnTouchOutside(false);
	    
	    return dialog;
	}
	
	/**
	 * Shows the test date dialog
	 * @param activity - The activity calling the dialog
	 * @param position - The position of the item checked initially
	 */
	public static void showDialog(Activity activity, int position) {
		TestDateDialogFragment dialog = new TestDateDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("ARG_POSITION", position);
		dialog.setArguments(args);
		
		// show() throws IllegalStateException once the activity has saved its state; the exception
		// is swallowed, so the dialog is simply not shown.
		try {
			dialog.show(activity.getFragmentManager(), "TEST_DATE_DIALOG_FRAGMENT");
		} catch (IllegalStateException e) { }
	}
}
