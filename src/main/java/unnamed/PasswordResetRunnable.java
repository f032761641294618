/*
 * Captures an activity and an e-mail address and, when run, passes both to
 * LoginActivity.performPasswordReset, so the reset can be posted as a Runnable.
 */
package unnamed;

import com.miletix.satprep.LoginActivity;

/**
 * Runs a password reset for the given e-mail when executed.
 */
public class PasswordResetRunnable implements Runnable {
	
	final LoginActivity activity;
	private final String email;
	
	public PasswordResetRunnable(LoginActivity activity, String email) {
		this.activity = activity;
		this.email = email;
	}
	
	@Override public void run() {
		LoginActivity.performPasswordReset(this.activity, this.email);
	}
	
}
