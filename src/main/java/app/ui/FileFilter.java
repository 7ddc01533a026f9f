/*
 * Parses newline-separated pairs of a description and a list of wildcard patterns separated by ';'
 * into filters, turning each pattern into a regular expression.
 */
package app.ui;

public final class FileFilter {

	final String description;
	final String[] patterns;
	
	public final static FileFilter[] parseFilters(String filters) {
		String[] split;
		if(filters == null)
			filters = "All Files (*.*)\n*.*";
		split = filters.split("\n");
		if(split == null || split.length < 2)
			return null;
		// Lines are taken two at a time, so an odd trailing line is dropped; for example, three
		// lines give one filter.
		FileFilter[] ret = new FileFilter[split.length / 2];
		for(int i=0; i<ret.length; ++i)
			ret[i] = new FileFilter(split[i << 1], split[(i << 1) + 1].split(";"));
		return ret;
	}

	private FileFilter() {
		description = "";
		patterns = null;
	}
	
	private FileFilter(String description, String[] patterns) {
		this.description = description != null ? description : "";
		if(patterns != null) {
			this.patterns = new String[patterns.length];
			for(int i=0; i<patterns.length; ++i)
				this.patterns[i] = ("\\Q" + patterns[i] + "\\E").replace("*", "\\E.*\\Q");
		} else
			this.patterns = null;
	}
}
