/*
 * When run, tells the given PathActivity to display the chapters for the math question type,
 * passing true as the last argument.
 */
package unnamed;

import com.miletix.satprep.PathActivity;
import com.miletix.satprep.QuestionRecord;

public class MathSectionStartRunnable implements Runnable {
	
	final PathActivity activity;
	
	public MathSectionStartRunnable(PathActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		
		// Show the math section
		PathActivity.displayChaptersFor(this.activity, QuestionRecord.Type.MATH, true);
	}
	
}
