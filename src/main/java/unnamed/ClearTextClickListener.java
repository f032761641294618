/*
 * Empties the search box of the given HighSchoolDialogFragment when the attached view is clicked;
 * the field comes from the fragment's static getEditText.
 */
package unnamed;

import android.view.View;

import com.miletix.satprep.HighSchoolDialogFragment;

public class ClearTextClickListener implements View.OnClickListener {
	
	final HighSchoolDialogFragment fragment;
	
	public ClearTextClickListener(HighSchoolDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		// Clear the text in the search box
		HighSchoolDialogFragment.getEditText(this.fragment).setText("");
	}
	
}
