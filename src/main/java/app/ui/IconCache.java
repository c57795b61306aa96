/*
 * Loads app icons into ImageViews from three places: an in-memory LRU of bitmaps, PNG thumbnails
 * on disk, and a network download decoded at thumbnail size. loadIcon tags a view and records its
 * request in viewRequests. processQueue moves requests for on-screen views that miss memory into
 * pending, keyed by request key, and submits one job to the single-thread executor, guarded by the
 * fetching flag. IconDelivery, when run, caches the result, fills the matching views, clears
 * fetching and calls processQueue again. The pending map's monitor guards closed, fetching,
 * pending and viewRequests.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lanroren.android.MainActivity;
import com.lanroren.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class IconCache {
	/**
	 * Disk thumbnails younger than this are used without a network request; older ones serve only
	 * as a fallback.
	 */
	public static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7);
	public volatile HttpURLConnection activeConnection;
	public final File cacheDir;
	/**
	 * Checked under pending's monitor; when true, fetchBitmap throws and loadIcon, processQueue
	 * and IconDelivery return early.
	 */
	public boolean closed;
	public final float density;
	/**
	 * True while a background job is outstanding, so processQueue submits no second job until
	 * IconDelivery clears it.
	 */
	public boolean fetching;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final LinkedHashMap pending = new LinkedHashMap();
	public final PackageManager packageManager;
	public final File thumbnailDir;
	/**
	 * 8388608 bytes is an 8 MiB budget, because BitmapCache sizes entries in bytes.
	 */
	public final BitmapCache memoryCache = new BitmapCache(8388608);
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final int thumbSize;
	/**
	 * Weak keys let views that are no longer referenced drop out without explicit removal.
	 */
	public final WeakHashMap viewRequests = new WeakHashMap();
	public final View decorView;
	public final ScrollCallback scrollListener = new ScrollCallback(this, 0);
	public final LayoutCallback layoutListener = new LayoutCallback(this, 0);

	public IconCache(MainActivity mainActivity) {
		this.packageManager = mainActivity.getPackageManager();
		this.density = mainActivity.getResources().getDisplayMetrics().density;
		this.cacheDir = mainActivity.getCacheDir();
		this.thumbnailDir = new File(mainActivity.getNoBackupFilesDir(), "mobile-thumbnails");
		// 64 dp in pixels, at least 1; for example, density 2.75 gives round(176.0) = 176.
		this.thumbSize = Math.max(1, Math.round(64.0f * this.density));
		this.decorView = mainActivity.getWindow().getDecorView();
		this.decorView.getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);
		this.decorView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
	}

	/**
	 * Downloads into a temp file in cacheDir, then decodes that file scaled by ThumbnailSizer. The
	 * finally block clears activeConnection, disconnects and deletes the temp file on every path,
	 * including the closed case.
	 */
	public final Bitmap fetchBitmap(String url) throws IOException {
		HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
		File tempFile = File.createTempFile("mobile-logo-", ".image", this.cacheDir);
		try {
			synchronized (this.pending) {
				// Testing closed and publishing the connection in one locked step means no
				// download starts once closed is true.
				if (this.closed) {
					throw new IOException("Icon cache closed");
				}
				this.activeConnection = httpURLConnection;
			}
			httpURLConnection.setConnectTimeout(10000);
			httpURLConnection.setReadTimeout(10000);
			httpURLConnection.setInstanceFollowRedirects(false);
			InputStream inputStream = httpURLConnection.getInputStream();
			try {
				FileOutputStream stream = new FileOutputStream(tempFile);
				try {
					byte[] buffer = new byte[16384];
					while (true) {
						int read = inputStream.read(buffer);
						if (read == -1) {
							break;
						}
						stream.write(buffer, 0, read);
					}
				} catch (Throwable writeError) {
					try {
						stream.close();
					} catch (Throwable closeError) {
						writeError.addSuppressed(closeError);
					}
					throw writeError;
				}
				stream.close();
			} catch (Throwable copyError) {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Throwable closeError) {
						copyError.addSuppressed(closeError);
					}
				}
				throw copyError;
			}
			inputStream.close();
			Bitmap decodedBitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(tempFile), new ThumbnailSizer(this));
			return decodedBitmap;
		} finally {
			this.activeConnection = null;
			httpURLConnection.disconnect();
			if (!tempFile.delete()) {
				Log.w("IconCache", "Could not remove temporary logo file");
			}
		}
	}

	/**
	 * For unloaded requests whose views are on screen, serves memory hits at once and queues the
	 * misses into pending. Then it starts a background job, unless one is already running or
	 * nothing is pending.
	 */
	public final void processQueue() {
		synchronized (this.pending) {
			if (this.closed) {
				return;
			}
			for (Map.Entry entry : (Set<Map.Entry>) this.viewRequests.entrySet()) {
				ImageView imageView = (ImageView) entry.getKey();
				IconRequest iconRequest = (IconRequest) entry.getValue();
				if (!iconRequest.loaded) {
					boolean shown = imageView.isShown() && imageView.getGlobalVisibleRect(new Rect());
					if (shown) {
						Bitmap bitmap = (Bitmap) this.memoryCache.get(iconRequest.key);
						if (bitmap != null) {
							iconRequest.loaded = true;
							imageView.setImageBitmap(bitmap);
						} else {
							// computeIfAbsent keeps an existing entry, so the first request stored
							// for a key stays in pending and later views join its viewRefs.
							IconRequest pendingIconRequest = (IconRequest) this.pending.computeIfAbsent(iconRequest.key, new ConstantFunction(iconRequest));
							pendingIconRequest.viewRefs.removeIf(new FilterPredicate(imageView, 3));
							pendingIconRequest.viewRefs.add(new WeakReference(imageView));
						}
					}
				}
			}
			this.pending.values().removeIf(new FilterPredicate(this, 4));
			if (this.fetching || this.pending.isEmpty()) {
				return;
			}
			// Set inside the lock before submitting, so concurrent calls cannot both submit.
			this.fetching = true;
			this.executor.execute(new ActionRunnable(this, 3));
		}
	}

	/**
	 * A new key for the view replaces its request and shows either the cached bitmap or an
	 * initials placeholder. The same key keeps the request, and the placeholder is rebuilt only if
	 * it came from another packageName.
	 */
	public final void loadIcon(ImageView imageView, String appDisplayName, String packageName, String logoUrl) {
		IconRequest iconRequest = new IconRequest(appDisplayName, logoUrl);
		// Set before the lock is taken. IconDelivery compares this tag, so it skips a bitmap for a
		// key the view no longer shows.
		imageView.setTag(R.id.icon_request, iconRequest.key);
		synchronized (this.pending) {
			if (this.closed) {
				return;
			}
			IconRequest iconRequestOuterRequest = (IconRequest) this.viewRequests.get(imageView);
			// A recycled row bound again to the same app keeps its request, so nothing is queued
			// again.
			if (iconRequestOuterRequest == null || !iconRequestOuterRequest.key.equals(iconRequest.key)) {
				this.viewRequests.put(imageView, iconRequest);
				Bitmap bitmap = (Bitmap) this.memoryCache.get(iconRequest.key);
				if (bitmap != null) {
					iconRequest.loaded = true;
					imageView.setImageBitmap(bitmap);
					return;
				} else {
					imageView.setImageDrawable(new InitialsDrawable(packageName, this.density));
				}
			} else {
				Drawable currentDrawable = imageView.getDrawable();
				if (currentDrawable instanceof InitialsDrawable) {
					InitialsDrawable drawable = (InitialsDrawable) currentDrawable;
					if (!Objects.equals(drawable.name, packageName)) {
						imageView.setImageDrawable(new InitialsDrawable(packageName, this.density));
						return;
					}
				}
				return;
			}
		}
		// Reached only when the key changed and memory missed.
		processQueue();
	}

	/**
	 * Returns a disk thumbnail under seven days old if it decodes. Otherwise it downloads a fresh
	 * one and saves it to disk, and if that fails it uses the disk copy at any age; it throws only
	 * when all of these fail.
	 */
	public final Bitmap loadThumbnail(String url) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			// The file name is the URL's SHA-256 as 64 lowercase hex characters plus .png, giving
			// one fixed-length name per URL.
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
			int length = bytes.length;
			for (int i = 0; i < length; i++) {
				sb.append(String.format(Locale.ROOT, "%02x", new Object[]{Integer.valueOf(bytes[i] & 255)}));
			}
			String fileName = sb.toString() + ".png";
			File diskCacheFile = new File(this.thumbnailDir, fileName);
			// A timestamp in the future gives a negative age and counts as stale.
			long age = System.currentTimeMillis() - diskCacheFile.lastModified();
			if (diskCacheFile.isFile() && age >= 0 && age < MAX_AGE_MILLIS) {
				try {
					return ImageDecoder.decodeBitmap(ImageDecoder.createSource(diskCacheFile), new ThumbnailSizer(this));
				} catch (IOException | RuntimeException e) {
					Log.w("IconCache", "Cached thumbnail read failed; fetching artwork", e);
				}
			}
			try {
				Bitmap fetchedBitmap = fetchBitmap(url);
				try {
					if (!this.thumbnailDir.isDirectory() && !this.thumbnailDir.mkdirs()) {
						throw new IOException("Cannot create thumbnail cache");
					}
					// AtomicFile replaces diskCacheFile only in finishWrite, so a failed encode
					// leaves any earlier thumbnail intact.
					AtomicFile atomicFile = new AtomicFile(diskCacheFile);
					FileOutputStream outputStream = atomicFile.startWrite();
					try {
						if (!fetchedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
							throw new IOException("Cannot encode thumbnail");
						}
						atomicFile.finishWrite(outputStream);
					} catch (IOException | RuntimeException e2) {
						atomicFile.failWrite(outputStream);
						throw e2;
					}
					trimDiskCache();
				} catch (IOException | RuntimeException e3) {
					// Disk errors are only logged; the fetched bitmap is still returned.
					Log.w("IconCache", "Thumbnail cache write failed", e3);
				}
				return fetchedBitmap;
			} catch (IOException | RuntimeException e4) {
				// If this decode also throws, its exception propagates instead of e4.
				if (diskCacheFile.isFile()) {
					Log.w("IconCache", "Artwork refresh failed; using saved thumbnail", e4);
					return ImageDecoder.decodeBitmap(ImageDecoder.createSource(diskCacheFile), new ThumbnailSizer(this));
				}
				throw e4;
			}
		} catch (NoSuchAlgorithmException e5) {
			throw new IOException(e5);
		}
	}

	/**
	 * Deletes .png files in the comparator's order until at most 32 MiB (33554432 bytes) remain.
	 * For example, files of 10, 10 and 15 MiB total 35 MiB; removing the first leaves 25 MiB and
	 * ends the loop. A failed delete is not subtracted from the total.
	 */
	public final void trimDiskCache() {
		File[] files = this.thumbnailDir.listFiles(new PngFilter());
		if (files == null) {
			return;
		}
		long totalSize = 0;
		for (File file : files) {
			totalSize += file.length();
		}
		Arrays.sort(files, Comparator.comparingLong(new LongExtractor(0)));
		for (File file : files) {
			if (totalSize <= 33554432) {
				return;
			}
			long length = file.length();
			if (file.delete()) {
				totalSize -= length;
			}
		}
	}
}
