package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the Facebook sign-in session: no sign-in service is reached. Opening a session
 * opens it at once with an access token of its own (kept while the session stays active) and
 * tells the callback.
 */
public class Session {
	private static Session activeSession;
	private final String accessToken = "fb-" + UUID.randomUUID();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Ignores activity and allowLoginUI and reports OPENED at once, where Facebook's SDK may show
	 * a login screen first.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession == null) {
			activeSession = new Session();
		}
		callback.call(activeSession, SessionState.OPENED, null);
		return activeSession;
	}

	/** No sign-in screen is shown, so there is no result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return true;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
