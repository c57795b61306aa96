/*
 * Predicate over WeakReferences to ImageViews. It returns true when the view no longer needs this
 * request's bitmap: the view was collected, has no request, has a loaded request or one with
 * another key, or is off screen.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class IconStaleFilter implements Predicate {
	public final IconCache cache;
	public final IconRequest request;

	public IconStaleFilter(IconCache cache, IconRequest request) {
		this.cache = cache;
		this.request = request;
	}

	@Override // java.util.function.Predicate
	public final boolean test(Object iconImageView) {
		IconRequest iconRequestOuterRequest;
		View imageView = (ImageView) ((WeakReference) iconImageView).get();
		if (imageView == null) {
			iconRequestOuterRequest = null;
		} else {
			iconRequestOuterRequest = (IconRequest) this.cache.viewRequests.get(imageView);
		}
		// A collected view leaves the request null, so the first test short-circuits before
		// imageView is dereferenced.
		return iconRequestOuterRequest == null || iconRequestOuterRequest.loaded || !this.request.key.equals(iconRequestOuterRequest.key) || !imageView.isShown() || !imageView.getGlobalVisibleRect(new Rect());
	}
}
