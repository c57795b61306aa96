/*
 * One Predicate class with six tests, selected by an integer code, each comparing the argument
 * against a captured object of a type fixed by that code. Codes 0, 2 and 5 match SessionParams by
 * package name or category. Code 1 checks install state in a status snapshot. Codes 3 and 4 prune
 * weak view references for the icon cache.
 */
package app.ui;

import android.widget.ImageView;

import com.lanroren.android.InstalledPackage;
import com.lanroren.android.SessionParams;
import com.lanroren.android.StatusSnapshot;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate{
	public final int kindOfPredicate;
	public final Object captured;
	
	public FilterPredicate(Object captured, int kindOfPredicate) {
		this.kindOfPredicate = kindOfPredicate;
		this.captured = captured;
	}

	@Override
	public final boolean test(Object t) {
		switch (kindOfPredicate) {
			case 0:
				AppSelectCard card = (AppSelectCard) captured;
				SessionParams item = (SessionParams)t;
				return item.name.equals(card.packageKey);
			
			case 1:
				StatusSnapshot tunnel = (StatusSnapshot)captured;
				String name = (String)t;
				InstalledPackage config = HomeView.findItemByName(tunnel.entries, name);
				// Names missing from the snapshot return false; only a found entry that is not
				// installed returns true.
				return config != null && !config.installed;
			
			case 2:
				String currPackage = (String)captured;
				item = (SessionParams)t;
				return item.name.equals(currPackage);
			
			case 3:
				ImageView targetImageView = (ImageView)captured;
				WeakReference referenceImageView = (WeakReference)t;
				// Cleared references also match, so a removeIf with this test drops both dead
				// entries and the given view in one pass.
				return referenceImageView.get() == null || referenceImageView.get() == targetImageView;
			case 4:
				IconCache requestCache = (IconCache)captured;
				IconRequest targetIconRequest = (IconRequest)t;
				// Has a side effect: it first removes stale references from the request, then
				// reports true only when no views are left waiting for it.
				targetIconRequest.viewRefs.removeIf(new IconStaleFilter(requestCache, targetIconRequest));
				return targetIconRequest.viewRefs.isEmpty();
			default:
				AppListPanel panel = (AppListPanel)captured;
				item = (SessionParams)t;
				// appMode picks which locale value counts as a match; any other value, or null,
				// fails in both modes.
				return panel.appMode ? "application".equals(item.locale): "game".equals(item.locale);
			}
	}
}
