/*
 * Holds scan results to exclude, which can be looked up by a result or by a name string.
 */
package com.ralsavo.antivirus.sdk.av;

public interface AvScanExclusion {
	boolean add(AvResult obj);

	boolean remove(AvResult obj);
	
	void clear();
	
	boolean contains(String name);
	
	boolean contains(AvResult obj);

	AvResult[] getAll();
}
