/*
 * Marks every long click as handled by returning true, so nothing else reacts to it.
 */
package unnamed;

import android.view.View;

public class ConsumingLongClickListener implements View.OnLongClickListener {
	@Override public boolean onLongClick(View v) {
		return true;
	}
}
