/*
 * Comparable holder whose file can be swapped as processing produces new files.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.io.File;

public interface IFileWrapper extends Comparable{

	 File getFile();
	 void setFile(File file);
}
