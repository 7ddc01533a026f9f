/*
 * Orders File objects with directories before other entries and, within each group, by
 * File.compareTo; FileBrowserActivity sorts its listing with it.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator {
	private FileBrowserActivity browser;
	
	FileComparator(FileBrowserActivity browserActivity) {
		browser = browserActivity;
	}
	
	@Override
	public final int compare(Object file1, Object file2) {
		File file1object = (File)file1;
		File file2object = (File)file2;
		
		if (file1object.isDirectory() && !file2object.isDirectory()) return -1;
		if (!file1object.isDirectory() && file2object.isDirectory()) return 1;
		
		// Ties fall back to abstract path order.
		return file1object.compareTo(file2object);
	}	
}
