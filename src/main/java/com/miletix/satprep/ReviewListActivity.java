/*
 * Lists the user's past answers for one question type under date headers, lets the user narrow
 * them with filter buttons, and opens one in ReviewActivity. The activity picks its title from the
 * type extra and hosts ReviewListFragment. The fragment keeps the current filter, queries the
 * database and feeds header and answer rows to ReviewListAdapter. Filter clicks go through the
 * activity to setFilter, which reloads the list. A row click calls reviewQuestion, which passes
 * the answer id, type and current filter on so ReviewActivity can step through the same set.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.ReviewAnswerRow;
import unnamed.ReviewHeaderRow;
import unnamed.ReviewRow;

public class ReviewListActivity extends Activity {
    /**
     * Result code that, when returned for REQUEST_REVIEW_ACTIVITY, closes this list too; 2 lies
     * above Activity.RESULT_FIRST_USER, so it does not clash with the built-in result codes.
     */
    public static final int RESULT_END_ACTIVITY = 2;
    public static final String EXTRA_QUESTION_TYPE = "extra_question_type";

    public static final String COLOR_SKIPPED = "#FFFFFF";
    public static final String COLOR_CORRECT = "#D4FFCC";
    public static final String COLOR_INCORRECT = "#FFCCCC";

    public static final int REQUEST_REVIEW_ACTIVITY = 1;

    private ReviewListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_list);

        // Same title rule as ReviewActivity: a missing type, or WRITING, gets the
        // title_activity_review_grammer title.
        QuestionRecord.Type questionType = (QuestionRecord.Type) getIntent().getSerializableExtra(EXTRA_QUESTION_TYPE);
        if(QuestionRecord.Type.MATH == questionType) {
            getActionBar().setTitle(getString(R.string.title_activity_review_math));
        } else if(QuestionRecord.Type.PASSAGE == questionType) {
            getActionBar().setTitle(getString(R.string.title_activity_review_passage));
        } else if(QuestionRecord.Type.VOCAB == questionType) {
            getActionBar().setTitle(getString(R.string.title_activity_review_vocab));
        } else {
            getActionBar().setTitle(getString(R.string.title_activity_review_grammer));
        }

        listFragment =
                (ReviewListFragment) getFragmentManager().findFragmentById(R.id.review_list_frag);

        // After recreation the FragmentManager restores the fragment, so it is found here and is
        // not added a second time.
        if(listFragment == null) {
            listFragment = new ReviewListFragment();
            getFragmentManager().beginTransaction().add(R.id.review_list_frag, listFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.review, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The action-bar home button takes the same finish-and-slide-down path as the back
                // key.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // finish() comes first, and overridePendingTransition then swaps the default exit
        // animation for the slide-down pair.
        finish();
        overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_REVIEW_ACTIVITY:
                // Any other result from the review screen leaves the list open.
                if(resultCode == RESULT_END_ACTIVITY) {
                    finish();
                }
                break;
        }
    }

    public void reviewQuestion(AnswerRecord answer) {
        Log.d("ReviewListActivity", "Launching ReviewActivity for answerID: " + answer.id());
        Intent intent = new Intent(this, ReviewActivity.class);
        intent.putExtra(ReviewActivity.EXTRA_ANSWER_ID, answer.id());
        // The type comes from the answer's own question, and the current filter is passed so the
        // previous and next buttons in ReviewActivity stay inside the set shown here.
        intent.putExtra(EXTRA_QUESTION_TYPE, answer.question().type());
        intent.putExtra(ReviewActivity.EXTRA_ANSWER_FILTER, listFragment.getFilter());
        startActivityForResult(intent, REQUEST_REVIEW_ACTIVITY);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    /**
     * Each filter button sets one AnswerFilter value; setFilter ignores a click on the filter that
     * is already active.
     */
    public void onFilterAllClick(View view) {
        listFragment.setFilter(MiletixDatabase.AnswerFilter.ALL);
    }

    public void onFilterCorrectClick(View view) {
        listFragment.setFilter(MiletixDatabase.AnswerFilter.CORRECT);
    }

    public void onFilterIncorrectClick(View view) {
        listFragment.setFilter(MiletixDatabase.AnswerFilter.INCORRECT);
    }

    public void onFilterSkippedClick(View view) {
        listFragment.setFilter(MiletixDatabase.AnswerFilter.SKIPPED);
    }

    public void onFilterFavoriteClick(View view) {
        listFragment.setFilter(MiletixDatabase.AnswerFilter.FAVORITE);
    }

    public static class ReviewListFragment extends ListFragment {

        private static String stateFilterKey = "STATE_ANSWER_FILTER";

        private MiletixDatabase.AnswerFilter filter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A restored filter survives recreation, and a new fragment starts with ALL; the
            // filter must be set before loadAnswers runs, because the query uses it.
            if(savedInstanceState != null) {
                filter = (MiletixDatabase.AnswerFilter) savedInstanceState.getSerializable(stateFilterKey);
            } else {
                filter = MiletixDatabase.AnswerFilter.ALL;
            }

            loadAnswers();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putSerializable(stateFilterKey, filter);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ReviewRow row = ((ReviewListAdapter) getListAdapter()).getItem(position);
            // Only answer rows open a review; clicks on date header rows do nothing.
            if(row.getViewType() == ReviewListAdapter.RowType.ANSWER_ITEM.ordinal()) {
                ReviewAnswerRow answerRow = (ReviewAnswerRow) row;
                AnswerRecord answer = answerRow.getAnswer();
                ((ReviewListActivity) getActivity()).reviewQuestion(answer);
            }
        }

        private void loadAnswers() {
            // The type is read from the host activity's intent, so the fragment always lists the
            // type the activity was launched with.
            QuestionRecord.Type questionType = (QuestionRecord.Type)
                    getActivity().getIntent().getSerializableExtra(EXTRA_QUESTION_TYPE);

            Log.d("ReviewListActivity", "question type: " + questionType.getCode());

            List<AnswerRecord> answerRecords = MiletixDatabase.getHelper().getAnswersByType(
                                                    questionType, filter, App.getUserID());

            Log.d("ReviewListActivity", "Retrieved " + answerRecords.size() + " answers for display");

            // a date header row precedes each group of answers finished on the same day
            List<ReviewRow> rows = new ArrayList<ReviewRow>();
            String currentDate = "";
            for(AnswerRecord answer : answerRecords) {
                java.text.DateFormat df = java.text.DateFormat.getDateInstance();
                // dateFinished is treated as seconds and turned into milliseconds, and 1000L keeps
                // the multiplication in long arithmetic; the text uses the default date style and
                // locale.
                String answerDate = df.format(new Date(answer.dateFinished() * 1000L));

                // A header is added only when the date differs from the previous answer's, so one
                // day forms one group only if the query returns its answers next to each other.
                // Example: dates D1, D1, D2 give header D1, two answers, header D2, one answer.
                if(!currentDate.equals(answerDate)) {
                    currentDate = answerDate;
                    rows.add(new ReviewHeaderRow(currentDate));
                }

                rows.add(new ReviewAnswerRow(answer));
            }

            ReviewListAdapter adapter = (ReviewListAdapter) getListAdapter();
            // The first load creates the adapter; later loads clear and refill it, so the ListView
            // keeps the same adapter instance.
            if(adapter == null) {
                adapter = new ReviewListAdapter(getActivity(), rows);
                setListAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addAll(rows);
                adapter.notifyDataSetChanged();
            }
        }

        public void setFilter(MiletixDatabase.AnswerFilter filter) {
            // Enum values compare by identity; an unchanged filter skips the database query.
            if(filter != this.filter) {
                this.filter = filter;
                loadAnswers();
            }
        }

        public MiletixDatabase.AnswerFilter getFilter() {
            return filter;
        }

        public static class ReviewListAdapter extends ArrayAdapter<ReviewRow> {
            public static enum RowType {
                ANSWER_ITEM,
                HEADER_ITEM,
            }

            private final LayoutInflater inflater;

            /**
             * Resource id 0 is passed because getView is overridden, so ArrayAdapter never
             * inflates a layout of its own.
             */
            public ReviewListAdapter(Context context, List<ReviewRow> rows) {
                super(context, 0, rows);
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getViewTypeCount() {
                // Two view types, one per RowType, let the ListView recycle header and answer
                // views separately; each row's getViewType must return one of these ordinals.
                return RowType.values().length;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position).getViewType();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ReviewRow row = getItem(position);
                // The row builds or reuses its own view; the ListView passes a convertView only
                // from a row of the same view type, as reported by getItemViewType.
                return row.getView(inflater, convertView);
            }
        }
    }
}
