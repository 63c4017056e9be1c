/*
 * Arranges a caller's list in place as a binary min-heap under compareTo, so the smallest element
 * sits at index 0. setRoot swaps in a new element and sinks it, and all changes show in the
 * caller's list.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import java.util.Collections;
import java.util.List;

public class MinHeap<T extends Comparable<? super T>>
{
    private List<T> data;
    
    public MinHeap(List<T> data)
    {
        this.data = data;
        buildHeap();
    }
    
    private void buildHeap()
    {
        // Leaves start after index size/2-1, so sifting from there down to 0 heapifies the whole
        // list.
        for (int i = data.size() /2 -1; i >= 0; i--)
        {
            heapify(i);
        }
    }
    
    private void heapify(int root)
    {
        int left = left(root);
        int right = right(root);
        
        int smallest = root;
        
        if (left < data.size() && data.get(root).compareTo(data.get(left)) >= 0)
        {
            smallest = left;
        }
        
        if (right < data.size() && data.get(smallest).compareTo(data.get(right)) >= 0)
        {
            smallest = right;
        }
        
        if (root == smallest)
        {
            return;
        }
        
        swap(root , smallest);
        
        heapify(smallest);
    }
    
    private void swap(int i , int j)
    {
        Collections.swap(data, i, j);
    }
    
    public T getRoot()
    {
        return data.get(0);
    }
    
    public void setRoot(T root)
    {
        data.set(0, root);
        heapify(0);
    }
    
    private int left(int root)
    {
        // Root 0 has children 1 and 2, and root 1 has children 3 and 4.
        return ((root + 1) << 1) - 1; 
    }
    
    private int right(int root)
    {
        return (root + 1) << 1;
    }
    
}
