/*
 * Mutable progress counters for one upload, identified by type and requestId, with a percentage
 * derived from position and total.
 */
package com.quarovex.freeppmobile.android.http;

public class FileUploadProgress {

	private long total;
	private long currentPos;
	private String requestId;
	private int type;

	public FileUploadProgress(int type, String requestId, long currentPos, long total) {
		this.type = type;
		this.requestId = requestId;
		this.currentPos = currentPos;
		this.total = total;
	}

	public FileUploadProgress(int type, String requestId) {
		this(type, requestId, 0L, 0L);
	}

	public void setCurrentPos(long currentPos) {
		this.currentPos = currentPos;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public int getType() {
		return type;
	}

	public String getRequestId() {
		return requestId;
	}

	public long getCurrentPos() {
		return currentPos;
	}

	public long getTotal() {
		return total;
	}

	/**
	 * 1 of 3 gives 33 after truncation, and a total of 0 gives 0. A position beyond the total
	 * yields more than 100.
	 */
	public int getPercentage() {
		return (0L == total) ? 0 : (int) ((100 * currentPos) / total);
	}

}
