/*
 * Maintains a set of AvScanType values that callers can add to, remove from, clear, list and test
 * for membership.
 */
package com.ralsavo.antivirus.sdk.av;

import java.util.Set;

public interface AvScanTypeFilter {
	boolean addAvScanType(AvScanType obj);

	boolean removeAvScanType(AvScanType obj);

	boolean removeAllAvScanTypes();
	
	Set<AvScanType> getAllAvScanTypes();
	
	boolean containAvScanType(AvScanType obj);
	
	
}
