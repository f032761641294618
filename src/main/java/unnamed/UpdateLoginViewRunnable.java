package unnamed;

import com.miletix.satprep.LoginActivity;

/**
 * Starts the Facebook session for the login activity when run.
 */
public class UpdateLoginViewRunnable implements Runnable {
	
	final LoginActivity activity;
	
	public UpdateLoginViewRunnable(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override public void run() {
		LoginActivity.startFacebookSession(this.activity);
	}
	
}
