/*
 * Runnable that logs a timer expiry, marks the user chapter as time-expired and then submits the
 * chapter, so submission sees the flag set.
 */
package unnamed;

import com.miletix.satprep.Log;
import com.miletix.satprep.TrainingActivity;

public class TrainingTimerExpiredRunnable implements Runnable {
    final TrainingActivity activity;

    public TrainingTimerExpiredRunnable(TrainingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("TrainingActivity", "Timer expired");
        activity.userChapter.isTimeExpired(true);
        activity.submitChapter();
    }
}
