/*
 * Caches a row's two TextViews, which HighSchoolAdapter stores as the row's tag.
 */
package unnamed;

import android.widget.TextView;

class HighSchoolViewHolder {
	public TextView nameView;
	public TextView cityView;
}
