/*
 * Hosts a profile editor that runs as a local HTML page in a WebView. JavaScript bridge methods
 * pass the page's clicks and text edits to native pickers and savers, which are posted onto the UI
 * thread. Every accepted change updates the shared user record from App.getUser() and saves it. It
 * then sends the whole profile back into the page as JSON through pushStateToWebView and sends the
 * record to the server as a PATCH. A chosen photo goes through the avatar worker fragment, which
 * makes a thumbnail that is saved as the avatar and then uploaded. An unauthorized server reply, a
 * missing user or the sign-out menu item ends the activity with RESULT_SIGNOUT.
 */
package com.miletix.satprep;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HighSchoolDialogListener;
import unnamed.ProfileDialogClickHandler;
import unnamed.ProfileFirstNameSaver;
import unnamed.ProfileGenderDialogShower;
import unnamed.ProfileGpaDialogShower;
import unnamed.ProfileGradeDialogShower;
import unnamed.ProfileHometownSaver;
import unnamed.ProfileIncomeDialogShower;
import unnamed.ProfileLastNameSaver;
import unnamed.ProfilePhotoPicker;
import unnamed.ProfileZipcodeSaver;
import unnamed.HighSchoolDialogShower;

public class ProfileActivity extends MiletixActivity
implements AvatarWorkerFragment.AvatarWorkerListener, HighSchoolDialogListener, ProfileDialogClickHandler {
	
	/**
	 * Offset from RESULT_FIRST_USER so it cannot clash with RESULT_OK or RESULT_CANCELED. The
	 * activity that started this one receives it when the user signs out here.
	 */
	public static final int RESULT_SIGNOUT = RESULT_FIRST_USER + 1;
	/**
	 * Request code sent with the profile PATCH; onServerResponse checks it before logging success.
	 */
	public static final int SERVER_REQ_SELF = 1;
	public static final int SERVER_REQ_UPLOAD_AVATAR = 2;
	
	/**
	 * Kept in the saved instance state so the flag survives recreation. It is cleared when the
	 * picker's result arrives in onActivityResult.
	 */
	private boolean imagePickerShown = false;
	
	private WebView webView;
	private AvatarWorkerFragment avatarWorker;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no signed-in user there is nothing to edit, so the activity finishes with the
		// sign-out result and never builds its view. In that case webView and avatarWorker stay
		// null.
		if (App.getUser() == null) {
			finishWithSignOut();
		}
		else {
			setContentView(R.layout.activity_profile);
			webView = (WebView) findViewById(R.id.web_view);
			ProfileWebViewClient webViewClient = new ProfileWebViewClient(this);
			// The page's fields are filled only after the page has loaded, when the client's
			// onPageFinished calls pushStateToWebView.
			App.prepareWebView(webView, this, webViewClient);
			webView.loadUrl("file:///android_asset/profile.html");
			
			FragmentManager fm = getFragmentManager();
			// Looking the worker up by tag first reuses one the FragmentManager still holds after
			// recreation, instead of adding a second one.
			avatarWorker = (AvatarWorkerFragment) fm.findFragmentByTag("AVATAR_WORKER_FRAGMENT");
			if (avatarWorker == null) {
				avatarWorker = new AvatarWorkerFragment();
				fm.beginTransaction().add(avatarWorker, "AVATAR_WORKER_FRAGMENT").commit();
			}
			
			if (savedInstanceState != null) {
				imagePickerShown = savedInstanceState.getBoolean("STATE_IMAGE_PICKER_SHOWN");
			}
		}
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_IMAGE_PICKER_SHOWN", imagePickerShown);
	}



	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch(item.getItemId()) {
        // Shows the app's version name in a short toast.
        case R.id.version:
        	Toast t = Toast.makeText(App.getContext(), App.getVersionName(), 
        			Toast.LENGTH_SHORT);
			t.show();
			break;
        case R.id.signout:
        	finishWithSignOut();
        	break;
        // The action bar's up arrow acts like the back key.
        case android.R.id.home:
        	onBackPressed();
        	break;
        default: 
        	handled = super.onOptionsItemSelected(item);
        	break;
        }
        return handled;
    }
	
	
	@Override
	public void onBackPressed() {
		// overridePendingTransition must come after finish so the exit uses the slide-out-right
		// animation instead of the default one.
		finish();
		overridePendingTransition(R.anim.no_animation,
				R.anim.slide_out_right);
	}
	
	
	/**
	 * Applies a choice from the picker dialog, where itemPosition is the list index. Gender and
	 * income are stored one-based, so position 0 is stored as 1. Grade and GPA read the item text
	 * from the same string arrays the dialog shows: grade parses it as an int, and GPA keeps it as
	 * a string. Positions outside the array are ignored. Only a real change saves the record,
	 * refreshes the page and sends the PATCH.
	 */
	@Override
	public void onProfileDialogClick(int itemPosition, int type) {
		UserRecord user = App.getUser();
		boolean save = false;
		
		if (type == ProfileDialogFragment.TYPE_GENDER) {
			if (user.gender() != itemPosition+1) {
				user.gender(itemPosition+1);
				save = true;
			}
		}
		else if (type == ProfileDialogFragment.TYPE_GRADE) {
			String[] grades = getResources().getStringArray(R.array.grades);
			if (itemPosition >= 0 && itemPosition < grades.length) {
				int newGrade = Integer.parseInt(grades[itemPosition]);
				if (user.grade() != newGrade) {
					user.grade(newGrade);
					save = true;
				}
			}
		}
		else if (type == ProfileDialogFragment.TYPE_GPA) {
			String[] GPA = getResources().getStringArray(R.array.GPA);
			if (itemPosition >= 0 && itemPosition < GPA.length) {
				String newGPA = GPA[itemPosition];
				if (!user.gpa().equals(newGPA)) {
					user.gpa(newGPA);
					save = true;
				}
			}
		}
		else if (type == ProfileDialogFragment.TYPE_INCOME) {
			if (user.familyIncome() != itemPosition+1) {
				user.familyIncome(itemPosition+1);
				save = true;
			}
		}
		
		if (save) {
			user.save();
			pushStateToWebView();
			sendProfileUpdate(this, user);
		}
	}
	
	/**
	 * A high-school pick arrives as a URI string. The record, page and server are updated only
	 * when it differs from the stored URI.
	 */
	@Override
	public void onHighSchoolDialogClick(String newUri) {
		UserRecord user = App.getUser();
		Log.d("ProfileActivity", "New highschool uri: " + newUri
				+ " Old highschool uri: " + user.highschool());
		if (!user.highschool().equals(newUri)) {
			user.highschool(newUri);
			user.save();
			pushStateToWebView();
			sendProfileUpdate(this, user);
		}
	}
	
	
	/***********************************************************
	 *	 Javascript Interface Callbacks
	 **********************************************************/
	
	@JavascriptInterface
	public void onGenderClick() {
		// Called from page JavaScript, which runs off the UI thread, so the picker is posted with
		// runOnUiThread. Stored gender is one-based, so subtracting 1 gives the list index. A
		// stored 0 gives -1, which leaves no item checked.
		UserRecord user = App.getUser();
		int selected = user.gender() - 1;
		runOnUiThread(new ProfileGenderDialogShower(this, this, selected));
	}
	
	/**
	 * Finds, by linear search, the list index whose text equals the stored grade. If no entry
	 * matches, the loop ends with selected equal to grades.length, which is turned into -1 so that
	 * no item is checked.
	 */
	@JavascriptInterface
	public void onGradeClick() {
		int selected;
		UserRecord user = App.getUser();
		String grade = Integer.toString(user.grade());
		String[] grades = getResources().getStringArray(R.array.grades);
		for (selected=0; selected<grades.length; selected++) {
			if (grade.equals(grades[selected])) {
				break;
			}
		}
		if (selected >= grades.length) {
			selected = -1;
		}
		runOnUiThread(new ProfileGradeDialogShower(this, this, selected));
	}
	
	/**
	 * Same search as onGradeClick, matching the stored GPA string against the text of the GPA
	 * array.
	 */
	@JavascriptInterface
	public void onGPAClick() {
		int selected;
		UserRecord user = App.getUser();
		String GPA = user.gpa();
		String[] gpas = getResources().getStringArray(R.array.GPA);
		for (selected=0; selected<gpas.length; selected++) {
			if (GPA.equals(gpas[selected])) {
				break;
			}
		}
		if (selected >= gpas.length) {
			selected = -1;
		}
		runOnUiThread(new ProfileGpaDialogShower(this, this, selected));
	}
	
	/**
	 * Stored income is one-based like gender, so a stored 3 pre-checks index 2 and a stored 0
	 * checks nothing.
	 */
	@JavascriptInterface
	public void onIncomeClick() {
		UserRecord user = App.getUser();
		int selected = user.familyIncome() - 1;
		runOnUiThread(new ProfileIncomeDialogShower(this, this, selected));
	}
	
	@JavascriptInterface
	public void onHighSchoolClick() {
		runOnUiThread(new HighSchoolDialogShower(this, this));
	}
	
	
	/**
	 * An edit from the page is compared with the stored value first, so an unchanged field posts
	 * nothing. Otherwise the saver runs on the UI thread with the user record and the new text.
	 */
	@JavascriptInterface
	public void onFirstnameChange(String newName) {
		UserRecord user = App.getUser();
		if (!user.firstname().equals(newName)) {
			runOnUiThread(new ProfileFirstNameSaver(this, user, newName));
		}
	}
	
	
	@JavascriptInterface
	public void onLastnameChange(String newName) {
		UserRecord user = App.getUser();
		if (!user.lastname().equals(newName)) {
			runOnUiThread(new ProfileLastNameSaver(this, user, newName));
		}
	}
	
	
	@JavascriptInterface
	public void onHometownChange(String hometown) {
		UserRecord user = App.getUser();
		if (!user.hometown().equals(hometown)) {
			runOnUiThread(new ProfileHometownSaver(this, user, hometown));
		}
	}
	
	
	@JavascriptInterface
	public void onZipcodeChange(String zipcode) {
		UserRecord user = App.getUser();
		if (!user.zipcode().equals(zipcode)) {
			runOnUiThread(new ProfileZipcodeSaver(this, user, zipcode));
		}
	}
	
	
	/**
	 * The photo picker is started on the UI thread, and its result comes back through
	 * onActivityResult.
	 */
	@JavascriptInterface
	public void onAvatarClick() {
		runOnUiThread(new ProfilePhotoPicker(this));
	}
	
	
	/***********************************************************
	 *	 Activity Callbacks 
	 **********************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Chose a picture
		if (requestCode == 1) {
			// The picker is gone whatever the outcome, so the flag is cleared before checking for
			// a cancelled or empty result.
			imagePickerShown = false;
			if (resultCode == RESULT_OK && data != null) {
				Uri selectedUri = data.getData();
				// The thumbnail is requested from the worker fragment at 512 by 512, and its path
				// comes back in onAvatarThumbnailFinished.
				avatarWorker.makeAvatarThumbnail(selectedUri, 512, 512);
			}
		}
	}
	
	/***********************************************************
	 *	 AvatarWorkerListener callbacks 
	 **********************************************************/
	@Override
	public void onAvatarThumbnailFinished(String pathToAvatar) {
		// A null path means no thumbnail was made, so nothing changes. On success the avatar is
		// saved and shown before the upload starts, so the page shows the new picture even if the
		// upload fails.
		if (pathToAvatar != null) {
			UserRecord user = App.getUser();
			user.avatar(pathToAvatar);
			user.save();
			pushStateToWebView();
			avatarWorker.uploadAvatar(pathToAvatar);
		}
	}
	
	@Override
	public void onAvatarUploadFinished(ServerRequestTask.ServerRequestInfo info) {
		// The upload result is only logged; the locally saved avatar is kept either way.
		if (info.getResponseCode() == ServerRequestTask.RESPONSE_SUCCESS) {
			Log.d("ProfileActivity", "Avatar upload success: " + 
					info.getResponseData().toString());
		}
		else {
			Log.d("ProfileActivity", "Avatar upload failed");
		}
	}

	
	/***********************************************************
	 *	 Server response callbacks 
	 **********************************************************/
	@Override
	public void onServerResponse(int responseCode, JSONObject response,
			int requestCode, ArrayList<? extends DatabaseRecord> recordsCreated) {
		
		// Only an unauthorized reply changes state, by signing out and finishing. Timeouts,
		// network failures and errors are logged, and the local record is left as saved.
		switch (responseCode) {
		case ServerRequestTask.RESPONSE_SUCCESS:
			if (SERVER_REQ_SELF == requestCode) {
				Log.d("ProfileActivity", "Profile successfully updated on server");
			}
			break;
			
		case ServerRequestTask.RESPONSE_TIMEOUT:
			Log.d("ProfileActivity", "Network connection timed out");
			break;
			
		case ServerRequestTask.RESPONSE_NETWORK_FAILURE:
			Log.d("ProfileActivity", "Network connection failed");
			break;
			
		case ServerRequestTask.RESPONSE_UNAUTHORIZED:
			Log.d("ProfileActivity", "Authorization failure");
			finishWithSignOut();
			break;
			
		case ServerRequestTask.RESPONSE_ERROR:
			Log.d("ProfileActivity", "An error occurred");
			break;
		}
	}
	
	
	/***********************************************************
	 *	 Methods 
	 **********************************************************/
	public static void setImagePickerShown(ProfileActivity instance, boolean shown) {
		// Static accessors that read and set the picker flag on a given activity instance.
		instance.imagePickerShown = shown;
	}
	
	public static boolean isImagePickerShown(ProfileActivity instance) {
		return instance.imagePickerShown;
	}
	
	/**
	 * Builds display text for each field and passes it to the page's initState function. Gender
	 * and income indexes are the stored values minus one, so a stored income of 3 shows
	 * incomes[2], while 0 or an out-of-range value shows blank. A GPA of "0.0" and a grade of 0 or
	 * less also show blank. The high-school URI is looked up in the local database and shown as
	 * "name, state", or blank if it is empty or not found.
	 */
	final void pushStateToWebView() {
		UserRecord user = App.getUser();
		
		int index;
		String gender = "";
		String[] genders = getResources().getStringArray(R.array.genders);
		index = user.gender()-1;
		if (index > -1 && index < genders.length) {
			gender = genders[index];
		}
		
		String income = "";
		String[] incomes = getResources().getStringArray(R.array.household_income_levels);
		index = user.familyIncome()-1;
		if (index > -1 && index < incomes.length) {
			income = incomes[index];
		}
		
		String gpa;
		if (user.gpa().equals("0.0")) {
			gpa = "";
		}
		else {
			gpa = user.gpa();
		}
		
		String grade;
		if (user.grade() <= 0) {
			grade = "";
		}
		else {
			grade = String.valueOf(user.grade());
		}
		
		String hs_uri = user.highschool();
		String high_school = "";
		if (hs_uri.length() > 0) {
			HighSchoolDatabase db = HighSchoolDatabase.getHelper();
			HighSchoolRecord hs = db.getHighSchool(hs_uri);
			if (hs != null) {
				high_school = hs.name() + ", " + hs.state();
			}
		}
		
		// If a put throws, the keys already added are still sent and the error is only logged.
		JSONObject json = new JSONObject();
		try {
			json.put("firstname", user.firstname());
			json.put("lastname", user.lastname());
			json.put("hometown", user.hometown());
			json.put("highschool", high_school);
			json.put("zipcode", user.zipcode());
			json.put("gender", gender);
			json.put("grade", grade);
			json.put("gpa", gpa);
			json.put("familyIncome", income);
			json.put("avatar", user.avatar());
		} 
		catch (JSONException e) {
			Log.e("ProfileActivity", "Failed putting json initData");
		}
		
		// The JSON literal is spliced into a javascript: URL, and JSON.stringify hands it to
		// initState as a string. This works only once profile.html has loaded and defined
		// initState.
		webView.loadUrl("javascript:initState(JSON.stringify(" + json.toString() + "));");
	}
	
	/**
	 * Static wrapper that calls the private uploadProfile on the given instance.
	 */
	public static void sendProfileUpdate(ProfileActivity instance, UserRecord user) {
		instance.uploadProfile(user);
	}
	
	
	private void uploadProfile(UserRecord user) {
		String url = "https://profile-service.example/api/v1/self/";
		// Sends the whole record as JSON with PATCH, tagged SERVER_REQ_SELF; the reply arrives in
		// onServerResponse.
		executeServerRequest(ServerRequestTask.METHOD_PATCH, url, user.toJSON(), SERVER_REQ_SELF);
	}
	
	/**
	 * setResult comes before finish so that the result reaches the caller.
	 */
	private void finishWithSignOut() {
		this.setResult(RESULT_SIGNOUT);
		this.finish();
	}

	/**
	 * WebView client that refills the page's fields each time a page finishes loading, which also
	 * covers reloads.
	 */
	public static class ProfileWebViewClient extends WebViewClient {
		
		final ProfileActivity activity;
		
		protected ProfileWebViewClient(ProfileActivity activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			activity.pushStateToWebView();
		}
	}

}
