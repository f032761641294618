package unnamed;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.miletix.satprep.App;
import com.miletix.satprep.AvatarWorkerFragment;
import com.miletix.satprep.Log;

import java.lang.ref.WeakReference;

/**
 * Decodes and stores the avatar off the UI thread. The saved path is delivered to the fragment's
 * listener on the UI thread.
 */
public class AvatarThumbnailTask extends AsyncTask {
	
	// Weak reference so the task does not keep the fragment alive
	private final WeakReference<AvatarWorkerFragment> fragmentRef;
	
	/** AsyncTask methods *********************************************************************/
	public AvatarThumbnailTask(AvatarWorkerFragment fragment) {
		this.fragmentRef = new WeakReference<AvatarWorkerFragment>(fragment);
	}
	@Override protected Object doInBackground(Object... params) {
		// Only the first request is used. Any others are ignored.
		return saveThumbnail((ThumbnailRequest[]) params);
	}
	@Override protected void onPostExecute(Object param) {
		// A null path means there was no request, or decoding failed.
		notifyFragment((String) param);
	}
	
	/** Helper methods ************************************************************************/
	protected String saveThumbnail(ThumbnailRequest... params) {
		
		// Default values in case the argument is empty
		ThumbnailRequest request = null;
		String thumbnailPath = null;
		
		// Create a new thumbnail from the argument
		if (params.length > 0) {
			request = params[0];
		}
		if (request != null) {
			
			// Create a new bitmap from the supplied file
			Bitmap source = App.decodeSampledBitmap(request.uri, request.width, request.height);
			
			// Create a thumbnail from the bitmap and store it
			if (source != null) {
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source,
					request.width, request.height);
				thumbnailPath = App.storeImage(thumbnail);
				Log.d("AvatarThumbnailTask", "Avatar saved to: " + thumbnailPath);
				
			// Something went wrong decoding the image
			} else {
				Log.e("AvatarThumbnailTask", "Error decoding bitmap");
			}
		}
		
		// Stays null unless a bitmap was decoded and stored.
		return thumbnailPath;
	}
	
	protected void notifyFragment(String thumbnailPath) {
		
		// Notify the fragment that was passed to this task when it was created
		if (this.fragmentRef != null) {
			AvatarWorkerFragment fragment = this.fragmentRef.get();
			// The fragment may already have been collected, or it may have no listener. In that
			// case the result is dropped.
			if (fragment != null && AvatarWorkerFragment.getListener(fragment) != null) {
				AvatarWorkerFragment.getListener(fragment).onAvatarThumbnailFinished(thumbnailPath);
			}
		}
	}
	
}
