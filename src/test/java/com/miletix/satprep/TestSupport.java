/*
 * Starts a local server process and sends the app's requests to it through the stubs.server system
 * property, then gives each test a fresh app state and drives the app's asynchronous work by hand.
 * Replies and service results arrive only when the main looper is idled, so nearly every helper
 * ends with idle(). runServices keeps handing queued service starts to Robolectric until none
 * remain. startServer must run before any request is made, since the property it sets is what
 * points requests at the server.
 */
package com.miletix.satprep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helpers: the replacement server (stubs/server.py on a free port of 127.0.0.1, named to the
 * app through the stubs.server property), a clean app state for each test, and the host's part of
 * running the services that the app starts.
 */
public class TestSupport {
	private static Process server;

	public static void startServer() throws Exception {
		// Port 0 leaves the choice of port to the server; its stderr goes to the test output,
		// while stdout is kept for the address line read next.
		server = new ProcessBuilder("python3", "stubs/server.py", "--port", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("stubs.server", line.substring(line.indexOf("http")));
	}

	public static void stopServer() {
		System.clearProperty("stubs.server");
		server.destroy();
	}

	/**
	 * Drops the database helpers of an earlier test's application, closes any coachmark, and runs
	 * AsyncTasks at once on the calling thread.
	 */
	public static void resetApp() throws Exception {
		setStatic(MiletixDatabase.class, "instance", null);
		setStatic(HighSchoolDatabase.class, "instance", null);
		setStatic(CoachmarkDialog.class, "coachmarkShowing", false);
		// Only the background step runs inline: onPostExecute is still posted to the main looper,
		// which is why the helpers below idle it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A user signed up on the server, stored and set as the app's user, as a login leaves it. */
	public static UserRecord signIn(String email) throws Exception {
		org.json.JSONObject body = new org.json.JSONObject().put("email", email).put("password", "secret");
		// A one-element array lets the lambda store the callback's result; it stays null until the
		// reply is delivered.
		ServerRequestTask.ServerRequestInfo[] reply = new ServerRequestTask.ServerRequestInfo[1];
		new ServerRequestTask(info -> reply[0] = info).executeRequest(ServerRequestTask.METHOD_POST,
				"https://learning.example/api/v1/signup/", null, body, null);
		// Without this idle the callback has not run yet and reply[0] is still null.
		idle();
		UserRecord user = new UserRecord(reply[0].getResponseData());
		user.save();
		App.setUser(user);
		return user;
	}

	/** The content of the coachmark that shows, or null. */
	public static String coachmark(Activity activity) {
		idle();
		// The content is read from the fragment's ARG_CONTENT argument, not from the dialog's
		// views.
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("coachmark_dialog_fragment");
		return dialog == null ? null : dialog.getArguments().getString("ARG_CONTENT");
	}

	/** Closes the coachmark that shows with its close button; its content, or null when none shows. */
	public static String closeCoachmark(Activity activity) {
		String content = coachmark(activity);
		if (content != null) {
			DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("coachmark_dialog_fragment");
			// Closing through the button runs the dialog's own close handling, and the idle after
			// it delivers whatever that close posts.
			dialog.getDialog().findViewById(R.id.buttonCoachmarkClose).performClick();
			idle();
		}
		return content;
	}

	/** The app user's profile as the server holds it (GET self). */
	public static org.json.JSONObject serverProfile() {
		UserRecord user = App.getUser();
		ServerRequestTask.ServerRequestInfo[] reply = new ServerRequestTask.ServerRequestInfo[1];
		// App.getUser() must not be null here, so a user has to be signed in first.
		new ServerRequestTask(info -> reply[0] = info).executeRequest(ServerRequestTask.METHOD_GET,
				"https://learning.example/api/v1/self/", java.util.Arrays.asList(
						new BasicNameValuePair(MiletixService.API_PARAM_USERNAME, user.username()),
						new BasicNameValuePair(MiletixService.API_PARAM_KEY, user.apiKey())), null, null);
		idle();
		return reply[0].getResponseData();
	}

	/** Runs the calls on a second thread and on this one at once; throws what either throws. */
	public static void onTwoThreadsAtOnce(Callable<Void> calls) throws Exception {
		ExecutorService other = Executors.newSingleThreadExecutor();
		Future<Void> otherCalls = other.submit(calls);
		// A failure on this thread is thrown before get() is reached; get() waits for the other
		// thread and rethrows its failure wrapped in an ExecutionException.
		calls.call();
		otherCalls.get();
		other.shutdown();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs every service start the app has asked for, in order, until none is left; replies are
	 * delivered by idling the main looper, and may start more.
	 */
	public static void runServices() {
		idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Any start that is not for MiletixService is run as DatabaseService, whose
			// handleIntent does the work before returning.
			if (intent.getComponent().getClassName().equals(MiletixService.class.getName())) {
				Robolectric.buildService(MiletixService.class, intent).create().startCommand(0, 1);
			} else {
				Robolectric.buildIntentService(DatabaseService.class, intent).create().handleIntent();
			}
			// Idling may deliver replies that start more services, so the loop ends only after a
			// pass in which nothing new is queued.
			idle();
		}
	}
}
