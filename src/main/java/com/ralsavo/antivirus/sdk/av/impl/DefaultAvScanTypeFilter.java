/*
 * Keeps a set of scan types as a bit mask of their ids, OR-ing ids in and masking them out. A new
 * filter starts with every type's bits set.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanTypeFilter;

import java.util.HashSet;
import java.util.Set;

public class DefaultAvScanTypeFilter implements AvScanTypeFilter {

	private int flag;

	public DefaultAvScanTypeFilter() {
		flag = 0;

		for ( AvScanType t : AvScanType.values() )
			flag |= t.getId();
	}
	
	@Override
	public boolean addAvScanType(AvScanType scanType) {
		flag |= scanType.getId();
		return true;
	}

	@Override
	public boolean containAvScanType(AvScanType scanType) {
		// A type counts as present when the mask shares any bit with its id.
		return (flag & scanType.getId()) > 0;
	}

	@Override
	public Set<AvScanType> getAllAvScanTypes() {
		Set<AvScanType> set = new HashSet<AvScanType>();
		for ( AvScanType t : AvScanType.values() )
			if ((flag & t.getId()) > 0)
				set.add(t);
		return set;
	}

	@Override
	public boolean removeAllAvScanTypes() {
		flag = 0;
		return true;
	}

	@Override
	public boolean removeAvScanType(AvScanType scanType) {
		// Clears all of the type's id bits, including any bits that another type's id also uses.
		flag &= ~scanType.getId();
		return true;
	}

}
