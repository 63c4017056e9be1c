/*
 * Compresses a file with GZipUtils and returns the path with .gz appended.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import com.elvefen.faces.android.utility.GZipUtils;

import java.io.File;

public class GzipCompress implements ICompressBehavior
{

    @Override
    public File compress(File file)
    {
        try
        {
            GZipUtils.compress(file, false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Built from the input path, so it is returned even if compression threw.
        File compressFile = new File(file.getAbsolutePath() + ".gz");
        
        return compressFile;
    }

}
