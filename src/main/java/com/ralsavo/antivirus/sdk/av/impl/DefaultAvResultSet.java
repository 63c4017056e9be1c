/*
 * Collects AvResult entries from a scan in insertion order, together with an optional scan time.
 * The query methods return fresh arrays, filtered by isMalware where asked. getResultList exposes
 * the backing list itself, so changes made through it show up in every later query.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvResultSet;

import java.util.ArrayList;
import java.util.List;

public class DefaultAvResultSet implements AvResultSet {
	private List<AvResult> avResultList;
	private String scanTime;

    public DefaultAvResultSet() {
        this(null);
    }

    /**
     * The list starts empty and is never null; the no-arg constructor leaves scanTime null.
     */
    public DefaultAvResultSet(String scanTime) {
		this.scanTime = scanTime;
		this.avResultList = new ArrayList<AvResult>();
	}

	/*
	 * 添加扫描结果
	 */
	public boolean addScanResult(AvResult avResult) {
		return this.avResultList.add(avResult);
	}

	@Override
	public AvResult[] getAllResults() {
		return this.avResultList.toArray(new AvResult[0]);
	}

	@Override
	public AvResult[] getCleanResults() {
		List<AvResult> cleanList = new ArrayList<AvResult>();
		AvResult result = null;
		int count = this.avResultList.size();

		for (int i = 0; i < count; i++) {
			result = this.avResultList.get(i);

			if (result.isMalware() == false) {
				cleanList.add(result);
			}
		}

		return cleanList.toArray(new AvResult[0]);
	}

    public List<AvResult> getResultList() {
        return this.avResultList;
    }

    @Override
	public String getScanTime() {
		return scanTime;
	}

	@Override
	public AvResult[] getMalwareResults() {
		List<AvResult> malwareList = new ArrayList<AvResult>();
		AvResult result = null;
		int count = this.avResultList.size();

		for (int i = 0; i < count; i++) {
			result = this.avResultList.get(i);

			if (result.isMalware() == true) {
				malwareList.add(result);
			}
		}

		return malwareList.toArray(new AvResult[0]);
	}

	@Override
	public boolean merge(AvResultSet otherSet) {
		// Appends the other set's results in their order, stopping and returning false at the
		// first add that is refused.
		int currentCount = this.avResultList.size();

		AvResult[] allResults = otherSet.getAllResults();

		for (int j = 0; j < allResults.length; j++) {
			if (this.addScanResult(allResults[j]) == false) {
				for (int k = currentCount; k < currentCount + j - 1; k++) {
					this.avResultList.remove(k);
				}

				return false;
			}
		}

		return true;
	}

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }
}
