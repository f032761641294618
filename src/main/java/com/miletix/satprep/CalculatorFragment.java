/*
 * A chained four-function calculator panel: onClick reads the displayed text, then changes either
 * the display or the two stacks, depending on the button pressed. An operator press pushes the
 * shown number and the operator onto both stacks. Once mOperationStack holds number, operator,
 * number, operator, evaluate reduces the first three to one result, so sums run strictly left to
 * right with no precedence. Equal appends the shown number and reduces the last three entries, and
 * the two flags decide whether the next digit replaces or extends the display. Stacks, flags and
 * display survive recreation through the saved-instance bundle, and Close hands the displayed text
 * to the host activity.
 */
package com.miletix.satprep;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Stack;

import unnamed.CalculatorTouchListener;

public class CalculatorFragment extends Fragment implements View.OnClickListener {
	public TextView mTextDisplay;
	public CalculatorEventListener mCallback;
	/**
	 * Set after an operator press. The next digit or decimal then starts a new number, and a
	 * second operator in a row replaces the previous one. Sign, square, root and pi show a new
	 * operand, so they hand it on to mHasFinalResult: a digit still starts a new number.
	 */
	boolean mResetInput = false;
	/**
	 * Set when equal produces a result; the next digit or decimal then replaces the display
	 * instead of appending to it.
	 */
	boolean mHasFinalResult = false;
	/**
	 * Pushed in step with mOperationStack, but negative numbers are stored here wrapped in
	 * parentheses.
	 */
	Stack<String> mInputStack = new Stack<String>();
	/**
	 * Holds the pending calculation as text: number and operator after one operator press, or four
	 * entries just before evaluate reduces them to a result and the next operator.
	 */
	Stack<String> mOperationStack = new Stack<String>();
	
	public interface CalculatorEventListener {
		public void onCalculatorClose(String value);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// watch for parent to implement listeners
		mCallback = (CalculatorEventListener)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		mCallback = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {			
		View calculatorView = inflater.inflate(R.layout.fragment_calculator, container, false);
		
		mTextDisplay = (TextView) calculatorView.findViewById(R.id.textDisplay);	
		
		View tableLayoutCalc = calculatorView.findViewById(R.id.tableLayoutCalculator);
		addClickListeners(tableLayoutCalc);
		
		calculatorView.setOnTouchListener(new CalculatorTouchListener(this));
		
		// Restore reads the same keys that onSaveInstanceState writes; a fresh start keeps the
		// empty stacks and the display text from the layout.
		if (savedInstanceState != null) {
			mInputStack = (Stack<String>) savedInstanceState.getSerializable("STATE_INPUT_STACK");
			mOperationStack = (Stack<String>) savedInstanceState.getSerializable("STATE_OPERATION_STACK");
			mResetInput = savedInstanceState.getBoolean("STATE_RESET_INPUT");
			mHasFinalResult = savedInstanceState.getBoolean("STATE_HAS_FINAL_RESULT");
			String savedResult = savedInstanceState.getString("STATE_RESULT");
			mTextDisplay.setText(savedResult);
		}
		
		return calculatorView;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {		
        super.onSaveInstanceState(outState);
        
        // Stack is Serializable, so each stack goes into the bundle whole.
        outState.putSerializable("STATE_INPUT_STACK", mInputStack);
        outState.putSerializable("STATE_OPERATION_STACK", mOperationStack);
        outState.putBoolean("STATE_RESET_INPUT", mResetInput);
        outState.putBoolean("STATE_HAS_FINAL_RESULT", mHasFinalResult);
        outState.putString("STATE_RESULT", mTextDisplay.getText().toString());
    }
	
	/**
	 * Walks the view tree, descending only into TableLayout and TableRow children, and makes this
	 * fragment the click listener of every clickable TextView, buttons included. A null root is
	 * ignored, and any other root must be a ViewGroup or the cast fails.
	 */
	public void addClickListeners(View rootView) {		
		if (rootView == null) {
			return;
		}
		
		ViewGroup viewGroup = (ViewGroup)rootView;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
		    View child = viewGroup.getChildAt(i);

		    if (child instanceof TableLayout || child instanceof TableRow) {
		    	addClickListeners(child);
		    } else {
		    	if ((child instanceof TextView) && child.isClickable()) {
		    		child.setOnClickListener(this);
		    	}
		    }
		}
	}

