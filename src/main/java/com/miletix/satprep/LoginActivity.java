package com.miletix.satprep;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Surface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.miletix.satprep.ServerRequestTask.ServerRequestFragment;
import com.miletix.satprep.ServerRequestTask.ServerRequestInfo;
import com.miletix.satprep.ServerRequestTask.ServerRequestListener;
import com.facebook.Session;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FacebookSessionCallback;
import unnamed.LoginCredentialsRunnable;
import unnamed.ShowActionBarDelayedRunnable;
import unnamed.ShowActionBarRunnable;
import unnamed.SignupCredentialsRunnable;
import unnamed.PasswordResetRunnable;
import unnamed.FacebookLoginRunnable;

/**
 * Class: LoginActivity
 * Description: Displays our web view login experience.
 *  * Events of Interest:
 *  - onCreate: If a user has previously logged in then open the PathActivity.
 *  - onLoginClick / onSignupClick / onResetPasswordClick: Send the entered credentials to the server.
 *  - onFacebookLoginClick: Starts a Facebook login.
 *  - onServerResponse: Receives the server results and, on success, saves the user profile.
 */
public class LoginActivity extends MiletixActivity implements ServerRequestListener {
	// UI components.
	ImageView orientationImage;
	WebView webView;
	
	// Reference to fragment with task for server requests.
	private ServerRequestFragment mRequestFragment;
	
	// Request types passed as callback parameters.
	final int LOGIN = 1;
	/**
	 * These must stay final with constant initializers, because onServerResponse uses them as
	 * switch case labels.
	 */
	final int SIGNUP = 2;
	final int FB_LOGIN = 3;
	final int RESET_PASSWORD = 4;
	final int PROFILE = 5;

