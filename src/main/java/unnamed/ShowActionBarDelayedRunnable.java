/*
 * When run, makes the given LoginActivity's action bar visible; the activity must have an action
 * bar at that point.
 */
package unnamed;

import com.miletix.satprep.LoginActivity;

public class ShowActionBarDelayedRunnable implements Runnable {
	
	final LoginActivity activity;
	
	public ShowActionBarDelayedRunnable(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		
		// Show the action bar
		this.activity.getActionBar().show();
	}
	
}
