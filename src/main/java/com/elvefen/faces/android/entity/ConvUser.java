/*
 * One conversation member, by number and freeppId, tied to a conversation id; its Indexable key is
 * the member's number.
 */
package com.elvefen.faces.android.entity;

import com.elvefen.faces.android.db.dao.Indexable;

public class ConvUser implements Indexable {
	public String convId;
	public String number;
	public String freeppId;

	@Override
	public String toString() {
		return "ConvUser [" +
			   "convId=" + convId + ", " + 
			   "number=" + number + ", " + 
			   "freeppId=" + freeppId + "]";
	}

	@Override
	public String getKey() {
		return number;
	}
}
