/*
 * Shows a list of HighSchoolRecord items, each row giving the school name above "city, state".
 * getView reuses recycled rows: a new row is inflated once, its two TextViews are found and cached
 * in a HighSchoolViewHolder set as the view's tag, and later calls read them back from the tag
 * instead of searching the layout again.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miletix.satprep.HighSchoolRecord;
import com.miletix.satprep.R;

import java.util.List;

public class HighSchoolAdapter extends ArrayAdapter<HighSchoolRecord> {
	private final LayoutInflater inflater;
	
	public HighSchoolAdapter(Context context, List<HighSchoolRecord> schools) {
		// The resource id is 0 because getView inflates its own row layout and never uses
		// ArrayAdapter's default view.
		super(context, 0, schools);
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Populate the data into the template view
		HighSchoolRecord row = getItem(position);
		HighSchoolViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.high_school_list_item, null);
			// Configure the viewHolder
			viewHolder = new HighSchoolViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			viewHolder.cityView = (TextView) convertView.findViewById(R.id.city);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (HighSchoolViewHolder) convertView.getTag();
		}
		
		viewHolder.nameView.setText(row.name());
		// For example, city "Austin" and state "TX" show as "Austin, TX".
		viewHolder.cityView.setText(row.city() + ", " + row.state());
		
		return convertView;
	}
	
}
