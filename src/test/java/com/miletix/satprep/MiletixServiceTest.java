/*
 * Checks that a request made from an activity runs on the service with the stored user's
 * credentials and is answered only to the activity that asked. Asker records each onServerResponse
 * call as its code, JSON body and request type. runServices runs the queued service work, after
 * which those replies can be read. The local server starts once for the class, and each test
 * resets the app.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MiletixService runs a request with the stored user's credentials and answers the asking activity. */
@RunWith(RobolectricTestRunner.class)
public class MiletixServiceTest {
	/**
	 * Requested with GET; its reply carries the e-mail of the user whose credentials were sent.
	 */
	private static final String SELF = "https://learning.example/api/v1/self/";

	/** An activity that keeps every reply the service sends it: code, data, request type. */
	public static class Asker extends MiletixActivity {
		/**
		 * One entry per reply, in arrival order: the boxed response code, the body or null, and
		 * the request type.
		 */
		final List<Object[]> replies = new ArrayList<Object[]>();

		@Override
		public void onServerResponse(int responseCode, JSONObject response, int requestType,
				ArrayList<? extends DatabaseRecord> records) {
			replies.add(new Object[] {responseCode, response, requestType});
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() {
		TestSupport.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
	}

	@Test
	public void requestRunsWithTheUsersCredentialsAndAnswersOnlyTheAskingActivity() throws Exception {
		String email = "service-" + System.nanoTime() + "@example.com";
		TestSupport.signIn(email);
		Asker asker = Robolectric.buildActivity(Asker.class).setup().get();
		// A second activity that never asks; its replies must stay empty.
		Asker other = Robolectric.buildActivity(Asker.class).setup().get();

		asker.executeServerRequest(ServerRequestTask.METHOD_GET, SELF, null, 7);
		TestSupport.runServices();

		assertEquals(1, asker.replies.size());
		Object[] reply = asker.replies.get(0);
		assertEquals(ServerRequestTask.RESPONSE_SUCCESS, reply[0]);
		assertEquals(email, ((JSONObject) reply[1]).getString("email"));
		// The request type 7 passed in comes back unchanged, so a caller can match replies to
		// requests.
		assertEquals(7, reply[2]);
		assertTrue(other.replies.isEmpty());
	}

	@Test
	public void requestWithoutCredentialsOrWithABadKeyIsUnauthorized() throws Exception {
		Asker asker = Robolectric.buildActivity(Asker.class).setup().get();

		// No user is signed in yet, so this first request goes without credentials.
		asker.executeServerRequest(ServerRequestTask.METHOD_GET, SELF, null, 1);
		TestSupport.runServices();

		UserRecord user = TestSupport.signIn("badkey-" + System.nanoTime() + "@example.com");
		// Changing the signed-in user's key gives the second unauthorized case.
		user.apiKey("not-" + user.apiKey());
		asker.executeServerRequest(ServerRequestTask.METHOD_GET, SELF, null, 2);
		TestSupport.runServices();

		assertEquals(2, asker.replies.size());
		for (Object[] reply : asker.replies) {
			assertEquals(ServerRequestTask.RESPONSE_UNAUTHORIZED, reply[0]);
			// An unauthorized reply carries no body.
			assertNull(reply[1]);
		}
	}
}
