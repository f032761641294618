/*
 * Shows one-off help overlays as a dialog fragment whose HTML is the coachmark.html template with
 * its $CONTENT$ placeholder filled in. Static trigger methods pick a string resource, fill any
 * placeholders, and call showCoachmark, which passes the content and an optional callback id as
 * fragment arguments. The fragment tag and the static coachmarkShowing flag keep to one coachmark
 * at a time; the flag is set after show and cleared on dismiss. When a callback id is given,
 * pressing close reports it to the host activity.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class CoachmarkDialog extends DialogFragment implements View.OnClickListener {
	private String callbackId;
	private CoachmarkDismissedListener dismissedListener;
	/**
	 * Shared by every instance in the process, so it also blocks a second show in the window
	 * before the fragment manager has run the show transaction and the tag can be found.
	 */
	private static boolean coachmarkShowing = false;
	
	public interface CoachmarkDismissedListener {
		public void onCoachmarkDismissed(String callbackId);
	}
	
	/**
	 * Without a callback id no listener is looked up, so closing fires nothing; with one, the host
	 * activity must implement CoachmarkDismissedListener or a ClassCastException naming it is
	 * thrown.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// fetch html content
		String content = "";
		Bundle args = getArguments();
		if (args != null) {
			content = args.getString("ARG_CONTENT");
			callbackId = args.getString("ARG_CALLBACK_ID");
			
			// watch for parent to implement listeners
			if (callbackId != null) {
				try {
					dismissedListener = (CoachmarkDismissedListener)getActivity();
		        } catch (ClassCastException e) {
		            throw new ClassCastException(getActivity().toString() + " must implement CoachmarkDismissedListener");
		        }
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Coachmark);
		View coachmarkView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coachmark, null);
		builder.setView(coachmarkView);
		
		String baseTemplate = App.loadTemplate("coachmark.html");
		// Without arguments the content stays empty, so the template shows with an empty body.
		baseTemplate = baseTemplate.replace("$CONTENT$", content);
		
		WebView webView = (WebView)coachmarkView.findViewById(R.id.webViewCoachmark);
		// The asset base URL lets relative paths in the template resolve to files under the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/", baseTemplate, "text/html", "utf-8", null);
		
		coachmarkView.findViewById(R.id.buttonCoachmarkClose).setOnClickListener(this);
		
		Dialog dialog = builder.create();
		// Taps outside do not close the dialog; only the close button fires the dismissal
		// callback.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	@Override
    public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Clears the shared flag however the dialog goes away, so the next coachmark can show.
		coachmarkShowing=false;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonCoachmarkClose) {
			dismiss();
			
			// is there a callback to fire?
			if (dismissedListener != null) {
				dismissedListener.onCoachmarkDismissed(callbackId);
			}
		}
	}
	
	private static boolean showCoachmark(Activity activity, String content) {
		return showCoachmark(activity, content, null);
	}
	
	/**
	 * Returns true only when show was called without error; triggers use this to decide whether to
	 * mark the coachmark as seen. A null activity, a coachmark already showing, or an
	 * IllegalStateException from show (as the fragment manager throws once state is saved) all
	 * give false.
	 */
	private static boolean showCoachmark(Activity activity, String content, String callbackId) {
		if (activity == null) {
			return false;
		}
		
		FragmentManager fm = activity.getFragmentManager();
		
		// do not show again if already shown
		if (fm.findFragmentByTag("coachmark_dialog_fragment") != null || coachmarkShowing) {
			return false;
		}
		
		CoachmarkDialog coachmarkDialog = new CoachmarkDialog();
		
		// pass html content
		Bundle args = new Bundle();
		args.putString("ARG_CONTENT", content);
		args.putString("ARG_CALLBACK_ID", callbackId);
		coachmarkDialog.setArguments(args);
		
		// display the dialog
		try {
			coachmarkDialog.show(activity.getFragmentManager(), "coachmark_dialog_fragment");
		} catch (IllegalStateException e) {
			return false;
		}
		
		coachmarkShowing = true;
		
		return true;
	}
	
	public static void triggerPathCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_path", "0");
		
		// The preference moves from "0" to "1" only if the dialog showed, so an attempt that was
		// blocked is retried on the next call; the other once-only triggers follow the same
		// pattern.
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_path))) {
				App.setUserPref("coachmark_path", "1");
			}
		}
	}
	
	public static void triggerAssessmentCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_assessment", "0");
		
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_assessment))) {
				App.setUserPref("coachmark_assessment", "1");
			}
		}
	}
	
	public static void triggerMathCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_math", "0");
		
		// This one is skipped the first time: the first call only moves "0" to "1", the second
		// shows the coachmark and moves to "2", and later calls do nothing.
		if (state.equals("0")) {
			App.setUserPref("coachmark_math", "1");
		} else if (state.equals("1")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_math))) {
				App.setUserPref("coachmark_math", "2");
			}
		}
	}
	
	public static void triggerVocabCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_vocab", "0");
		
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_vocab))) {
				App.setUserPref("coachmark_vocab", "1");
			}
		}
	}
	
	public static void triggerSentenceCorrectionCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_sentence_correction", "0");
		
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_sentence_correction))) {
				App.setUserPref("coachmark_sentence_correction", "1");
			}
		}
	}
	
	public static void triggerErrorIDCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_errorid", "0");
		
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_errorid))) {
				App.setUserPref("coachmark_errorid", "1");
			}
		}
	}
	
	public static void triggerParagraphCorrectionCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_paragraph_correction", "0");
		
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_paragraph_correction))) {
				App.setUserPref("coachmark_paragraph_correction", "1");
			}
		}
	}
	
	public static void triggerCriticalReadingCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_critical_reading", "0");
		
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_critical_reading))) {
				App.setUserPref("coachmark_critical_reading", "1");
			}
		}
	}
	
	public static void triggerPassageCloseCoachmark(Activity activity) {
		String state = App.getUserPref("coachmark_passage_close", "0");
		
		if (state.equals("0")) {
			if (showCoachmark(activity, App.getContext().getString(R.string.coachmark_passage_close))) {
				App.setUserPref("coachmark_passage_close", "1");
			}
		}
	}
	
	public static void triggerContentErrorCoachmark(Activity activity) {
		// Error coachmarks keep no preference and are offered every time, still subject to the
		// one-at-a-time check.
		showCoachmark(activity, activity.getString(R.string.coachmark_content_error));
	}
	
	public static void triggerNetworkErrorCoachmark(Activity activity) {
		showCoachmark(activity, activity.getString(R.string.coachmark_network_error));
	}
	
	public static void triggerLoginErrorCoachmark(Activity activity) {
		showCoachmark(activity, activity.getString(R.string.coachmark_login_error));
	}
	
	public static void triggerSignupErrorCoachmark(Activity activity) {
		showCoachmark(activity, activity.getString(R.string.coachmark_signup_error));
	}
	
	public static void triggerPasswordResetErrorCoachmark(Activity activity) {
		showCoachmark(activity, activity.getString(R.string.coachmark_password_reset_error));
	}
	
	public static void triggerTimedChapterStart(Activity activity, int seconds, String sectionName, String callbackId) {
		// Integer division drops leftover seconds: 1500 gives "25", 90 gives "1".
		String minutesString = String.valueOf(seconds / 60);
		String content = activity.getString(R.string.coachmark_timed_chapter_start)
			.replace("{CHAPTER_TIME}", minutesString)
			.replace("{SECTION_NAME}", sectionName);
		
		showCoachmark(activity, content, callbackId);
	}
	
	public static void triggerTimedChapterComplete(Activity activity, String chapterTitle, String sectionName, boolean timeExpired, int score, int pace) {
		String content;
		if (timeExpired) {
			content = activity.getString(R.string.coachmark_timed_chapter_complete_passed);
		} else {
			content = activity.getString(R.string.coachmark_timed_chapter_complete_failed);
		}
		// The pace text is appended before the replacements, so placeholders inside it are filled
		// too.
		content += getTimedChapterFinishedAnalysis(pace);
		content = content.replace("{CHAPTER_TITLE}", chapterTitle)
			.replace("{SECTION_NAME}", sectionName)
			.replace("{SCORE}", String.valueOf(score));
		
		showCoachmark(activity, content);
	}
	
	public static void triggerChapterEnd(Activity activity, String callbackId) {
		String content = activity.getString(R.string.coachmark_chapter_complete);
		
		showCoachmark(activity, content, callbackId);
	}
	
	public static String getTimedChapterFinishedAnalysis(int pace) {
		String analysis;
		
		// Pace 2 selects the fast text, 1 the slow one, and any other value the good one.
		if (pace == 2) {
			analysis = App.getContext().getString(R.string.coachmark_timed_chapter_completion_fast);
		} else if (pace == 1) {
			analysis = App.getContext().getString(R.string.coachmark_timed_chapter_completion_slow);
		} else {
			analysis = App.getContext().getString(R.string.coachmark_timed_chapter_completion_good);
		}
		
		return analysis;
	}
}
