/*
 * Shows QuestionActivity's calculator fragment in a fragment transaction and sets its shown flag,
 * reaching both through QuestionActivity's static accessors.
 */
package unnamed;

import com.miletix.satprep.QuestionActivity;

/**
 * Shows the calculator fragment and marks it as shown.
 */
public class CalculatorShowRunnable implements Runnable {
    final QuestionActivity activity;

    public CalculatorShowRunnable(QuestionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getFragmentManager().beginTransaction().show(QuestionActivity.getCalculatorFragment(activity)).commit();
        // The flag is set at once, although the transaction commit itself runs later.
        QuestionActivity.setCalculatorShown(activity, true);
    }
}
