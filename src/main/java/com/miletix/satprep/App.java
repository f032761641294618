/*
 * Keeps the state that all screens share: the Application instance set in Startup.onCreate, the
 * signed-in user and a font cache. Startup restores the user from the "app" preferences, using the
 * id that setUser writes under the same key. Every helper reads the static instance, so
 * Startup.onCreate must have run first. Per-user settings go to a preferences file named after the
 * current user's id.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import unnamed.ConsumingLongClickListener;
import unnamed.StreamUtils;

/**
 * The application's state: the signed-in user (its id survives a restart in shared preferences),
 * per-user preferences and the helpers that the screens share. Its Application is App$Startup:
 * an Application subclass can't declare the static getUser(), since Context has getUser().
 */
public class App {
	
	/**
	 * Set once in Startup.onCreate; every helper here uses it as its Context.
	 */
	private static Application instance;
	private static UserRecord user;
	/**
	 * Font cache keyed by asset name, guarded by the synchronized getTypeface.
	 */
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
	
	public static class Startup extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			instance = this;
			
			// Restore the user that was signed in when the app last ran.
			long userId = getSharedPreferences("app", MODE_PRIVATE).getLong("user_id", -1);
			// -1 is the stored marker for no signed-in user.
			user = (userId != -1) ? UserRecord.load(userId) : null;
		}
	}
	
	public static Context getContext() {
		return instance;
	}
	
	public static UserRecord getUser() {
		return user;
	}
	
	public static long getUserID() {
		return (user != null) ? user.id() : -1;
	}
	
	/**
	 * Sets the app's user and remembers it; null signs out.
	 */
	public static void setUser(UserRecord newUser) {
		user = newUser;
		// Same file and key that Startup reads on the next launch. apply() updates memory at once
		// and writes to disk in the background.
		SharedPreferences.Editor editor = instance.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
		if (newUser != null) {
			editor.putLong("user_id", newUser.id());
		} else {
			editor.remove("user_id");
		}
		editor.apply();
	}
	
	private static SharedPreferences userPrefs() {
		// The file name comes from the current user id: user 42 gives "user_42", and while signed
		// out it is "user_-1".
		return instance.getSharedPreferences("user_" + getUserID(), Context.MODE_PRIVATE);
	}
	
	public static String getUserPref(String key, String defaultValue) {
		return userPrefs().getString(key, defaultValue);
	}
	
	public static void setUserPref(String key, String value) {
		userPrefs().edit().putString(key, value).apply();
	}
	
	public static long currentTimeSeconds() {
		// Integer division drops the milliseconds, so 1999 ms gives 1.
		return System.currentTimeMillis() / 1000;
	}
	
	public static String getVersionName() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * Enables JavaScript, exposes jsObject to the page as "Android" and consumes long clicks.
	 */
	public static void prepareWebView(WebView webView, Object jsObject, WebViewClient client) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsObject, "Android");
		webView.setWebViewClient(client);
		webView.setOnLongClickListener(new ConsumingLongClickListener());
	}
	
	/**
	 * Reads an HTML template from the assets; "" when it can't be read.
	 */
	public static String loadTemplate(String name) {
		try {
			InputStream in = instance.getAssets().open(name);
			try {
				// finally closes the stream even when reading fails; any IOException from open or
				// read gives "".
				return StreamUtils.readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("App", "Error loading template " + name + ": " + e.getMessage());
			return "";
		}
	}
	
	public static void closeKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Fonts live in assets/fonts/ under the given name; each is loaded once.
	 */
	public static synchronized Typeface getTypeface(String name) {
		Typeface typeface = typefaces.get(name);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(instance.getAssets(), "fonts/" + name);
			typefaces.put(name, typeface);
		}
		return typeface;
	}
	
	/**
	 * Decodes the image at uri, sampled down by a power of two while it stays at least
	 * width x height; null when it can't be read.
	 */
	public static Bitmap decodeSampledBitmap(Uri uri, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only outWidth and outHeight, without decoding pixels.
			options.inJustDecodeBounds = true;
			InputStream in = instance.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			
			options.inSampleSize = 1;
			// Example: a 4000x3000 image for 1000x700 goes from 1 to 2 (2000x1500), then to 4
			// (1000x750), and stops there because 500x375 would be too small.
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = instance.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Log.e("App", "Error reading image: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Stores the avatar image as a PNG in the app's files; returns its path, or null on failure.
	 */
	public static String storeImage(Bitmap bitmap) {
		// The file name is fixed, so each call replaces the previous avatar file.
		File file = new File(instance.getFilesDir(), "avatar.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e("App", "Error storing image: " + e.getMessage());
			return null;
		}
	}
}
