/*
 * Binary min-heap kept in the list it is given, which is reordered in place, with the smallest
 * element at index 0. setRoot replaces that element and sifts it down, so a caller can keep the
 * largest k items seen.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.util.Collections;
import java.util.List;

public class MinHeap<T extends Comparable<? super T>> {

	private List<T> data;

	public MinHeap(List<T> data) {
		this.data = data;
		buildHeap();
	}

	private void buildHeap() {
		int half = data.size() / 2;
		for (int i = half - 1; i >= 0; --i) {
			heapify(i);
		}
	}

	/**
	 * Moves the smaller child up, swapping on ties too, then recurses into that child; for i=0 the
	 * children are 1 and 2.
	 */
	private void heapify(int i) {
		int l = left(i);
		int r = right(i);
		int max = i;
		if(l < data.size() && data.get(i).compareTo(data.get(l)) >= 0){
			max = l;
		}
		if(r < data.size() && data.get(max).compareTo(data.get(r)) >= 0){
			max = r;
		}
		if(i != max){
			swap(i,max);
			heapify(max);
		}
	}

	private int right(int i) {
		return (i + 1) << 1;
	}

	private int left(int i) {
		return ((i + 1) << 1) - 1;
	}

	private void swap(int i, int j) {
		Collections.swap(data, i, j);
	}

	public  T getRoot() {
		return data.get(0);
	}
	
	public void setRoot(T file) {
		data.set(0, file);
		heapify(0);
	}
}
