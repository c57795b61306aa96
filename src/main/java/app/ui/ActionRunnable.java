/*
 * Runs one of seven small actions on a target object, with the action chosen by an integer code
 * fixed at construction and the target cast to the type that code expects. Most branches are
 * single calls that dismiss, re-render, open a panel, notify or invalidate. Code 3 is an icon
 * worker step. It reads one queued request from an IconCache under the pending map's lock and
 * draws the installed app's icon into a square bitmap. If that fails it loads a thumbnail from the
 * request's URL, then posts the result through the cache's handler.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanroren.android.MainActivity;

import java.io.IOException;

public final class ActionRunnable implements Runnable {
	/**
	 * Picks the branch in run(); codes 0 to 5 have their own cases and any other value falls to
	 * the default, which casts the target to RoutePage, so a mismatched pair throws
	 * ClassCastException.
	 */
	public final int kindOfRunnable;
	public final Object target;
	
	public ActionRunnable(Object target,int kindOfRunnable) {
		this.kindOfRunnable = kindOfRunnable;
		this.target = target;
	}
	
	@Override 
	public final void run() {
		switch (kindOfRunnable) {
			case 0:
				((MainActivity) target).dismissOverlay();return;	
			case 1:
				AppSelectCard appSelectCard = (AppSelectCard) this.target;
				// The error is blanked before onAttach so the card is rebuilt from the service's
				// current state without the earlier message.
				appSelectCard.detailError = "";
				appSelectCard.onAttach(appSelectCard.service.currentState);
				return;
			case 2:
				HomeView hostView = (HomeView) this.target;
				MainActivity hostWindowContext = hostView.activity;
				hostWindowContext.showPanel(new RoutePage(hostWindowContext));
				return;
            case 3:
				IconCache requestCache = (IconCache) this.target;
				Object requestLock = requestCache.pending;
				IconRequest targetIconRequest;
				synchronized (requestLock) {
					// Resetting fetching inside the same lock as the closed and empty checks keeps
					// the flag consistent with the queue for any other code synchronizing on
					// pending.
					if (requestCache.closed || requestCache.pending.isEmpty()) {
						requestCache.fetching = false;
						return;
					}
					// Reads the first value in the map's iteration order without removing it, so
					// the request is still in pending when the lock is released.
					targetIconRequest = (IconRequest) requestCache.pending.values().iterator().next();
				}
				String packageName = targetIconRequest.name;
				int targetIconSize = requestCache.thumbSize;
				Bitmap appIconBitmap = null;
				try {
					Drawable appIconDrawable = requestCache.packageManager.getApplicationIcon(packageName);
					Bitmap scaledIconBitmap = Bitmap.createBitmap(
							targetIconSize, targetIconSize, Bitmap.Config.ARGB_8888);
					Canvas iconCanvas = new Canvas(scaledIconBitmap);

					// getIntrinsicWidth/Height return -1 for drawables with no fixed size;
					// clamping to 1 avoids dividing by zero or a negative below.
					int rawAppIconWidth = Math.max(1, appIconDrawable.getIntrinsicWidth());
					int rawAppIconHeight = Math.max(1, appIconDrawable.getIntrinsicHeight());
					// The smaller ratio keeps the aspect ratio: a 192x96 icon at thumbSize 96
					// gives min(0.5, 1.0) = 0.5, so 96x48, left 0, top 24.
					float scaleToFit = Math.min(
							(float) targetIconSize / rawAppIconWidth,
							(float) targetIconSize / rawAppIconHeight
					);
					int scaledWidth = Math.max(1, Math.round(rawAppIconWidth * scaleToFit));
					int scaledHeight = Math.max(1, Math.round(rawAppIconHeight * scaleToFit));
					int left = (targetIconSize - scaledWidth) / 2;
					int top = (targetIconSize - scaledHeight) / 2;
					// Right and bottom work out to left + scaledWidth and top + scaledHeight (e.g.
					// size 96, width 47: left 24, right 143/2 = 71), so the icon sits centered in
					// the square.
					appIconDrawable.setBounds(
							left,
							top,
							(scaledWidth + targetIconSize) / 2,
							(targetIconSize + scaledHeight) / 2
					);
					appIconDrawable.draw(iconCanvas);
					appIconBitmap = scaledIconBitmap;
				} catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
				}
				// The thumbnail is tried only for a non-empty URL; if both sources fail, null is
				// still delivered.
				if (appIconBitmap == null && !targetIconRequest.url.isEmpty()) {
					try {
						appIconBitmap = requestCache.loadThumbnail(targetIconRequest.url);
					} catch (IOException | RuntimeException ex) {
						Log.w("IconCache", "Logo read failed; using local placeholder", ex);
					}
				}
				// The result, possibly null, is handed to the handler's thread inside an
				// IconDelivery rather than applied on this worker thread.
				requestCache.handler.post(new IconDelivery(requestCache, targetIconRequest, appIconBitmap));
				return;
			case 4:
				AppListAdapter applicationListAdapter = (AppListAdapter) this.target;
				applicationListAdapter.notifyDataSetChanged();
				return;
			case 5:
				StarLoaderView loaderView = (StarLoaderView) this.target;
				loaderView.invalidate();
				return;
			default:
				RoutePage exePanel = (RoutePage) this.target;
				exePanel.reportVisibleRoutes();
				break;
		}
	}
}