	@Override
	public void onClick(View view) {		
		String currentText = mTextDisplay.getText().toString();
		// Unparsable text becomes NaN here, which the square and root buttons then show as "NaN".
		double currentNumber = parseNumber(currentText);	
		int currentTextLength = currentText.length();
		
		switch(view.getId()) {
			case R.id.buttonClose:
				mCallback.onCalculatorClose(currentText);
				break;
			case R.id.buttonAllClear:
				mTextDisplay.setText("0");
				clearStacks();
				break;
			case R.id.buttonDecimal:
				// After a result or an operator, the decimal starts a fresh number "0."; otherwise
				// a second point is refused, so "12." stays "12.".
				if (mHasFinalResult || mResetInput) {
					mTextDisplay.setText("0.");
					mHasFinalResult = false;
					mResetInput = false;
				} else if (!currentText.contains(".")) {
					mTextDisplay.append(".");
				}
				break;
			case R.id.buttonSign:
				// Zero and empty text are left as they are; otherwise the sign toggles, e.g. "5"
				// to "-5" and back.
				if (currentTextLength > 0 && !currentText.equals("0")) {
					if (currentText.charAt(0) == '-') {
						mTextDisplay.setText(currentText.subSequence(1, currentTextLength));
					} else {
						mTextDisplay.setText("-" + currentText);
					}
					mHasFinalResult |= mResetInput;
					mResetInput = false;
				}
				break;
			case R.id.buttonExponent:
				// Squares the shown number, e.g. "3" gives "9"; the root of "-4" gives "NaN".
				double result = Math.pow(currentNumber, 2);
				mTextDisplay.setText(formatNumber(result));
				mHasFinalResult |= mResetInput;
				mResetInput = false;
				break;
			case R.id.buttonRoot:
				double rootResult = Math.sqrt(currentNumber);
				mTextDisplay.setText(formatNumber(rootResult));
				mHasFinalResult |= mResetInput;
				mResetInput = false;
				break;
			case R.id.buttonPI:
				mTextDisplay.setText("3.14159");
				mHasFinalResult |= mResetInput;
				mResetInput = false;
				break;
			case R.id.buttonDividedBy:
			case R.id.buttonTimes:
			case R.id.buttonMinus:
			case R.id.buttonPlus:
				// A second operator in a row replaces the first: with both stacks ending in "+"
				// and x pressed, "+" is popped from each and "x" is pushed.
				if (mResetInput) {
					mInputStack.pop();
					mOperationStack.pop();
				} else {
					// wrap negative numbers in parentheses
					if (currentText.charAt(0) == '-') {
						mInputStack.add("(" + currentText + ")");
					} else {
						mInputStack.add(currentText);
					}
					// The operation stack gets the raw text, so parseNumber later sees "-5" rather
					// than "(-5)".
					mOperationStack.add(currentText);
				}
				
				String operation;
				if (view.getId() == R.id.buttonDividedBy) {
					operation = "/";
				} else if (view.getId() == R.id.buttonPlus) {
					operation = "+";
				} else if (view.getId() == R.id.buttonMinus) {
					operation = "-";
				} else {
					operation = "x";
				}
				mInputStack.add(operation);
				mOperationStack.add(operation);
				
				buildInputString();
				
				// Trace: 2 + 3 x gives the operation stack "2","+","3","x"; evaluate returns "5"
				// and leaves "5","x", and 5 is shown. With only two entries it returns null and
				// the display keeps the typed number.
				String evalResult = evaluate(false);
				if (evalResult != null) {
					mTextDisplay.setText(evalResult);
				}
				mResetInput = true;
				break;
			case R.id.buttonEqual:
				// Equal with nothing pending does nothing. Right after an operator the shown
				// number is reused as the second operand: 2 + = gives 2 + 2 = 4.
				if (mOperationStack.size() == 0) {
					break;
				}
				
				mOperationStack.add(currentText);
				evalResult = evaluate(true);
				
				if (evalResult != null) {
					clearStacks();
					mTextDisplay.setText(evalResult);
					mResetInput = false;
					mHasFinalResult = true;
				}
				break;
			default:
				// Ids not matched below, including the zero button, enter "0".
				String buttonValue = "0";
				if (view.getId() == R.id.buttonOne){
					buttonValue = "1";
				} else if (view.getId() == R.id.buttonTwo) {
					buttonValue = "2";
				} else if (view.getId() == R.id.buttonThree) {
					buttonValue = "3";
				} else if (view.getId() == R.id.buttonFour) {
					buttonValue = "4";
				} else if (view.getId() == R.id.buttonFive) {
					buttonValue = "5";
				} else if (view.getId() == R.id.buttonSix) {
					buttonValue = "6";
				} else if (view.getId() == R.id.buttonSeven) {
					buttonValue = "7";
				} else if (view.getId() == R.id.buttonEight) {
					buttonValue = "8";
				} else if (view.getId() == R.id.buttonNine) {
					buttonValue = "9";
				}
				
				// A lone "0" is replaced rather than extended, so 0 then 5 shows "5", not "05";
				// after an operator or a final result the digit starts a new number.
				if (currentText.equals("0") || mResetInput || mHasFinalResult) {
					mTextDisplay.setText(buttonValue);
					mResetInput = false;
					mHasFinalResult = false;
				} else {
					mTextDisplay.append(buttonValue);
					mResetInput = false;
				}
				break;
		}
	}
	
