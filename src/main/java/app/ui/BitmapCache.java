/*
 * LruCache for decoded bitmaps that sizes each entry by its allocation byte count, so the capacity
 * passed in is a byte budget.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
	public BitmapCache(int i) {
		super(i);
	}

	@Override // android.util.LruCache
	public final int sizeOf(Object UrlName, Object bitmap) {
		String url = (String) UrlName;
		return ((Bitmap) bitmap).getAllocationByteCount();
	}
}
