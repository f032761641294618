package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.miletix.satprep.HighSchoolDialogFragment;
import com.miletix.satprep.HighSchoolRecord;

/**
 * Handles a school pick by closing the dialog and reporting the school's uri.
 */
public class HighSchoolItemClickListener implements AdapterView.OnItemClickListener {
	
	final HighSchoolDialogFragment fragment;
	
	public HighSchoolItemClickListener(HighSchoolDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// Close the dialog
		this.fragment.dismissAllowingStateLoss();
		
		// Get the school record that was clicked
		HighSchoolRecord record = (HighSchoolRecord) parent.getAdapter().getItem(position);
		
		// Pass the uri of the chosen school to the listener
		if (record != null) {
			// The listener is called only after the dialog has been dismissed.
			this.fragment.mListener.onHighSchoolDialogClick(record.uri());
		}
	}
}
