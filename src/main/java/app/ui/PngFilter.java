/*
 * Accepts names ending in .png, case-sensitively, matching the thumbnail file names IconCache
 * writes.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class PngFilter implements FilenameFilter {
	public PngFilter() {
	}

	@Override // java.io.FilenameFilter
	public final boolean accept(File file, String fileName) {
		return fileName.endsWith(".png");
	}
}
