/*
 * Defines one step that turns a file into its encrypted file.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import java.io.File;

public interface IEncryptBeheavior
{
    File encrypt(File file);
}
