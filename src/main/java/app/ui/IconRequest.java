/*
 * Identifies one icon load. url is logoUrl encoded onto a fixed base, or empty without a logo, and
 * key combines url and display name.
 */
package app.ui;

import android.net.Uri;

import java.util.ArrayList;

public final class IconRequest {
	public final String name;
	public final String key;
	public final String url;
	public final ArrayList viewRefs;
	public boolean loaded;

	public IconRequest(String appDisplayName, String logoUrl) {
		String string;
		this.viewRefs = new ArrayList();
		this.name = appDisplayName;
		if (logoUrl == null || logoUrl.isEmpty()) {
			string = "";
		} else {
			string = "https://api.images.example/rules/v3/mobile-images/" + Uri.encode(logoUrl);
		}
		this.url = string;
		// Examples: name Maps with no logo gives package:Maps; with a logo the key is url|Maps.
		this.key = this.url.isEmpty() ? "package:" + appDisplayName : this.url + '|' + appDisplayName;
	}
}
