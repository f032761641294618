/*
 * Captures the activity and credentials when it is built and, when run, hands them unchanged to
 * LoginActivity.performSignup; the credentials cannot change after construction.
 */
package unnamed;

import com.miletix.satprep.LoginActivity;

public class SignupCredentialsRunnable implements Runnable {
	
	final LoginActivity activity;
	private final String username;
	private final String password;
	
	public SignupCredentialsRunnable(LoginActivity activity, String username, String password) {
		this.activity = activity;
		this.username = username;
		this.password = password;
	}
	
	@Override public void run() {
		LoginActivity.performSignup(this.activity, this.username, this.password);
	}
	
}
