/*
 * Supplies the views that a ViewSwitcher swaps between for PathActivity. Each call returns a new
 * ImageView that fills its FrameLayout parent and center-crops its image, scaling it to cover the
 * whole area and trimming the overflow.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.miletix.satprep.PathActivity;

public class ImageSwitcherFactory implements ViewSwitcher.ViewFactory {
	
	final PathActivity activity;
	
	public ImageSwitcherFactory(PathActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public View makeView() {
		
		ImageView view = new ImageView(this.activity.getApplicationContext());
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));
		
		return view;
	}
	
}
