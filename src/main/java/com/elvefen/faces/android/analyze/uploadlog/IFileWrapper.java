/*
 * Wraps a File that can be replaced and makes wrappers comparable.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import java.io.File;

public interface IFileWrapper extends Comparable
{
    File getFile();
    void setFile(File f);
}
