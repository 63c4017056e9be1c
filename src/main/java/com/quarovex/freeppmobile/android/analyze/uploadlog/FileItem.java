/*
 * Wraps a log file and orders it by the date parsed from its name, minus the extension, so older
 * logs compare as smaller.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileItem implements IFileWrapper {

	File file;
	String requestId;
	Date dateName;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	public FileItem(File file) {
		super();
		this.file = file;
		requestId = null;
		try {
			// If parsing fails, dateName stays null and compareTo then throws
			// NullPointerException.
			dateName = sdf.parse(eliminateSuffix(file.getName()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private String eliminateSuffix(String name) {
		// Cuts at the last dot, so "x.log" gives "x"; a name with no dot throws, because
		// lastIndexOf returns -1.
		String strDate = name.substring(0, name.lastIndexOf("."));
		return strDate;
	}

	@Override
	public int compareTo(Object another) {
		return dateName.compareTo(((FileItem) another).dateName);
	}

	@Override
	public File getFile() {
		return this.file;
	}

	@Override
	public void setFile(File file) {
		this.file = file;
	}

}
