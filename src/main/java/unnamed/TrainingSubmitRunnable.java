/*
 * Runnable that submits the current answer on the training activity and then moves it to the next
 * question, in that order.
 */
package unnamed;

import com.miletix.satprep.TrainingActivity;

public class TrainingSubmitRunnable implements Runnable {
    final TrainingActivity activity;

    public TrainingSubmitRunnable(TrainingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.submitAnswer();
        TrainingActivity.showNextQuestion(activity);
    }
}
