/*
 * Keeps the UPLOAD_FILE_COUNT largest items of a list by compareTo, using a min-heap of that size
 * whose root is the smallest item kept.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import java.util.ArrayList;
import java.util.List;

public class MinHeapFilter<T extends IFileWrapper> implements IFilterBeheavior
{
    final int UPLOAD_FILE_COUNT;

    public MinHeapFilter(int fileCount)
    {
        UPLOAD_FILE_COUNT = fileCount;
    }

    @Override
    public List filter(List fileList)
    {
        if (UPLOAD_FILE_COUNT >= fileList.size())
        {
            // The input list itself is returned, not a copy.
            return fileList;
        }

        List<T> subList = new ArrayList<T>();

        // copy file[0-UPLOAD_FILE_COUNT] to subList
        for (int i = 0; i < UPLOAD_FILE_COUNT; i++)
        {
            subList.add((T) fileList.get(i));
        }

        MinHeap minHeap = new MinHeap(subList);

        // if larger than root, replace root
        for (int i = UPLOAD_FILE_COUNT; i < fileList.size(); i++)
        {
            T root = (T) minHeap.getRoot();
            // noinspection unchecked
            T file = (T) fileList.get(i);
            // Example with count 2 and values 3,1,5,4: the heap starts as 1,3; 5 replaces 1, then
            // 4 replaces 3, leaving 4,5.
            if (file.compareTo(root) > 0)
            {
                minHeap.setRoot((T) fileList.get(i));
            }
        }

        // The heap edited subList in place, and its order is heap order, not sorted.
        return subList;
    }

}
