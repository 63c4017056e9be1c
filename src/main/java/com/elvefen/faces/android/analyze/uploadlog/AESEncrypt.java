/*
 * Encrypts log data with AES through NewAESUtil, using fixed key and IV constants. A file is read
 * whole, written encrypted beside itself with an added .upload suffix, and the input file is then
 * removed. A string overload returns the encrypted string directly.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import com.elvefen.faces.android.utility.NewAESUtil;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("unused")
public class AESEncrypt implements IEncryptBeheavior
{
    private static final String key = "YOUR_AES_KEY_16B";
    private static final String iv = "YOUR_AES_IV_16BY";

    private static final String TAG = "AESEncrypt";

    @Override
    public File encrypt(File file)
    {
        if (file == null)
        {
            return null;
        }
        File encryptFile = null;

        try
        {
            // If this throws, encryptFile stays null, so the method returns null.
            byte[] bytes = NewAESUtil.encryptDatas(key.getBytes(), iv, new FileInputStream(file));
            encryptFile = new File(file.getAbsolutePath() + ".upload");

            FileOutputStream fos = new FileOutputStream(encryptFile);
            if (bytes != null)
            {
                fos.write(bytes, 0, bytes.length);
            }
            fos.flush();
            fos.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // Runs whether or not encryption succeeded, so the input file is deleted even when no
            // .upload file was written.
            if (file.exists())
            {
                Print.d(TAG, "delete compress file? " + file.delete());
            }
        }

        return encryptFile;
    }

    public static String encrypt(String data)
    {
        String encryptData = NewAESUtil.encryptDatas(key.getBytes(), iv, data);

        return encryptData;
    }

}
