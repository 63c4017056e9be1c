/*
 * Can be made with the no-argument constructor and setters, or filled at once by one of two
 * constructors, one of which leaves data4 empty.
 */
package com.elvefen.faces.android.entity;

import java.io.Serializable;

/**
 * One data row of a contact (a phone number or an e-mail address), as read from the system address
 * book or from the local_data table. data1 is the number or address, data2 its type, data3 its
 * label, data4 the normalized number; mimetype tells phone rows from e-mail rows.
 */
public class ContactData implements Serializable {

	/**
	 * Fixed at 1, so changing the fields without changing it can break reading instances
	 * serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	private long contactId;
	private String lookupKey;
	private String data1;
	/**
	 * Held as an int, unlike the other data columns, so callers compare it as a number.
	 */
	private int data2;
	private String data3;
	private String data4;
	private String mimetype;

	/**
	 * Leaves every string null and the numbers at 0 until the setters run.
	 */
	public ContactData() {
	}

	/**
	 * Delegates with an empty data4, so getData4 returns "" rather than null for rows built this
	 * way.
	 */
	public ContactData(long contactId, String lookupKey, String data1, int data2, String data3,
			String mimetype) {
		this(contactId, lookupKey, data1, data2, data3, "", mimetype);
	}

	public ContactData(long contactId, String lookupKey, String data1, int data2, String data3,
			String data4, String mimetype) {
		this.contactId = contactId;
		this.lookupKey = lookupKey;
		this.data1 = data1;
		this.data2 = data2;
		this.data3 = data3;
		this.data4 = data4;
		this.mimetype = mimetype;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public String getData1() {
		return data1;
	}

	public void setData1(String data1) {
		this.data1 = data1;
	}

	public int getData2() {
		return data2;
	}

	public void setData2(int data2) {
		this.data2 = data2;
	}

	public String getData3() {
		return data3;
	}

	public void setData3(String data3) {
		this.data3 = data3;
	}

	public String getData4() {
		return data4;
	}

	public void setData4(String data4) {
		this.data4 = data4;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}
}
