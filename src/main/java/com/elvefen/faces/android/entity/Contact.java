/*
 * Address-book contact holding its identity fields, its data rows, sync bookkeeping (hash,
 * version, SynType) and search highlight spans. getSortKey derives either a single section letter
 * or a string of initials from the stored sort key. compareTo orders contacts by that section
 * letter alone, using the default locale's Collator. getNumbers pulls phone numbers out of the
 * data rows, and getKey returns displayNumber, so the index key stays null until setDisplayNumber
 * is called.
 */
package com.elvefen.faces.android.entity;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.utility.Print;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Comparable<Contact>, Indexable {

	private static final String TAG = "Contact";

	private String lookUpKey;
	private String displayName;
	private long photoId;
	private boolean starred;
	private String sortKey;
	private boolean isfreeppContact;
	public long contactId;

	private List<ContactData> contactData = new ArrayList<ContactData>();
	private int contactHash;
	private int version;

	private boolean isUpdateData;
	/**
	 * Starts as SynType.DEL rather than null, so getType returns null only after setType(null).
	 */
	private ContactManager.SynToDb.SynType type = ContactManager.SynToDb.SynType.DEL;

	private String displayNumber;

	public enum SortKeyType {
		HEAD_CHAT, ALL_HEAD_CHAT, RAW,
	}

	private SpannableStringBuilder highLightDisplayName;
	private SpannableStringBuilder highLightDisplayNumber;

	public Contact() {
	}

	public Contact(long contactId, String lookUpkey, String displayName, long photoID, boolean starred, String sortKey) {
		this.lookUpKey = lookUpkey;
		this.contactId = contactId;
		this.displayName = displayName;
		this.photoId = photoID;
		this.starred = starred;
		this.sortKey = sortKey;
	}

	public Contact(final String lookUpKey, final long contactId, final String displayName, final long photoId,
			final int starred, final String sortKey, final int isfreeppContact, final int contactHash,
			final int version) {
		this.lookUpKey = lookUpKey;
		this.contactId = contactId;
		this.displayName = displayName;
		this.photoId = photoId;
		// Database-style int flags: any nonzero value means true.
		this.starred = (starred == 0) ? false : true;
		this.sortKey = sortKey;
		this.isfreeppContact = (isfreeppContact == 0) ? false : true;
		this.contactHash = contactHash;
		this.version = version;
	}

	public Contact(long contactId, String lookUpKey, int contactHash, int version, boolean starred) {
		this.lookUpKey = lookUpKey;
		this.contactId = contactId;
		this.contactHash = contactHash;
		this.version = version;
		this.starred = starred;
	}

	public String getLookUpKey() {
		return lookUpKey;
	}

	public void setLookUpKey(String lookUpKey) {
		this.lookUpKey = lookUpKey;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getPhotoId() {
		return photoId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public String getSortKey(SortKeyType sortType) {
		String sortKey = this.sortKey;
		switch (sortType) {
		// Section letter: the first sort-key character upper-cased if it is a letter, otherwise
		// '#'; a null or empty key also gives '#'. Example: "zhang" gives "Z" and "3d" gives "#".
		case HEAD_CHAT:
			if (TextUtils.isEmpty(sortKey)) {
				sortKey = String.valueOf('#');
			} else {
				char tempChar = Character.toUpperCase(this.sortKey.charAt(0));
				if (Character.isLetter(tempChar)) {
					sortKey = String.valueOf(tempChar);
				} else {
					sortKey = String.valueOf('#');
				}
			}
			break;
		// Initials: walks displayName and, for each of its characters found in the remaining sort
		// key, takes the first character of the text before the match. Example: name "李明" with key
		// "LI 李 MING 明" becomes "LI李MING明" once spaces are removed; '李' at 2 yields 'L' and leaves
		// "MING明"; '明' at 4 yields 'M'; the result is "LM".
		case ALL_HEAD_CHAT:
			final StringBuilder stringBuffer = new StringBuilder();

			if (sortKey == null || TextUtils.isEmpty(displayName)) {
				return stringBuffer.toString();
			}

			// When the key is as long as the name it is returned whole, with its spaces kept and
			// no initials built.
			if (sortKey.length() == displayName.length()) {
				return sortKey;
			}

			if (this.sortKey.contains(" ")) {
				sortKey = sortKey.replaceAll(" ", "");
			}

			try {
				for (int i = 0, size = displayName.length(); i < size; i++) {
					char ch = displayName.charAt(i);
					final int position = sortKey.indexOf(ch);
					if (position != -1) {
						final String prefix = sortKey.substring(0, position);
						if (prefix.length() > 0) {
							stringBuffer.append(prefix.charAt(0));
						} else {
							stringBuffer.append(ch);
						}
					}

					// For a character that is not found, position is -1 and substring(0) leaves
					// the key whole; otherwise the key is cut just past the match, so later
					// characters are searched only after it.
					if (position < sortKey.length()) {
						sortKey = sortKey.substring(position + 1, sortKey.length());
					}
				}
			} catch (Exception e) {
				// Any failure is logged, and the initials gathered so far are returned.
				Print.w(TAG, " getSortKey ", e);
			}
			sortKey = stringBuffer.toString();
			break;
		}
		// RAW has no case of its own, so it returns the stored key unchanged.
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public boolean isIsfreeppContact() {
		return isfreeppContact;
	}

	public void setIsfreeppContact(boolean isfreeppContact) {
		this.isfreeppContact = isfreeppContact;
	}

	public int getContactHash() {
		return contactHash;
	}

	public void setContactHash(int contactHash) {
		this.contactHash = contactHash;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public ContactManager.SynToDb.SynType getType() {
		return type;
	}

	public void setType(ContactManager.SynToDb.SynType type) {
		this.type = type;
	}

	public boolean isUpdateData() {
		return isUpdateData;
	}

	public void setUpdateData(boolean isUpdateData) {
		this.isUpdateData = isUpdateData;
	}

	/**
	 * Returns the live list, so the caller's changes to it change this contact.
	 */
	public List<ContactData> getContactData() {
		return contactData;
	}

	/**
	 * Phone rows keep the number in data1, so this returns every phone number, in data-row order,
	 * as a new list.
	 */
	public ArrayList<String> getNumbers() {
		final ArrayList<String> arrayList = new ArrayList<String>();
		for (ContactData data : contactData) {
			if (Phone.CONTENT_ITEM_TYPE.equals(data.getMimetype())) {
				arrayList.add(data.getData1());
			}
		}
		return arrayList;
	}

	public void setContactData(List<ContactData> contactData) {
		this.contactData = contactData;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	public SpannableStringBuilder getHighLightDisplayName() {
		return highLightDisplayName;
	}

	public void setHighLightDisplayName(SpannableStringBuilder highLightDisplayName) {
		this.highLightDisplayName = highLightDisplayName;
	}

	public SpannableStringBuilder getHighLightDisplayNumber() {
		return highLightDisplayNumber;
	}

	public void setHighLightDisplayNumber(SpannableStringBuilder highLightDisplayNumber) {
		this.highLightDisplayNumber = highLightDisplayNumber;
	}

	@Override
	public int compareTo(Contact other) {
		// Only the section letters are compared, so contacts that share an initial compare as
		// equal and keep their relative order under a stable sort.
		final String strSelf = getSortKey(SortKeyType.HEAD_CHAT);
		final String strOther = other.getSortKey(SortKeyType.HEAD_CHAT);
		if (TextUtils.isEmpty(strSelf) || TextUtils.isEmpty(strOther)) {
			return 0;
		}
		final String strSelfHeadChar = strSelf.substring(0, 1);
		final String strOtherHeadChar = strOther.substring(0, 1);
		return Collator.getInstance().compare(strSelfHeadChar, strOtherHeadChar);
	}

	@Override
	public String getKey() {
		return displayNumber;
	}
}
