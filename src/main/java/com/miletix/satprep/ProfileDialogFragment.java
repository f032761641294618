/*
 * Shows a single-choice picker dialog for one of four profile fields. The field is chosen by an
 * integer type passed in the arguments, along with the item to pre-check. The host activity must
 * implement ProfileDialogClickHandler, which onAttach checks. The positive button is wired to a
 * ProfileDialogClickListener built from the fragment and the type. showProfileDialog adds the
 * fragment under a fixed tag and does nothing if one is already registered there, so only one
 * picker exists at a time.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import unnamed.ProfileDialogClickHandler;
import unnamed.ProfileDialogClickListener;

public class ProfileDialogFragment extends DialogFragment {
	
	/**
	 * Stored as ARG_TYPE and passed back with the click; ProfileActivity compares against these
	 * values.
	 */
	public static final int TYPE_GENDER = 0;
	public static final int TYPE_GRADE = 1;
	public static final int TYPE_GPA = 2;
	public static final int TYPE_INCOME = 3;
	
	public ProfileDialogClickHandler listener;
	
	public ProfileDialogFragment() {
		super();
	}
	
	// Override onAttach to make sure container activity has implemented listener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is the host activity itself. A host without the interface fails here, with
		// its own name in the message.
		try {
			listener = (ProfileDialogClickHandler) activity;
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProfileDialogClickHandler");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Defaults used when no arguments were set: nothing is pre-checked and the gender list is
		// shown.
		int position = -1;
		int type = TYPE_GENDER;
		Bundle args = getArguments();
		if (args != null) {
			position = args.getInt("ARG_POSITION");
			type = args.getInt("ARG_TYPE");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Cancel only dismisses the dialog; only the positive button reports a choice.
		builder.setNegativeButton(R.string.cancel, null);
		switch (type) {
		case TYPE_GENDER:
			builder.setTitle(R.string.title_gender_picker);
			// No item listener is set, so tapping an item only moves the check mark. The choice is
			// reported when the positive button is pressed.
			builder.setSingleChoiceItems(R.array.genders, position, null);
			break;
		case TYPE_GRADE:
			builder.setTitle(R.string.title_grade_picker);
			builder.setSingleChoiceItems(R.array.grades, position, null);
			break;
		case TYPE_GPA:
			builder.setTitle(R.string.title_GPA_picker);
			builder.setSingleChoiceItems(R.array.GPA, position, null);
			break;
		case TYPE_INCOME:
			builder.setTitle(R.string.title_income_picker);
			builder.setSingleChoiceItems(R.array.household_income_levels, position, null);
			break;
		}
		
		// An unknown type reaches this point with no title or items, so the dialog shows only its
		// buttons.
		builder.setPositiveButton(R.string.choose, new ProfileDialogClickListener(this, type));
		
		AlertDialog dialog =  builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
		
	}
	
	
	public static void showProfileDialog(Activity activity, int dialogType, int position) {
		FragmentManager fm = activity.getFragmentManager();
		// The tag check stops a second picker from stacking on the first, for example after a
		// double tap.
		if (fm.findFragmentByTag("PROFILE_DIALOG_FRAGMENT") == null) {
			ProfileDialogFragment fragment = new ProfileDialogFragment();
			Bundle args = new Bundle();
			args.putInt("ARG_POSITION", position);
			args.putInt("ARG_TYPE", dialogType);
			fragment.setArguments(args);
			// show commits a fragment transaction, which throws IllegalStateException once the
			// activity's state has been saved. The exception is swallowed, so no dialog appears in
			// that case.
			try {
				fragment.show(activity.getFragmentManager(), "PROFILE_DIALOG_FRAGMENT");
			}
			catch (IllegalStateException e) {}
		}
		
	}
	
	public static void showGenderDialog(Activity activity, int position) {
		showProfileDialog(activity, TYPE_GENDER, position);
	}
	
	public static void showGradeDialog(Activity activity, int position) {
		showProfileDialog(activity, TYPE_GRADE, position);
	}
	
	public static void showGPADialog(Activity activity, int position) {
		showProfileDialog(activity, TYPE_GPA, position);
	}
	
	public static void showIncomeDialog(Activity activity, int position) {
		showProfileDialog(activity, TYPE_INCOME, position);
	}
}
