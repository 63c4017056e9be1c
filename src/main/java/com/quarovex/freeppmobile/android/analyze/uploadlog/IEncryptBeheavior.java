/*
 * Strategy for encrypting a file and returning the encrypted file.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.io.File;

public interface IEncryptBeheavior {

	File encrypt(File file);
}
