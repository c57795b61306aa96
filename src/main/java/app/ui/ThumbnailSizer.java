/*
 * Header callback that makes ImageDecoder scale the image down to fit within thumbSize on both
 * sides, keeping the aspect ratio and never enlarging it.
 */
package app.ui;

import android.graphics.ImageDecoder;

public final class ThumbnailSizer implements ImageDecoder.OnHeaderDecodedListener {
	public final IconCache cache;

	public ThumbnailSizer(IconCache cache) {
		this.cache = cache;
	}

	@Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
	public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
		IconCache iconCache = this.cache;
		int width = imageInfo.getSize().getWidth();
		int height = imageInfo.getSize().getHeight();
		// Example: thumbSize 64 and a 256x128 image give min(0.25, 0.5), so the image decodes to
		// 64x32; a 32x32 image gives 2.0, which is capped to 1.
		float scale = Math.min((float) iconCache.thumbSize / width, (float) iconCache.thumbSize / height);
		if (scale > 1.0f) {
			scale = 1.0f;
		}
		imageDecoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
		// Allocator 1 is ALLOCATOR_SOFTWARE, giving a software bitmap rather than a hardware one.
		imageDecoder.setAllocator(1);
	}
}
