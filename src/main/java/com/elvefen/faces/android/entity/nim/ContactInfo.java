/*
 * Holds a phone-book contact with its own lists of phone numbers and email addresses, plus a
 * selection flag.
 */
package com.elvefen.faces.android.entity.nim;

import java.util.LinkedList;
import java.util.List;

public class ContactInfo {

	public static final String TYPE_MOBILE = "mobile";
	public static final String TYPE_EMAIL = "email";

	private boolean isSelect = false;
	String id;
	String name;

	List<String> phoneNumbers;
	List<String> emails;
	String type;

	public ContactInfo(String id, String name) {
		this.id = id;
		this.name = name;

		phoneNumbers = new LinkedList<String>();
		emails = new LinkedList<String>();
	}

	public ContactInfo(String id, String name, String value, String type) {
		this.id = id;
		this.name = name;
		this.type = type;

		phoneNumbers = new LinkedList<String>();
		emails = new LinkedList<String>();

		// Only a type of exactly "mobile" stores the value as a phone number; any other type, null
		// included, stores it as an email.
		if (TYPE_MOBILE.equals(type)) {
			phoneNumbers.add(value);
		} else {
			emails.add(value);
		}

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(List<String> phoneNumbers) {
		// Appends to the existing list instead of replacing it, so ["a"] plus ["b"] gives ["a",
		// "b"].
		this.phoneNumbers.addAll(phoneNumbers);
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setEmails(List<String> emails) {
		// Appends to the existing email list in the same way as setPhoneNumbers.
		this.emails.addAll(emails);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSelect(boolean b) {
		this.isSelect = b;
	}

	public boolean isSelect() {
		return isSelect;
	}

}
