/*
 * Opens the profile screen for a signed-in user and checks four things. It pushes the user's
 * values to the page; edits from the page and from its dialogs are saved on the user, stored and
 * sent to the local server; the high-school search and the picture pick work; and the screen ends
 * with the sign-out result when it must. open() reports the page finished through the WebView
 * client, which triggers the first initState push. pageState reads the last pushed JSON.
 * openDialog and choose run a dialog through its fragment. runServices sends queued saves, and
 * serverProfile reads what the server holds.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The profile screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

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
	public void pageLoadShowsTheStoredProfile() throws Exception {
		// The stored codes are shown as text in the page state: gender 2 as Female, income 2 as
		// the band asserted below. The gpa "0.0" shows as empty.
		UserRecord user = TestSupport.signIn("page@example.com");
		user.firstname("Ada");
		user.gender(2);
		user.grade(10);
		user.gpa("0.0");
		user.familyIncome(2);
		user.highschool("/api/v1/highschool/3/");
		user.save();
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		WebView webView = webView(activity);
		assertEquals("file:///android_asset/profile.html", shadowOf(webView).getLastLoadedUrl());
		// The page finish is reported by hand; it is what makes the activity push its first state.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/profile.html");

		JSONObject state = pageState(activity);
		assertEquals("Ada", state.getString("firstname"));
		assertEquals("Female", state.getString("gender"));
		assertEquals("10", state.getString("grade"));
		assertEquals("", state.getString("gpa"));
		assertEquals("$30,000 to $60,000", state.getString("familyIncome"));
		// The stored school uri is shown as the school's name with its state.
		assertEquals("Oak Ridge High School, TN", state.getString("highschool"));
		assertEquals("", state.getString("lastname"));

		// The page defines initState and calls every method the activity exposes to it.
		String page = App.loadTemplate("profile.html");
		assertTrue(page.contains("function initState("));
		// getDeclaredMethods lists only methods declared on the profile class itself, not
		// inherited ones.
		for (Method method : ProfileActivity.class.getDeclaredMethods()) {
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				assertTrue(method.getName(), page.contains("call('" + method.getName() + "'"));
			}
		}
	}

	@Test
	public void textFieldEditsAreSavedAndSent() throws Exception {
		ProfileActivity activity = open("text@example.com");
		// A new user's grade is unset and shows empty.
		assertEquals("", pageState(activity).getString("grade"));

		// Non-ASCII names test the encoding through both storage and the server.
		activity.onFirstnameChange("Zo\u00eb");
		activity.onLastnameChange("\u0141ukasiewicz");
		activity.onHometownChange("London");
		activity.onZipcodeChange("02139");
		// Each change queues a service request; runServices sends all four before the checks.
		TestSupport.runServices();

		UserRecord stored = UserRecord.load(App.getUserID());
		assertEquals("Zo\u00eb", stored.firstname());
		assertEquals("\u0141ukasiewicz", stored.lastname());
		assertEquals("London", stored.hometown());
		assertEquals("02139", stored.zipcode());
		JSONObject profile = TestSupport.serverProfile();
		assertEquals("Zo\u00eb", profile.getString("first_name"));
		assertEquals("\u0141ukasiewicz", profile.getString("last_name"));
		assertEquals("London", profile.getString("hometown"));
		assertEquals("02139", profile.getString("zip_code"));

		// An unchanged value sends nothing.
		activity.onFirstnameChange("Zo\u00eb");
		activity.onZipcodeChange("02139");
		TestSupport.idle();
		// Repeating stored values starts no service at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void dialogChoicesAreSavedPushedAndSent() throws Exception {
		UserRecord user = TestSupport.signIn("dialogs@example.com");
		user.gender(2);
		user.grade(11);
		user.gpa("3.0");
		user.familyIncome(1);
		user.save();
		// Opens on the user just saved, with these values already set.
		ProfileActivity activity = open();

		AlertDialog gender = openDialog(activity, activity::onGenderClick);
		// The dialogs open with rows checked from the stored values: gender 2 at row 1, grade 11
		// at row 2, gpa "3.0" at row 2, income 1 at row 0.
		assertEquals(1, gender.getListView().getCheckedItemPosition());
		choose(gender, 0);
		// The choice is on App's user and in the page at once, before any service runs; gender row
		// 0 gives gender 1.
		assertEquals(1, App.getUser().gender());
		assertEquals("Male", pageState(activity).getString("gender"));

		AlertDialog grade = openDialog(activity, activity::onGradeClick);
		assertEquals(2, grade.getListView().getCheckedItemPosition());
		// Row 3 gives grade 12, since row 2 was grade 11.
		choose(grade, 3);
		assertEquals("12", pageState(activity).getString("grade"));

		AlertDialog gpa = openDialog(activity, activity::onGPAClick);
		assertEquals(2, gpa.getListView().getCheckedItemPosition());
		choose(gpa, 0);
		assertEquals("4.0", pageState(activity).getString("gpa"));

		AlertDialog income = openDialog(activity, activity::onIncomeClick);
		assertEquals(0, income.getListView().getCheckedItemPosition());
		choose(income, 3);
		assertEquals("Over $100,000", pageState(activity).getString("familyIncome"));

		// Only now are the queued saves sent; income row 3 is stored as code 4.
		TestSupport.runServices();
		UserRecord stored = UserRecord.load(App.getUserID());
		assertEquals(1, stored.gender());
		assertEquals(12, stored.grade());
		assertEquals("4.0", stored.gpa());
		assertEquals(4, stored.familyIncome());
		JSONObject profile = TestSupport.serverProfile();
		assertEquals(1, profile.getInt("gender"));
		assertEquals(12, profile.getInt("grade"));
		assertEquals("4.0", profile.getString("gpa"));
		assertEquals(4, profile.getInt("family_income"));
	}

	@Test
	public void valuesNotInTheListCheckNothingAndChoosingNothingKeepsThem() throws Exception {
		UserRecord user = TestSupport.signIn("offlist@example.com");
		// Grade 8 and gpa "3.7" match no dialog row, so those dialogs open with nothing checked.
		user.grade(8);
		user.gpa("3.7");
		user.save();
		ProfileActivity activity = open();
		assertEquals("8", pageState(activity).getString("grade"));

		AlertDialog grade = openDialog(activity, activity::onGradeClick);
		assertEquals(ListView.INVALID_POSITION, grade.getListView().getCheckedItemPosition());
		// Confirming with nothing checked keeps the values that are not in the list and starts no
		// service.
		choose(grade, ListView.INVALID_POSITION);
		AlertDialog gpa = openDialog(activity, activity::onGPAClick);
		assertEquals(ListView.INVALID_POSITION, gpa.getListView().getCheckedItemPosition());
		choose(gpa, ListView.INVALID_POSITION);

		// A user without a gender sees nothing checked.
		AlertDialog gender = openDialog(activity, activity::onGenderClick);
		assertEquals(ListView.INVALID_POSITION, gender.getListView().getCheckedItemPosition());

		assertEquals(8, App.getUser().grade());
		assertEquals("3.7", App.getUser().gpa());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void highSchoolIsFoundByNameClearedPickedShownAndSent() throws Exception {
		ProfileActivity activity = open("school@example.com");
		activity.onHighSchoolClick();
		TestSupport.idle();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("HIGHSCHOOL_DIALOG_FRAGMENT");
		EditText search = fragment.getDialog().findViewById(R.id.edit_text_search_field);
		View clear = fragment.getDialog().findViewById(R.id.button_clear_field);
		ListView list = fragment.getDialog().findViewById(R.id.list_view_high_schools);
		// All six stored schools are listed before any filter; the clear button is hidden while
		// the field is empty.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(View.INVISIBLE, clear.getVisibility());

		// A filter with no match empties the list. "high" keeps the five names containing it, in
		// the list's default order.
		search.setText("zzz");
		assertEquals(0, list.getAdapter().getCount());
		search.setText("high");
		assertEquals(Arrays.asList("Lincoln High School", "Riverside High School", "Oak Ridge High School",
				"Central High School", "Hillcrest High School"), names(list));
		assertEquals(View.VISIBLE, clear.getVisibility());
		// Clearing empties the field, restores all six schools and hides the button again.
		clear.performClick();
		assertEquals("", search.getText().toString());
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(View.INVISIBLE, clear.getVisibility());

		search.setText("Lake");
		// Clicking row 0 of the "Lake" filter picks that school; the dialog closes and the uri is
		// set on App's user right away.
		list.performItemClick(null, 0, 0);
		TestSupport.idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("HIGHSCHOOL_DIALOG_FRAGMENT"));
		assertEquals("/api/v1/highschool/5/", App.getUser().highschool());
		assertEquals("Lakeview Academy, WI", pageState(activity).getString("highschool"));
		// The school reaches storage and the server only after the queued save runs.
		TestSupport.runServices();
		assertEquals("/api/v1/highschool/5/", UserRecord.load(App.getUserID()).highschool());
		assertEquals("/api/v1/highschool/5/", TestSupport.serverProfile().getString("high_school"));
	}

	@Test
	public void highSchoolLookupsOnTwoThreadsAtOnceBothSucceed() throws Exception {
		HighSchoolDatabase schools = HighSchoolDatabase.getHelper();
		// Each thread looks up school 1 three hundred times, and every lookup must return it.
		TestSupport.onTwoThreadsAtOnce(() -> {
			for (int i = 0; i < 300; i++) {
				assertEquals("Lincoln High School", schools.getHighSchool(1).name());
			}
			return null;
		});
	}

	@Test
	public void highSchoolsAreListedByDistanceWhenALocationIsKnown() throws Exception {
		// A known last GPS location is set before the screen opens, so the list is ordered by
		// distance from it, nearest first.
		Location dallas = new Location(LocationManager.GPS_PROVIDER);
		dallas.setLatitude(32.8);
		dallas.setLongitude(-96.8);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, dallas);
		ProfileActivity activity = open("nearby@example.com");
		activity.onHighSchoolClick();
		TestSupport.idle();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("HIGHSCHOOL_DIALOG_FRAGMENT");
		ListView list = fragment.getDialog().findViewById(R.id.list_view_high_schools);
		assertEquals("Hillcrest High School", names(list).get(0));

		((EditText) fragment.getDialog().findViewById(R.id.edit_text_search_field)).setText("high");
		// A filter keeps the distance order among the matches.
		assertEquals(Arrays.asList("Hillcrest High School", "Central High School", "Lincoln High School",
				"Oak Ridge High School", "Riverside High School"), names(list));
	}

	@Test
	public void pickedImageBecomesAStoredShownAndUploadedThumbnail() throws Exception {
		ProfileActivity activity = open("avatar@example.com");
		activity.onAvatarClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// The avatar click starts a pick for a result.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		File image = new File(activity.getCacheDir(), "photo.png");
		// A 1600 by 1200 PNG in the cache directory serves as the picked image.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", image);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		TestSupport.idle();

		String path = App.getUser().avatar();
		assertEquals(path, UserRecord.load(App.getUserID()).avatar());
		assertEquals(path, pageState(activity).getString("avatar"));
		BufferedImage thumbnail = ImageIO.read(new File(path));
		// The saved thumbnail is 512 by 512 although the source is 4:3.
		assertEquals(512, thumbnail.getWidth());
		assertEquals(512, thumbnail.getHeight());
		String uploaded = TestSupport.serverProfile().getString("avatar");
		// The upload is named after the username. The bytes the server serves must equal the local
		// thumbnail file.
		assertEquals("/media/avatars/" + App.getUser().username() + ".png", uploaded);
		byte[] served = new URL(System.getProperty("stubs.server") + uploaded).openStream().readAllBytes();
		assertTrue(Arrays.equals(Files.readAllBytes(new File(path).toPath()), served));
	}

	@Test
	public void cancelledOrUnreadablePickChangesNothing() throws Exception {
		ProfileActivity activity = open("nopick@example.com");
		activity.onAvatarClick();
		// A second click while a pick is pending starts nothing, so only one pick is queued.
		activity.onAvatarClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Once the pick is cancelled, a new click starts a new pick.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		activity.onAvatarClick();
		pick = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(pick);
		// An OK result pointing at a file that does not exist cannot be read; the avatar stays
		// empty and nothing is uploaded.
		Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(missing));
		TestSupport.idle();

		assertEquals("", App.getUser().avatar());
		assertTrue(TestSupport.serverProfile().isNull("avatar"));
	}

	@Test
	public void versionMenuItemShowsTheManifestVersion() throws Exception {
		ProfileActivity activity = open("version@example.com");
		shadowOf(activity).clickMenuItem(R.id.version);
		// The toast shows the version from the manifest.
		assertEquals("1.0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signOutMenuItemEndsTheScreenWithSignOut() throws Exception {
		ProfileActivity activity = open("signout@example.com");
		// The sign-out item finishes the screen with RESULT_SIGNOUT for the path screen to act on.
		shadowOf(activity).clickMenuItem(R.id.signout);
		assertTrue(activity.isFinishing());
		assertEquals(ProfileActivity.RESULT_SIGNOUT, shadowOf(activity).getResultCode());

		// Without a user the screen ends the same way at once.
		App.setUser(null);
		// With no user, the screen finishes during setup with the same result.
		ProfileActivity none = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(ProfileActivity.RESULT_SIGNOUT, shadowOf(none).getResultCode());
	}

	@Test
	public void authorizationFailureEndsTheScreenWithSignOut() throws Exception {
		ProfileActivity activity = open("badkey@example.com");
		// A changed key makes the server refuse the hometown save, and the activity responds by
		// ending with sign-out.
		App.getUser().apiKey("not-the-key");
		activity.onHometownChange("Paris");
		TestSupport.runServices();
		assertTrue(activity.isFinishing());
		assertEquals(ProfileActivity.RESULT_SIGNOUT, shadowOf(activity).getResultCode());
	}

	/** Signs up a fresh user and opens the profile on it. */
	private static ProfileActivity open(String email) throws Exception {
		TestSupport.signIn(email);
		return open();
	}

	/** Opens the profile for the app's user; the host reports the page loaded. */
	private static ProfileActivity open() {
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		WebView webView = webView(activity);
		// Reporting the finish is what triggers the first state push that pageState reads.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/profile.html");
		return activity;
	}

	private static WebView webView(ProfileActivity activity) {
		return activity.findViewById(R.id.web_view);
	}

	/** The state the activity last pushed to the page through initState. */
	private static JSONObject pageState(ProfileActivity activity) throws Exception {
		String url = shadowOf(webView(activity)).getLastLoadedUrl();
		String prefix = "javascript:initState(JSON.stringify(";
		assertTrue(url, url.startsWith(prefix) && url.endsWith("));"));
		// Same parsing as on the path screen: drop the prefix and the final "));".
		return new JSONObject(url.substring(prefix.length(), url.length() - 3));
	}

	private static AlertDialog openDialog(ProfileActivity activity, Runnable click) {
		// Runs the click, idles so the dialog fragment is committed, then returns the dialog under
		// the tag that all profile dialogs share.
		click.run();
		TestSupport.idle();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("PROFILE_DIALOG_FRAGMENT");
		return (AlertDialog) fragment.getDialog();
	}

	/** Checks a row (or none) and clicks the dialog's Choose button. */
	private static void choose(AlertDialog dialog, int row) {
		// INVALID_POSITION leaves every row unchecked, so the dialog is confirmed with no choice.
		if (row != ListView.INVALID_POSITION) {
			dialog.getListView().setItemChecked(row, true);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	private static List<String> names(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<>();
		// Names in adapter order, to compare with the expected order after filtering or sorting.
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((HighSchoolRecord) adapter.getItem(i)).name());
		}
		return names;
	}

}
