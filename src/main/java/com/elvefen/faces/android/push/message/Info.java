/*
 * A mutable bean: each setter stores its argument as given, and a field never set reads null, so
 * src, dst or mid may be absent.
 */
package com.elvefen.faces.android.push.message;

/**
 * The "info" block of a message frame: who sent it (src), to whom (dst) and the message id (mid).
 */
public class Info {
	private String src;
	private String dst;
	private String mid;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDst() {
		return dst;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}
}
