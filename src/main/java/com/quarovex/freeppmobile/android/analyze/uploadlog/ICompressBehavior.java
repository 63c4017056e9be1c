/*
 * Strategy for compressing a file and returning the resulting file.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.io.File;

public interface ICompressBehavior {

	File compress(File file);
}