	private void clearStacks() {
		mInputStack.clear();
		mOperationStack.clear();
	}
	
	private void buildInputString() {
		Iterator<String> inputIterator = mInputStack.iterator();
        StringBuilder sb = new StringBuilder();
        while(inputIterator.hasNext()){
            sb.append(inputIterator.next());
        }
	}
	
	/**
	 * Accepts exactly four entries mid-chain or three on equal; otherwise it returns null and
	 * leaves the stack alone. The result replaces the first three entries. Mid-chain the next
	 * operator is kept after the result so the chain continues, while on equal the stack is
	 * emptied.
	 */
	private String evaluate(boolean isFinal) {		
		if ((!isFinal && mOperationStack.size() != 4) || (isFinal && mOperationStack.size() != 3)) {		
			return null;
		}
		
		String number1 = mOperationStack.get(0);
		String operation = mOperationStack.get(1);
		String number2 = mOperationStack.get(2);
		String nextOperation = null;
		if (!isFinal) {
			nextOperation = mOperationStack.get(3);
		}
		
		double value1 = parseNumber(number1);
		double value2 = parseNumber(number2);
		
		// An unrecognised operator leaves NaN.
		double result = Double.NaN;
		if (operation.equals("/")) {
			result = value1 / value2;
		} else if (operation.equals("x")) {
			result = value1 * value2;
		} else if (operation.equals("+")) {
			result = value1 + value2;
		} else if (operation.equals("-")) {
			result = value1 - value2;
		} else if (operation.equals("^")) {
			result = Math.pow(value1, value2);
		}
		
		// NaN (0/0, or an unparsable operand) gives "NaN" and x/0 gives "Infinity"; either ends
		// the pending operation like any other result, so later keys start afresh.
		String formattedResult = formatNumber(result);
		if (formattedResult != null) {
			// build operation stack for supporting continuation of operation
			mOperationStack.clear();
			
			if (!isFinal) {
				mOperationStack.add(formattedResult);
				mOperationStack.add(nextOperation);
			}
			
			return formattedResult;
		} else {
			return null;
		}
	}
	
	/**
	 * Whole values print without a fraction: 20.0 gives "20", 2.5 gives "2.5". NaN casts to 0 and
	 * Infinity to Long.MAX_VALUE, neither of which compares equal, so they print "NaN" and
	 * "Infinity"; 1e20 also fails the check and prints "1.0E20".
	 */
	private String formatNumber(double number) {
		long longValue = (long) number;
		return longValue == number ? Long.toString(longValue) : Double.toString(number);
	}
	
	/**
	 * Returns NaN when Double.parseDouble rejects the text, e.g. an empty display; the "NaN" and
	 * "Infinity" left by an earlier result do parse.
	 */
	private double parseNumber(String inputString) { 
		double parsed = Double.NaN;
		
		try {
			parsed = Double.parseDouble(inputString);
		} catch (NumberFormatException e) { }
		
		return parsed;
	}
}
