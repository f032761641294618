/*
 * Defers LoginActivity.startFacebookSession for one activity until run, so the call can be posted
 * as a Runnable.
 */
package unnamed;

import com.miletix.satprep.LoginActivity;

/**
 * Starts the Facebook session for the login activity when run.
 */
public class FacebookLoginRunnable implements Runnable {
	
	final LoginActivity activity;
	
	public FacebookLoginRunnable(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override public void run() {
		LoginActivity.startFacebookSession(this.activity);
	}
	
}
