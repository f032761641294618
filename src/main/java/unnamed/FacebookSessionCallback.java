package unnamed;

import com.miletix.satprep.Log;
import com.miletix.satprep.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The session calls this on every state change. Only an opened session leads to a login.
 */
public class FacebookSessionCallback implements Session.StatusCallback {
	
	final LoginActivity activity;
	
	public FacebookSessionCallback(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void call(Session session, SessionState state, Exception ex) {
		// Closed or failed states, and the passed exception, are ignored.
		if (session.isOpened()) {
			
			// Get the access token from the session state
			String accessToken = session.getAccessToken();
			Log.d("LoginActivity", "Facebook session open");
			
			// Log in using the facebook access token
			LoginActivity.performFacebookLogin(this.activity, accessToken);
		}
	}
	
}
