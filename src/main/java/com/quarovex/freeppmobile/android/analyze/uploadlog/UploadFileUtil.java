/*
 * Template for one upload run: findFiles lists candidates, the filter strategy picks a subset,
 * each picked file is compressed and then encrypted, and uploadFiles sends the results. Subclasses
 * supply listing and sending, and the three strategy fields must be set before a run.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class UploadFileUtil<T extends IFileWrapper> {

	String filePath = null;
	ICompressBehavior compressBehavior;
	IEncryptBeheavior encryptBeheavior;
	IFilterBeheavior filterBeheavior;
	List<T> uploadList = new ArrayList<T>();

	File compress(File file) {
		return compressBehavior.compress(file);
	}

	File encrypt(File file) {
		return encryptBeheavior.encrypt(file);
	}

	List<T> filter(List<T> files) {
		return filterBeheavior.filter(files);
	}

	public synchronized void uploadFilesToServer() {

		if (!uploadList.isEmpty()) {
			uploadList.clear();
		}
		// 查找计算目录下所有文件
		List<T> fileList = findFiles(filePath);
		// 对所有文件进行过滤
		List<T> resultList = filter(fileList);
		// 对过滤好的文件，分别进行压缩、加密处理
		for (T item : resultList) {
			// 压缩
			File result = compress(item.getFile());
			// 加密
			result = encrypt(result);
			// uploadFiles therefore sees the encrypted output, not the original file.
			item.setFile(result);
			uploadList.add(item);
		}
		// 进行上传
		uploadFiles(uploadList);
	}

	abstract List<T> findFiles(String filePath);

	abstract void uploadFiles(List<T> uploadList);
}
