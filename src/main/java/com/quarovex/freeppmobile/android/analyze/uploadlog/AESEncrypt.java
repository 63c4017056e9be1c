/*
 * Encrypts a file with AES through NewAESUtil using a fixed key and IV, and writes the result
 * beside the input with an added ".upload" suffix. Returns null for a null file or when encryption
 * throws before the output path is set.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import com.quarovex.freeppmobile.android.utility.NewAESUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AESEncrypt implements IEncryptBeheavior {

	private static final String key = "YOUR_AES_KEY_16B";
	private static final String iv = "YOUR_AES_IV_16BY";

	@Override
	public File encrypt(File file) {
		File result = null;
		if(file == null){
			return result;
		}else {
			byte[] datas = null;
			try {
				datas = NewAESUtil.encryptDatas(key.getBytes(), iv , new FileInputStream(file));
				result = new File(file.getAbsolutePath() + ".upload");
				FileOutputStream fos = new FileOutputStream(result);
				fos.write(datas,0, datas.length);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs whether or not encryption succeeded, so the input file is removed even when
				// null or partial output is returned.
				if(file.exists()){
					file.delete();
				}
			}
			return result;
		}

	}

}
