/*
 * Contact identified by freeppId, with a phone number, a mark name and a type that defaults to
 * SYSTEM_CONTACT. equals and hashCode both use freeppId alone. Ordering uses a lazily cached,
 * upper-cased sort key built from the mark name, and keys starting with a non-letter sort before
 * keys starting with a letter.
 */
package com.elvefen.faces.android.entity;

import android.text.TextUtils;

import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.util.Locale;

public class FreeppContact implements Comparable<FreeppContact>
{
	private String		m_freeppId;
	private String		m_number;
	private String		m_markName;
	private String		m_sortkey;
	
	private FreeppContactType type = FreeppContactType.SYSTEM_CONTACT;
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(getFreeppId()).append("_")
			.append(getNumber()).append("_")
			.append(getMarkName());
		
		return buffer.toString();
	}
	
	public String getFreeppId()
	{
		return m_freeppId;
	}
	public void setFreeppId(String freeppId)
	{
		m_freeppId = freeppId;
	}
	public String getNumber()
	{
		return m_number;
	}
	public void setNumber(String number)
	{
		m_number = number;
	}
	public String getMarkName()
	{
		return m_markName;
	}
	public void setMarkName(String markName)
	{
		m_markName = markName;
	}
	
	@Override
	public int hashCode()
	{
		return getFreeppId().hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		if (this == o)
			return true;
		if (getClass() == o.getClass())
		{
			FreeppContact contact = (FreeppContact) o;
			return this.getFreeppId().equals(contact.getFreeppId());
		}
		return false;
	}

	public FreeppContactType getType()
	{
		return type;
	}

	public void setType(FreeppContactType type)
	{
		this.type = type;
	}

	@Override
	public int compareTo(FreeppContact freeppContact)
	{
		String sortKey = getSortKey();
		String freeppsortKey = freeppContact.getSortKey();
		char thisSetter = sortKey.charAt(0);
		char friendSetter = freeppsortKey.charAt(0);
		boolean isLetter = Character.isLetter(thisSetter);
		boolean isLetterFree = Character.isLetter(friendSetter);
		int compare = 0;

		// When both keys start with letters, or both start with the same character, the keys are
		// compared directly. Ties are broken by mark name in reverse order, so "Bob" sorts before
		// "Ann". Both keys must be non-empty for charAt(0).
		if ((isLetter && isLetterFree) || (thisSetter == friendSetter))
		{
			compare = sortKey.compareTo(freeppsortKey);
			if (compare == 0)
				compare = getMarkName().compareTo(freeppContact.getMarkName()) * -1;
		} 
		else if (Character.isLetter(thisSetter)) 
		{
			// A letter key sorts after a non-letter key. For example, "ALICE" compared with "#12"
			// gives 1.
			compare = 1;// if thisSetter is character,freeppsortKey is not.
		}
		else
		{
			// The reverse case: this key starts with a non-letter and the other with a letter, so
			// this contact sorts first.
			if (Character.isLetter(friendSetter))
				compare = -1;
			else 
			{
				compare = sortKey.compareTo(freeppsortKey);
				if (compare == 0)
					compare = getMarkName().compareTo(freeppContact.getMarkName()) * -1;
			}
		}
		
		return compare;
	}
	
	public String getSortKey()
	{
		// Computed once from the mark name. It is not refreshed by setMarkName unless the key is
		// still empty.
		if(m_sortkey == null || TextUtils.isEmpty(m_sortkey)) {
			m_sortkey = ContactSortUtil.generationSortKey(getMarkName()).toUpperCase(Locale.US);
		}
		return m_sortkey;
	}
	
	public enum FreeppContactType
	{
		SYSTEM_CONTACT, FREEPP, FRIEND
	}
}
