package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.miletix.satprep.HighSchoolDialogFragment;

/**
 * Runs a school search on every edit of the search box and toggles the clear button.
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
		// Hide or show the clear button
		String query = s.toString();
		// The button stays INVISIBLE rather than GONE, so the layout keeps its space.
		if (query.length() > 0) {
			HighSchoolDialogFragment.getClearButton(this.fragment).setVisibility(View.VISIBLE);
		} else {
			HighSchoolDialogFragment.getClearButton(this.fragment).setVisibility(View.INVISIBLE);
		}
		// Search for schools as the user types
		HighSchoolDialogFragment.runSearch(this.fragment, query, this.fragment.mLastLocation);
		// Scrolls the result list back to the top after each new search.
		HighSchoolDialogFragment.getListView(this.fragment).setSelectionAfterHeaderView();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Needed to implement the TextWatcher interface
	}
	
}
