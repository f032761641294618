package com.facebook;

/**
 * Stand-in for the Facebook session states; the stand-in session is only ever opened.
 */
public enum SessionState {
	/**
	 * The Facebook SDK's enum also has OPENING, CLOSED and other states.
	 */
	OPENED
}
