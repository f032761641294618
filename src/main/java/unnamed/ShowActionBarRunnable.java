/*
 * Shows the given LoginActivity's action bar when run, which needs getActionBar() to return a bar
 * by then.
 */
package unnamed;

import com.miletix.satprep.LoginActivity;

public class ShowActionBarRunnable implements Runnable {
	
	final LoginActivity activity;
	
	public ShowActionBarRunnable(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		
		// Show the action bar
		this.activity.getActionBar().show();
	}
	
}
