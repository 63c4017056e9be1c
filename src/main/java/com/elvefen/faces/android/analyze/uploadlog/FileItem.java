/*
 * Wraps a log file together with a date parsed from its name, so that files can be ordered oldest
 * to newest by compareTo.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import android.support.annotation.NonNull;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileItem implements IFileWrapper
{

    File file;
    String requestId;
    Date dateName;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public FileItem(File file)
    {
        this.file = file;
        requestId = null;
        
        try
        {
            // A name such as yyyy-MM-dd.log parses to that day; when parsing fails, dateName is
            // left null.
            dateName = sdf.parse(eliminateSuffix(file.getName()));
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    private String eliminateSuffix(String fileName)
    {
        // Cuts at the last dot, so a.b.log becomes a.b.
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    @Override
    public int compareTo(@NonNull Object arg)
    {
        FileItem another = (FileItem) arg;
        
        // Ordering uses dateName alone; the file and requestId play no part.
        return dateName.compareTo(another.dateName);
    }

    @Override
    public File getFile()
    {
        return file;
    }

    @Override
    public void setFile(File f)
    {
        this.file = f;
    }

}
