/*
 * Applies a finished fetch: removes the request from pending, caches a non-null bitmap, and sets
 * it on every live view whose tag still holds the request's key, marking those views' requests
 * loaded. It then clears fetching and calls processQueue after leaving the lock, so the next
 * pending key can start.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanroren.android.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class IconDelivery implements Runnable {
	public final IconCache cache;
	public final IconRequest request;
	public final Bitmap bitmap;

	public IconDelivery(IconCache cache, IconRequest request, Bitmap bitmap) {
		this.cache = cache;
		this.request = request;
		this.bitmap = bitmap;
	}

	@Override // java.lang.Runnable
	public final void run() {
		IconCache iconCache = this.cache;
		IconRequest iconRequest = this.request;
		Bitmap bitmap = this.bitmap;
		synchronized (iconCache.pending) {
			if (iconCache.closed) {
				return;
			}
			// Removes the entry only if it is still this same object, so a newer request stored
			// under the key is kept.
			if (iconCache.pending.get(iconRequest.key) == iconRequest) {
				iconCache.pending.remove(iconRequest.key);
			}
			if (bitmap != null) {
				iconCache.memoryCache.put(iconRequest.key, bitmap);
			}
			Iterator it = iconRequest.viewRefs.iterator();
			while (it.hasNext()) {
				ImageView imageView = (ImageView) ((WeakReference) it.next()).get();
				if (imageView != null && iconRequest.key.equals(imageView.getTag(R.id.icon_request))) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					IconRequest iconRequestOuterRequest = (IconRequest) iconCache.viewRequests.get(imageView);
					if (iconRequestOuterRequest != null) {
						// Set even when bitmap is null, so a failed load is not queued again for
						// this view.
						iconRequestOuterRequest.loaded = true;
					}
				}
			}
			iconCache.fetching = false;
		}
		iconCache.processQueue();
	}
}
