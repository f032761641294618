/*
 * One row of the review list: its view-type number and its bound view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;

public interface ReviewRow {
    int getViewType();

    View getView(LayoutInflater inflater, View convertView);
}
