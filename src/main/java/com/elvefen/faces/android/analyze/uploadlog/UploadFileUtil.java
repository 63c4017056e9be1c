/*
 * Runs an upload pass: subclasses find files and send them, while the assigned filter, compress
 * and encrypt steps choose which files go and turn each into its upload form. The three step
 * fields must be set before uploadFilesToServer runs.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class UploadFileUtil<T extends IFileWrapper>
{

    ICompressBehavior compressBehavior;

    IEncryptBeheavior encryptBeheavior;

    IFilterBeheavior filterBeheavior;

    String filePath = null;

    List<T> uploadList = new ArrayList<>();

    // compress
    File compress(File file)
    {
        return compressBehavior.compress(file);
    }

    // encrypt
    File encrypt(File file)
    {
        return encryptBeheavior.encrypt(file);
    }

    // filter
    // noinspection unchecked
    List<T> filter(List<T> fileList)
    {
        return filterBeheavior.filter(fileList);
    }

    abstract List<T> findFiles(String path);

    abstract void uploadFiles(List<T> fileList);

    public synchronized void uploadFilesToServer()
    {
        if (!uploadList.isEmpty())
        {
            // uploadList is reused across passes and handed to uploadFiles, so the previous pass's
            // entries are dropped here.
            uploadList.clear();
        }

        List<T> fileList = findFiles(filePath);
        List<T> files = filter(fileList);

        for (T t : files)
        {

            // Compression runs first and its output is what gets encrypted; the wrapper then
            // points at the encrypted file.
            t.setFile(encrypt(compress(t.getFile())));

            uploadList.add(t);
        }

        uploadFiles(uploadList);
    }

}
