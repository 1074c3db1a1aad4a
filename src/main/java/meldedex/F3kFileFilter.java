package meldedex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files with one extension.
 */
public class F3kFileFilter extends FileFilter
{
	private String extension;
	private String description;

	public F3kFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() || getExtension(f).equalsIgnoreCase(extension);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The text after the last dot of the file name, e.g. "csv" for "results.csv"; "" when the
	 * name has no dot or ends with one.
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int dotPos = name.lastIndexOf('.');
		if (dotPos > 0 && dotPos < name.length() - 1) {
			return name.substring(dotPos + 1);
		}
		return "";
	}
}
