/*
 * Delegates to GZipUtils and returns the input path plus ".gz"; that path is returned even if
 * compression threw, since exceptions are only printed.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import com.quarovex.freeppmobile.android.utility.GZipUtils;

import java.io.File;

public class GzipCompress implements ICompressBehavior {

	@Override
	public File compress(File file) {
		try {
			GZipUtils.compress(file, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
		File result = new File(file.getAbsolutePath() + ".gz");
		return result;
	}
	
}
