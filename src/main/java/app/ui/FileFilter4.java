package app.ui;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts visible directories, and visible files whose extension is one of the browser's
 * extension filter (every visible file when it has none).
 */
final class FileFilter4 implements FilenameFilter
{
	private FileBrowserActivity browser;
	private final String separator;

	FileFilter4(FileBrowserActivity browser, String separator)
	{
		this.browser = browser;
		this.separator = separator;
	}

	public final boolean accept(File directory, String fileName)
	{
		File file = new File(directory + separator + fileName);
		if (file.isHidden()) return false;
		if (file.isDirectory()) return true;
		if (!file.isFile()) return false;
		if (browser.extensionFilter == null) return true;

		int dot = fileName.lastIndexOf('.');
		String extension = dot < 0 ? "" : fileName.substring(dot + 1);
		for (String e : browser.extensionFilter)
			if (e.equalsIgnoreCase(extension)) return true;
		return false;
	}
}
