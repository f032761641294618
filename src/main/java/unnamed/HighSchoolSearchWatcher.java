package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.miletix.satprep.HighSchoolDialogFragment;

/**
 * Runs a school search on every edit of the search box and toggles the search button.
 */
public class HighSchoolSearchWatcher implements TextWatcher {
	
	final HighSchoolDialogFragment fragment;
	
	public HighSchoolSearchWatcher(HighSchoolDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Needed to implement the TextWatcher interface
	}
	
	/**
	 * This runs on every change, including clearing the text, so an empty query is also searched.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Hide or show the search button
		String sanitizedString = s.toString();
		// The button stays INVISIBLE rather than GONE, so the layout keeps its space.
		if (sanitizedString.length() > 0) {
			HighSchoolDialogFragment.getSearchButton(this.fragment).setVisibility(View.VISIBLE);
		} else {
			HighSchoolDialogFragment.getSearchButton(this.fragment).setVisibility(View.INVISIBLE);
		}
		// Search for schools as the user types
		HighSchoolDialogFragment.runSearch(this.fragment, sanitizedString, this.fragment.mLastLocation);
		// Scrolls the result list back to the top after each new search.
		HighSchoolDialogFragment.getListView(this.fragment).setSelectionAfterHeaderView();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Needed to implement the TextWatcher interface
	}
	
}
