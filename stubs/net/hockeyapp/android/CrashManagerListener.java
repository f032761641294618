/*
 * HockeyApp's listener also has other callbacks, such as onCrashesSent.
 */
package net.hockeyapp.android;

/**
 * Stand-in for the crash reporter's listener: told when the user denies sending crash reports.
 */
public abstract class CrashManagerListener {
	public void onUserDeniedCrashes() {
	}
}
