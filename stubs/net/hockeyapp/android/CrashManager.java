package net.hockeyapp.android;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the crash reporting service: no reports are collected or sent, so there are no
 * stack traces to delete and nothing to send; these are the members its dialog's buttons call.
 */
public class CrashManager {
	/** Deletes stored stack traces; the stand-in stores none. */
	public static void deleteStackTraces(WeakReference reference) {
	}

	/** Ends the crash dialog after a denial. */
	public static void finishDenial(WeakReference reference, CrashManagerListener listener, boolean autoSend) {
	}

	/** Sends the reports and from now on always sends them; the stand-in has none. */
	public static void alwaysSendCrashes(WeakReference reference, CrashManagerListener listener, boolean autoSend) {
	}
}
