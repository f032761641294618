/*
 * Review-list row for one AnswerRecord. getView inflates the answer layout or reuses a recycled
 * view, binds question number, text, category and duration, and tints the background by response
 * state. A view holder kept in the view's tag spares recycled views their lookups, and getViewType
 * returns the ANSWER_ITEM ordinal so the adapter can tell these rows from headers.
 */
package unnamed;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miletix.satprep.AnswerRecord;
import com.miletix.satprep.App;
import com.miletix.satprep.R;
import com.miletix.satprep.ReviewListActivity;
import com.miletix.satprep.ReviewListActivity.ReviewListFragment.ReviewListAdapter.RowType;

public class ReviewAnswerRow implements ReviewRow {
    private final AnswerRecord answer;

    public ReviewAnswerRow(AnswerRecord answer) {
        this.answer = answer;
    }

    public AnswerRecord getAnswer() {
        return answer;
    }

    @Override
    public int getViewType() {
        return RowType.ANSWER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        ReviewAnswerViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.review_list_item, null);
            holder = new ReviewAnswerViewHolder();
            holder.positionView = (TextView) convertView.findViewById(R.id.position);
            holder.questionView = (TextView) convertView.findViewById(R.id.question);
            holder.categoryView = (TextView) convertView.findViewById(R.id.category);
            holder.durationView = (TextView) convertView.findViewById(R.id.duration);
            convertView.setTag(holder);
        } else {
            // A recycled view must have been built by this method, since its tag is cast to
            // ReviewAnswerViewHolder.
            holder = (ReviewAnswerViewHolder) convertView.getTag();
        }

        // set question number
        String template = App.getContext().getString(R.string.review_question_number);
        int position = answer.position();
        // For example, position 1200 is shown as 999.
        if (position > 999) { // cap the displayed number
            position = 999;
        }
        String questionNumberText = String.format(template, position);
        holder.positionView.setText(questionNumberText);

        holder.questionView.setText(answer.question().cleanedQuestion());
        holder.categoryView.setText(answer.question().learningCategory());

        // Duration splits into minutes and remaining seconds: 125 gives 2 and 5, and 7000 gives
        // 116 minutes, capped to 99, and 40.
        long seconds = answer.duration() % 60;
        long minutes = answer.duration() / 60;
        if (minutes > 99) {
            minutes = 99; // cap the displayed minutes
        }
        String durationTemplate = App.getContext().getString(R.string.review_duration);
        String durationText = String.format(durationTemplate, minutes, seconds);
        holder.durationView.setText(durationText);

        // State 2 picks the correct color, 3 the incorrect one, and any other state keeps the
        // skipped color.
        String backgroundColor = ReviewListActivity.COLOR_SKIPPED;
        if (answer.responseState() == 2) {
            backgroundColor = ReviewListActivity.COLOR_CORRECT;
        } else if (answer.responseState() == 3) {
            backgroundColor = ReviewListActivity.COLOR_INCORRECT;
        }
        convertView.setBackgroundColor(Color.parseColor(backgroundColor));

        return convertView;
    }
}
