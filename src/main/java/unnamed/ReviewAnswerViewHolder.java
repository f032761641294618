/*
 * Caches the four text views of an answer row so recycled rows skip lookups.
 */
package unnamed;

import android.widget.TextView;

class ReviewAnswerViewHolder {
    public TextView positionView;
    public TextView questionView;
    public TextView categoryView;
    public TextView durationView;
}
