package unnamed;

/**
 * Receives the uri of the high school picked in the dialog.
 */
public interface HighSchoolDialogListener {
	/**
	 * Called after the dialog closes, with the uri of the clicked school.
	 */
	void onHighSchoolDialogClick(String uri);
}
