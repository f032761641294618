/*
 * Review-list row that shows a section title; getViewType returns the HEADER_ITEM ordinal so the
 * adapter can tell it from answer rows.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miletix.satprep.R;
import com.miletix.satprep.ReviewListActivity.ReviewListFragment.ReviewListAdapter.RowType;

public class ReviewHeaderRow implements ReviewRow {
    private final String title;

    public ReviewHeaderRow(String title) {
        this.title = title;
    }

    @Override
    public int getViewType() {
        return RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // No holder is kept, so each call looks up text_header again, and a recycled view must
        // contain it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.review_list_header, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.text_header);
        textView.setText(title);

        return convertView;
    }
}
