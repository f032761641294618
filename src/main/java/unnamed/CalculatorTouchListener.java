package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.miletix.satprep.CalculatorFragment;

/**
 * Any touch on the view closes the calculator and consumes the event.
 */
public class CalculatorTouchListener implements View.OnTouchListener {
	
	final CalculatorFragment fragment;
	
	public CalculatorTouchListener(CalculatorFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * This runs for every touch event, so a single gesture can call onCalculatorClose more than
	 * once.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Get the text shown in the calculator
		String text = this.fragment.mTextDisplay.getText().toString();
		
		// Tell the listener that the calculator closes, passing the text
		this.fragment.mCallback.onCalculatorClose(text);
		
		return true;
	}
}
