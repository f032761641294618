/*
 * An image Uri plus the target thumbnail width and height, read by AvatarThumbnailTask.
 */
package unnamed;

import android.net.Uri;

public class ThumbnailRequest {
	public Uri uri;
	public int width;
	public int height;
	public ThumbnailRequest(Uri uri, int width, int height) {
		this.uri = uri;
		this.width = width;
		this.height = height;
	}
}