	/**
	 * Handles activity creation callback.
	 * @param savedInstanceState
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable web content debugging for debuggable builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    // FLAG_DEBUGGABLE is a bit in the flags mask. setWebContentsDebuggingEnabled exists
		    // only from KitKat, hence the version check and the NewApi suppression.
		    if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
		    	WebView.setWebContentsDebuggingEnabled(true);
		    }
		}

		// If we have a stored user, then skip login screen and open PathActivity.
		if (App.getUser() != null) {
			// Open PathActivity.
			openPathActivity(false);
		} else {
			// Hide action bar by default.
			ActionBar actionBar = getActionBar();
			// Hidden until a JS callback shows it. Home-as-up routes the home item through
			// onBackPressed, which hides it again.
			actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Set the webView and it's content view.
			setContentView(R.layout.activity_login);

			// Get the reference to the web view.
			webView = (WebView)findViewById(R.id.web_view);
			
			// Set WebViewClient to receive page load messages.
			LoginWebViewClient client = new LoginWebViewClient(this);
			App.prepareWebView(webView, this, client);

			// Load our login page.
			webView.loadUrl("file:///android_asset/login.html");

			// Style orientation checkmarks for landscape and portrait orientations.
			orientationImage = (ImageView)findViewById(R.id.image_view_landscape);
			// Rotation 90 or 270 counts as landscape (blue check). Every other value, including
			// unknown ones, gets the grey check.
			switch(getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				orientationImage.setImageResource(R.drawable.checkmark_blue);
				break;
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
			default:
				orientationImage.setImageResource(R.drawable.checkmark_grey);
				break;
			}
			
			// If the Fragment is non-null, then it is currently being retained across a configuration change.
			FragmentManager manager = getFragmentManager();
			// Same tag as the add below. Reusing a retained fragment keeps one request fragment,
			// so an in-flight request still reports back here after a configuration change.
			mRequestFragment = (ServerRequestFragment)manager.findFragmentByTag("server_request_fragment");
		    if (mRequestFragment == null) {
		        // Add the headless request fragment.
		    	mRequestFragment = new ServerRequestFragment();
		    	manager.beginTransaction().add(mRequestFragment, "server_request_fragment").commit();
		    }
		}
	}

	/**
	 * Override the activity onConfigurationChanged method.
	 * @param config
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Both views are set only on the not-logged-in path. When a stored user sends this
		// activity straight to PathActivity they stay null, and this guard skips the update.
		if (orientationImage != null && webView != null) {
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Landscape mode.
				orientationImage.setImageResource(R.drawable.checkmark_blue);
				webView.loadUrl("javascript:orientationLandscape();");
			} else {
				orientationImage.setImageResource(R.drawable.checkmark_grey);
				webView.loadUrl("javascript:orientationPortrait();");
			}
		}
	}

	/**
	 * Override to implement action bar item behavior.
	 * @param MenuItem item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Override the behaviour of the back button when using the action bar.
	 */
	@Override
	public void onBackPressed() {
		// While the action bar is showing, the web page is on a sub-screen. The first back resets
		// the page and hides the bar, and only a later back leaves the activity.
		if (getActionBar().isShowing()) {
			// Notify JS that the back has been pressed.
			webView.loadUrl("javascript:resetDisplay();");
			// Hide the action bar.
			getActionBar().hide();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Handles activity results.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A Facebook login returns through this callback, and the active session needs the result
		// to finish opening. It is forwarded only when a session exists.
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/** Performs a new login request. */
	public static void performLogin(LoginActivity activity, String email, String password) {
		// Static wrappers like this one let the runnables in another package call the private
		// request methods.
		activity.login(email, password);
	}
	/**
	 * METHOD_POST sends the JSON body. The trailing LOGIN comes back as callback parameter 0 and
	 * picks the handler in onServerResponse.
	 */
	private void login(String email, String password) {
		// Show the loading dialog fragment.
		showLoadingDialog();
		// Format the data for request object.
		JSONObject data = new JSONObject();
		// A JSONException is only logged; the request is still sent with whatever fields were
		// added.
		try {
			data.put("email", email);
			data.put("password", password);
		} catch (JSONException json) {
			Log.e("LoginActivity", "Error creating JSON object: " + json.getMessage());
		}
		// Do http request to server endpoint.
		mRequestFragment.executeRequest(ServerRequestTask.METHOD_POST, "https://learning.example/api/v1/login/", null, data, null, LOGIN);
	}

	/** Performs a new signup request. */
	public static void performSignup(LoginActivity activity, String email, String password) {
		activity.signup(email, password);
	}
	private void signup(String email, String password) {
		// Show the loading dialog fragment.
		showLoadingDialog();
		// Format the data for request object.
		JSONObject data = new JSONObject();
		try {
			// Create our user data object.
			data.put("email", email);
			data.put("password", password);
		} catch (JSONException json) {
			Log.e("LoginActivity", "Error creating JSON object: " + json.getMessage());
		}
		// Do http request to server endpoint.
		mRequestFragment.executeRequest(ServerRequestTask.METHOD_POST, "https://learning.example/api/v1/signup/", null, data, null, SIGNUP);
	}

	/** Performs a new login with FB token. */
	public static void performFacebookLogin(LoginActivity activity, String fbToken) {
		activity.loginWithFacebook(fbToken);
	}
	private void loginWithFacebook(String fbToken) {
		// Show the loading dialog fragment.
		showLoadingDialog();
		// Format the data for request object.
		JSONObject data = new JSONObject();
		try {
			data.put("fb_token", fbToken);
		} catch (JSONException json) {
			Log.e("LoginActivity", "Error creating JSON object: " + json.getMessage());
		}
		// Do http request to server endpoint.
		mRequestFragment.executeRequest(ServerRequestTask.METHOD_POST, "https://learning.example/api/v1_1/fb_login/", null, data, null, FB_LOGIN);
	}

	/** Performs a password reset request. */
	public static void performPasswordReset(LoginActivity activity, String email) {
		activity.requestPasswordReset(email);
	}
	private void requestPasswordReset(String email) {
		// Show the loading dialog fragment.
		showLoadingDialog();
		// Format the data for request object.
		JSONObject data = new JSONObject();
		try {
			data.put("email", email);
		} catch (JSONException json) {
			Log.e("LoginActivity", "Error creating JSON object: " + json.getMessage());
		}
		// Do http request to server endpoint.
		mRequestFragment.executeRequest(ServerRequestTask.METHOD_POST, "https://learning.example/api/v1/password_reset/", null, data, null, RESET_PASSWORD);
	}

	/**
	 * METHOD_GET sends name/value pairs instead of a JSON body. The user passed after PROFILE comes
	 * back as callback parameter 1, which handleProfileResponse reads, so it must stay in that
	 * position.
	 */
	private void fetchUserProfile(UserRecord user) {
		// Show the loading dialog fragment.
		showLoadingDialog();
		// Format the data for request object.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("username", user.username()));
		params.add(new BasicNameValuePair("api_key", user.apiKey()));
		// Pass the user through as a callback parameter.
		mRequestFragment.executeRequest(ServerRequestTask.METHOD_GET, "https://learning.example/api/v1/self/", params, null, null, PROFILE, user);
	}
	
	/** Receives parsed server response and returns a results object we can then work with in here. */
	@Override
	public void onServerResponse(ServerRequestInfo results) {
		// Dismiss the loading dialog fragment.
		dismissLoadingDialog();
		// Make sure the keyboard is closed.
		App.closeKeyboard(this);
		
		// Handle a successful communication with the server.
		switch (results.getResponseCode()) {
		// Errors, authorization failures and successes go to the per-request handlers, which check
		// for success themselves. A timeout is shown as a content error; any other code only
		// dismisses the loading dialog.
		case ServerRequestTask.RESPONSE_ERROR:
		case ServerRequestTask.RESPONSE_UNAUTHORIZED:
		case ServerRequestTask.RESPONSE_SUCCESS:
			// With no callback parameters, nothing further is shown. The first parameter must be
			// the Integer request type passed to executeRequest.
			if (results.getCallbackParams().length > 0) {
				// Get the callback class type.
				int type = (Integer)results.getCallbackParams()[0];
				// Parse the data response.
				switch (type) {
				case SIGNUP:
					this.handleSignupResponse(results);
					break;
				case LOGIN:
					this.handleLoginResponse(results);
					break;
				case FB_LOGIN:
					this.handleFacebookResponse(results);
					break;
				case RESET_PASSWORD:
					this.handlePasswordResetResponse(results);
					break;
				case PROFILE:
					this.handleProfileResponse(results);
					break;
				}
			}
			break;
		case ServerRequestTask.RESPONSE_TIMEOUT:
			Log.e("LoginActivity", "Server response failure");
			// Trigger error coach mark for any failures.
			CoachmarkDialog.triggerContentErrorCoachmark(this);
			break;
		case ServerRequestTask.RESPONSE_NETWORK_FAILURE:
			Log.e("LoginActivity", "Network connection failure");
			// Trigger network error coach mark for any failures.
			CoachmarkDialog.triggerNetworkErrorCoachmark(this);
			break;
		}
	}

	/** Receives parsed login response and returns a results object we can then work with in here. */
	private void handleLoginResponse(ServerRequestInfo results) {
		JSONObject response = results.getResponseData();
		// A missing status reads as -1, so only an explicit 0 counts as success. Success does not
		// finish login: it starts a second request for the profile.
		if (response != null && response.optInt("status", -1) == 0) {
			// Response user API key for this user.
			UserRecord user = new UserRecord(response);
			this.fetchUserProfile(user);
		} else {
			CoachmarkDialog.triggerLoginErrorCoachmark(this);
			// Notify JS of failure.
			webView.loadUrl("javascript:doLoginError();");
		}
	}

	/** Receives parsed signup response and returns a results object we can then work with in here. */
	private void handleSignupResponse(ServerRequestInfo results) {
		JSONObject response = results.getResponseData();
		if (response != null && response.optInt("status", -1) == 0) {
			// Response user API key for this user.
			UserRecord user = new UserRecord(response);
			this.fetchUserProfile(user);
		} else if (results.getResponseCode() == ServerRequestTask.RESPONSE_SUCCESS) {
			// Reached when status is missing or non-zero. A successful response selects the
			// signup-specific message, and any other code gets the generic content error.
			Log.e("LoginActivity", "Signup failure");
			CoachmarkDialog.triggerSignupErrorCoachmark(this);
		} else {
			Log.e("LoginActivity", "Server response failure");
			CoachmarkDialog.triggerContentErrorCoachmark(this);
		}
	}

	/** Receives parsed facebook response and returns a results object we can then work with in here. */
	private void handleFacebookResponse(ServerRequestInfo results) {
		JSONObject response = results.getResponseData();
		if (response != null && response.optInt("status", -1) == 0) {
			// Response user API key for this user.
			UserRecord user = new UserRecord(response);
			this.fetchUserProfile(user);
		} else {
			Log.e("LoginActivity", "Server response failure");
			CoachmarkDialog.triggerContentErrorCoachmark(this);
		}
	}

	/** Receives parsed password reset response and returns a results object we can then work with in here. */
	private void handlePasswordResetResponse(ServerRequestInfo results) {
		JSONObject response = results.getResponseData();
		// On success, the "msg" field is shown when present; otherwise the bundled reset-success
		// string is used.
		if (response != null && response.optInt("status", -1) == 0) {
			// Get message from JSON if exists.
			String msg = response.optString("msg", getString(R.string.dialog_passwords_reset_success));
			// Popup reset was successful message.
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			// Call password reset success call back.
			webView.loadUrl("javascript:doPasswordResetSuccess();");
		} else if (results.getResponseCode() == ServerRequestTask.RESPONSE_SUCCESS) {
			Log.e("LoginActivity", "Password reset failure");
			CoachmarkDialog.triggerPasswordResetErrorCoachmark(this);
		} else {
			Log.e("LoginActivity", "Server response failure");
			CoachmarkDialog.triggerContentErrorCoachmark(this);
		}
	}

	/** Receives parsed fetch user profile response. */
	private void handleProfileResponse(ServerRequestInfo results) {
		JSONObject response = results.getResponseData();
		// Needs both a response and the partial user at index 1. The user is updated and saved,
		// then set as the app user, before PathActivity opens.
		if (response != null && results.getCallbackParams().length > 1) {
			// Get the partial user record passed through.
			UserRecord user = (UserRecord)results.getCallbackParams()[1];
			// Update the user with more meta-data.
			user.setUserInfo(response);
			user.save();
			// Update the app user, and then open PathActivity.
			App.setUser(user);
			openPathActivity(true);
		} else {
			Log.e("LoginActivity", "Server response failure");
			CoachmarkDialog.triggerContentErrorCoachmark(this);
		}
	}
	
	/**
	 * Opens the Path activity.
	 */
	private void openPathActivity(boolean animated) {
		// Open PathActivity.
		Intent intent = new Intent(this, PathActivity.class);
		startActivity(intent);
		// Animate next page.
		if (animated) {
			// overridePendingTransition must follow startActivity to apply to that transition.
			// finish() then removes login from the back stack.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		// Destroy this activity.
		finish();
	}
	
	/**
	 * Callback to complete login after user clicks on the send button.
	 * Must be public and contain a JavascriptInterface above the method.
	 * @param email
	 * @param password
	 */
	@JavascriptInterface
	public void onLoginClick(String email, String password) {
		// JavascriptInterface calls arrive on a WebView background thread, so all UI work is
		// posted with runOnUiThread. The password is masked in the log.
		Log.d("LoginActivity", "onLoginClick(" + email + ", ***)");
		runOnUiThread(new LoginCredentialsRunnable(this, email, password));
	}

	/**
	 * Callback after user clicks on the send button.
	 * Must be public and contain a JavascriptInterface above the method.
	 * @param email
	 * @param password
	 */
	@JavascriptInterface
	public void onSignupClick(String email, String password) {
		Log.d("LoginActivity", "onSignupClick(" + email + ", ***)");
		runOnUiThread(new SignupCredentialsRunnable(this, email, password));
	}

	/**
	 * Callback after user clicks on the send button.
	 * Must be public and contain a JavascriptInterface above the method.
	 * @param email
	 */
	@JavascriptInterface
	public void onResetPasswordClick(String email) {
		Log.d("LoginActivity", "onResetPasswordClick(" + email + ")");
		runOnUiThread(new PasswordResetRunnable(this, email));
	}

	/**
	 * Callback for when the new account button is clicked.
	 */
	@JavascriptInterface
	public void onNewClick() {
		Log.d("LoginActivity", "onNewClick()");
		// Run on UI thread.
		runOnUiThread(new ShowActionBarRunnable(this));
	}

	/**
	 * Callback for when the returning account button is clicked.
	 */
	@JavascriptInterface
	public void onReturningClick() {
		Log.d("LoginActivity", "onReturningClick()");
		// Run on UI thread.
		runOnUiThread(new ShowActionBarDelayedRunnable(this));
	}

	/**
	 * Callback after user clicks on the fb button.
	 * Must be public and contain a JavascriptInterface above the method.
	 */
	@JavascriptInterface
	public void onFacebookLoginClick() {
		Log.d("LoginActivity", "onFacebookLoginClick()");
		// Run on UI thread.
		runOnUiThread(new FacebookLoginRunnable(this));
	}

	/**
	 * Starts a facebook active session.
	 * @param activity
	 */
	public static void startFacebookSession(LoginActivity activity) {
		activity.openFacebookSession();
	}
	/**
	 * allowLoginUI is true, so the Facebook login screen may open. Its result comes back through
	 * onActivityResult.
	 */
	private void openFacebookSession() {
		// Start Facebook login.
		Session.openActiveSession(this, true, new FacebookSessionCallback(this));
	}

	/**
	 * Handles page updates.
	 */
	public static class LoginWebViewClient extends WebViewClient {
		final LoginActivity activity;
		
		/**
		 * Holds the activity only to reach its webView once a page has finished loading.
		 */
		protected LoginWebViewClient(LoginActivity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Runs initState after each finished page load, so the page's JS state is set up before
		 * any later JS calls from the activity.
		 */
		@Override
	    public void onPageFinished(WebView view, String url) {
			// Setup the dom for viewing.
			activity.webView.loadUrl("javascript:initState();");
	    }
	}
}
