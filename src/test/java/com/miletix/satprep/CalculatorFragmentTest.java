/*
 * Robolectric tests of the math calculator, run against a local test server that is started once
 * for the class. Each test resets the app, opens a math chapter for a new e-mail address, opens
 * the calculator and calls TestSupport.idle(). press() then clicks keys and reads the display, and
 * the display carries over between press() calls within one test.
 */
package com.miletix.satprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The calculator of a math question. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorFragmentTest {
	/**
	 * Static, so it keeps counting across the tests of the class and each setUp builds a different
	 * address from it: 1, then 2, and so on.
	 */
	private static int emails = 0;
	private TrainingActivity activity;
	private CalculatorFragment calculator;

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
		activity = TrainingActivityTest.openChapter("calculator" + ++emails + "@example.com", PathActivity::onMathClick, 0);
		calculator = QuestionActivity.getCalculatorFragment(activity);
		activity.onCalculatorClick();
		// The show is committed later, so idling lets it run before the tests check isHidden().
		TestSupport.idle();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void opensFromAMathQuestionAndClosesByItsButtonOrATouchOutside() {
		assertFalse(calculator.isHidden());
		press(R.id.buttonClose);
		assertTrue(calculator.isHidden());

		activity.onCalculatorClick();
		TestSupport.idle();
		assertFalse(calculator.isHidden());
		long now = SystemClock.uptimeMillis();
		// A down event at point (1, 1) of the calculator's view. With the screen size fixed by
		// @Config, the test expects this touch to close the calculator.
		calculator.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TestSupport.idle();
		assertTrue(calculator.isHidden());
	}

	@Test
	public void keysWork() {
		assertEquals("12.5", press(R.id.buttonOne, R.id.buttonTwo, R.id.buttonDecimal, R.id.buttonFive));
		// The display carries over from the previous press(), so the sign key turns 12.5 into
		// -12.5.
		assertEquals("-12.5", press(R.id.buttonSign));
		assertEquals("0", press(R.id.buttonAllClear));
		// 3 squared shows 9, the root of that shows 3, and PI replaces the display with 3.14159.
		assertEquals("9", press(R.id.buttonThree, R.id.buttonExponent));
		assertEquals("3", press(R.id.buttonRoot));
		assertEquals("3.14159", press(R.id.buttonPI));
		assertEquals("1", press(R.id.buttonAllClear, R.id.buttonNine, R.id.buttonMinus, R.id.buttonEight, R.id.buttonEqual));
	}

	@Test
	public void operatorsChainLeftToRight() {
		// Pressing times completes the pending 2 + 3 and shows 5; then 4 = gives 5 x 4 = 20.
		assertEquals("5", press(R.id.buttonTwo, R.id.buttonPlus, R.id.buttonThree, R.id.buttonTimes));
		assertEquals("20", press(R.id.buttonFour, R.id.buttonEqual));
		// A second operator in a row replaces the first.
		assertEquals("4", press(R.id.buttonEight, R.id.buttonPlus, R.id.buttonDividedBy, R.id.buttonTwo, R.id.buttonEqual));
		// A key that sets the display after an operator gives its operand: 9 + root(9) = 12, then x 2.
		assertEquals("24", press(R.id.buttonNine, R.id.buttonPlus, R.id.buttonRoot, R.id.buttonTimes, R.id.buttonTwo, R.id.buttonEqual));
	}

	@Test
	public void equalsWithNothingPendingKeepsTheNumber() {
		// = with no operator pending leaves 7, which then serves as the left operand of 7 + 3.
		assertEquals("7", press(R.id.buttonSeven, R.id.buttonEqual));
		assertEquals("10", press(R.id.buttonPlus, R.id.buttonThree, R.id.buttonEqual));
	}

	@Test
	public void divisionByZeroAndNotANumberEndTheOperation() {
		assertEquals("Infinity", press(R.id.buttonFive, R.id.buttonDividedBy, R.id.buttonZero, R.id.buttonEqual));
		assertEquals("NaN", press(R.id.buttonZero, R.id.buttonDividedBy, R.id.buttonZero, R.id.buttonEqual));
		// Digits entered after a NaN result start a new number, so 2 + 3 = gives 5.
		assertEquals("5", press(R.id.buttonTwo, R.id.buttonPlus, R.id.buttonThree, R.id.buttonEqual));
		// The root of a negative number, then more keys.
		assertEquals("NaN", press(R.id.buttonFour, R.id.buttonSign, R.id.buttonRoot));
		// NaN carries through: NaN + 1 stays NaN.
		assertEquals("NaN", press(R.id.buttonPlus, R.id.buttonOne, R.id.buttonEqual));
	}

	/** Presses the keys in turn; returns what the display then shows. */
	private String press(int... keys) {
		for (int key : keys) {
			calculator.getView().findViewById(key).performClick();
		}
		// Idles once after all the clicks, so the display reflects every key.
		TestSupport.idle();
		return calculator.mTextDisplay.getText().toString();
	}
}
