package com.miletix.satprep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ClearTextClickListener;
import unnamed.HighSchoolAdapter;
import unnamed.HighSchoolDialogListener;
import unnamed.HighSchoolItemClickListener;
import unnamed.HighSchoolSearchWatcher;

/**
 * Class: HighSchoolDialogFragment
 * Description: Displays a list of high schools with the ability to filter schools by name and/or location.
 */
public class HighSchoolDialogFragment extends DialogFragment {
	// Use this instance of the listener to interact with host activities.
	public HighSchoolDialogListener mListener;
	// Last user location.
	public Location mLastLocation = null;
	// UI components.
	private EditText searchEditText;
	private Button clearButton;
	private ListView listView; 
	// Attach listener to search input field.
	private final TextWatcher textWatcher = new HighSchoolSearchWatcher(this);
	// Attach listener to list view items.
	private final AdapterView.OnItemClickListener itemClickListener = new HighSchoolItemClickListener(this);

	// Accesses ListView (needed from the listener classes).
	public static ListView getListView(HighSchoolDialogFragment instance) { 
		return instance.listView; 
	}

	// Accesses EditText field (needed from the listener classes).
	public static EditText getEditText(HighSchoolDialogFragment instance) {
		return instance.searchEditText;
	}

	// Accesses Button (needed from the listener classes).
	public static Button getClearButton(HighSchoolDialogFragment instance) {
		return instance.clearButton;
	}
	
	// Override the Fragment.onAttach() method to instantiate the listener.
	@Override
	public void onAttach(Activity activity) {
		// The cast fails fast at attach time, so a host activity that does not implement
		// HighSchoolDialogListener is caught before the dialog is built, with its name in the
		// message.
		super.onAttach(activity);
		// Verify that the host activity implements the listener interface.
		try {
			// Instantiate the listener so the HighSchool item selection can be delivered to the activity.
			mListener = (HighSchoolDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the listener interface.
			throw new ClassCastException(activity.toString() + " must implement HighSchoolDialogListener");
		}
	}

	// Override the Fragment.onCreateDialog() method to instantiate and return a modal dialog.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		
		// Use the Builder class for convenient dialog construction.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog.
		// Pass null as the parent view because its going in the dialog layout.
		View layout = inflater.inflate(R.layout.high_school_search_dialog, null);
		builder.setView(layout);
		builder.setTitle(R.string.title_high_school_list);

		// Bind to UI components.
		searchEditText = (EditText)layout.findViewById(R.id.edit_text_search_field);
		// The clear-field button gets ClearTextClickListener below; it starts hidden on first
		// creation.
		clearButton = (Button)layout.findViewById(R.id.button_clear_field);
		listView = (ListView)layout.findViewById(R.id.list_view_high_schools);

		// Set button click listeners.
		clearButton.setOnClickListener(new ClearTextClickListener(this));
		
		// Set text and list view listeners.
		searchEditText.addTextChangedListener(textWatcher);
		listView.setOnItemClickListener(itemClickListener);

		// Restore the state.
		if (savedInstanceState == null) {
			// No saved state, run search with no parameters.
			mLastLocation = findLastLocation();
			// Searching only on first creation fills the list before builder.create(). After a
			// restore, mLastLocation is read back but no search runs here.
			searchHighSchools("", mLastLocation);
			// Hide the clear button.
			clearButton.setVisibility(View.INVISIBLE);
		} else {
			// Use last location before rotation.
			mLastLocation = savedInstanceState.getParcelable("STATE_LAST_LOCATION");
		}
		
		// Create the AlertDialog object and return it.
		return builder.create();
	}
	
	// Override the DialogFragment.onSaveInstanceState() method to save the UI state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreateDialog. mLastLocation may be null when no
        // provider had a fix, and then null is restored.
        super.onSaveInstanceState(outState);
        
        // Save the last location.
        outState.putParcelable("STATE_LAST_LOCATION", mLastLocation);
    }
    
    // Used by the listener classes to run a school search.
    public static void runSearch(HighSchoolDialogFragment instance, String text, Location location) {
    	// Static entry point so the separate listener classes can reach the private search method.
    	instance.searchHighSchools(text, location);
    }

	// Queries our HighSchool database with search filters and populates our list view.
	private void searchHighSchools(String text, Location location) {
		ArrayList<HighSchoolRecord> data;
		HighSchoolDatabase database = HighSchoolDatabase.getHelper();

		// A null location falls back to a name-only search, e.g. when no provider was enabled or
		// none had a last fix. An empty text is passed through as is.
		if (location != null) {
			data = database.searchHighSchoolsByNameAndLocation(text, location);
		} else {
			data = database.searchHighSchoolsByName(text);
		}

		// Swap data.
		HighSchoolAdapter adapter = (HighSchoolAdapter)listView.getAdapter();
		// The first search installs the adapter. Later searches reuse it and replace its whole
		// contents with clear() then addAll(), so the list view never swaps adapters.
		if (adapter == null) {
			adapter = new HighSchoolAdapter(getActivity(), data);
			listView.setAdapter(adapter);
		} else {
			adapter.clear();
			adapter.addAll(data);
			adapter.notifyDataSetChanged();
		}
	}
	
	// Look for last known location.
	private Location findLastLocation() {
		Location location = null;
		LocationManager locationManager = (LocationManager)App.getContext().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		// getProviders(true) lists only enabled providers. They are walked from last to first and
		// the first non-null fix wins, so later entries take precedence. The result is null if the
		// list is empty or no provider has a fix.
		for (int i = providers.size() - 1; i>=0; i--) {
			location = locationManager.getLastKnownLocation(providers.get(i));
			Log.d("HighSchoolDialogFragment", "Checking location provider: " + providers.get(i));
			if (location != null) {
				Log.d("HighSchoolDialogFragment", "Location found: " + location.toString());
				break;
			}
		}
		return location;
	}

	// Displays the high school list dialog.
	public static void showDialog(Activity activity) {
		// Display this modal dialog only if we haven't done so already.
		if (activity.getFragmentManager().findFragmentByTag("HIGHSCHOOL_DIALOG_FRAGMENT") == null) {
			// Instantiate an HighSchoolDialogFragment and display the dialog.
			HighSchoolDialogFragment dialog = new HighSchoolDialogFragment();
			// Show() may throw a State loss exception, so ignore.
			try {
				// show() after the activity saved its state throws IllegalStateException. It is
				// swallowed, so the dialog simply does not appear.
				dialog.show(activity.getFragmentManager(), "HIGHSCHOOL_DIALOG_FRAGMENT");
			} catch (IllegalStateException e) {
				// Fail silently.
			}
		}
	}
}
