/*
 * Keeps the UPLOAD_FILE_COUNT greatest items of a list: the first that many seed a min-heap, and
 * each later item larger than the root replaces it.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.util.ArrayList;
import java.util.List;

public class MinHeapFilter<T extends IFileWrapper> implements IFilterBeheavior {

	final int UPLOAD_FILE_COUNT ;
	
	public MinHeapFilter(int fileCount) {
		this.UPLOAD_FILE_COUNT = fileCount;
	}

	@Override
	public  List filter(List files) {
		if(UPLOAD_FILE_COUNT < files.size()){
			List<T> filterFiles = new ArrayList<T>();
			for (int i = 0; i < UPLOAD_FILE_COUNT; i++) {
				filterFiles.add((T) files.get(i));
			}
			MinHeap heap = new MinHeap(filterFiles);
			for (int i = UPLOAD_FILE_COUNT; i <files.size(); i++) {
				T top = (T) heap.getRoot();
				T item = (T) files.get(i);
				if(item.compareTo(top) > 0){
					heap.setRoot(item);
				}
			}
			// The heap reorders filterFiles in place, so this list holds the kept items in heap
			// order, not sorted order.
			files = filterFiles;
		}
		return files;
	}

}
