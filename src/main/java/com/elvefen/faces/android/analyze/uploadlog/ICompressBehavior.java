/*
 * Defines one step that turns a file into its compressed file.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import java.io.File;

public interface ICompressBehavior
{
    File compress(File file);
}
