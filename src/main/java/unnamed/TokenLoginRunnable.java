package unnamed;

import com.miletix.satprep.LoginActivity;

/**
 * Runs a password reset with the stored token when executed.
 */
public class TokenLoginRunnable implements Runnable {
	
	final LoginActivity activity;
	private final String token;
	
	public TokenLoginRunnable(LoginActivity activity, String token) {
		this.activity = activity;
		this.token = token;
	}
	
	@Override public void run() {
		LoginActivity.performPasswordReset(this.activity, this.token);
	}
	
}
