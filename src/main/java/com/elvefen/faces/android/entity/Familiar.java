/*
 * Records a contact with its source, friend status, mark flag and timestamp. The full constructors
 * derive an entry flag from the source. Ordering puts the newest time first, then the higher
 * source, then the display-name sort key. equals matches on number plus source, while hashCode
 * uses the number alone. The display name is resolved lazily and cached.
 */
package com.elvefen.faces.android.entity;

import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.util.Locale;

public class Familiar implements Comparable<Familiar>
{
	/** The source type of Push */
	public static final int SOURCE_PUSH = 3;
	/** The source type of Communication */
	public static final int SOURCE_COMMUNICATION = 2;
	/** The source type of Unilateral */
	public static final int SOURCE_UNILATERAL = 1;

	/** The reason type that Push is the source to Familiar */
	public static final int ENTERY_SOURCE_PUSH = 0x100;
	/** The reason type that Communication is the source to Familiar */
	public static final int ENTERY_SOURCE_COMMUNICATION = 0x10;
	/** The reason type that Unilateral is the source to Familiar */
	public static final int ENTERY_SOURCE_UNILATERAL = 0x01;

	/** This freepp has been deleted by its friend. */
	public static final int STATUS_DELETED = 1;
	/** This freepp has not been added as a friend. */
	public static final int STATUS_NOT_ADD = 2;
	/** This freepp has been added as a friend. */
	public static final int STATUS_ADDED = 3;

	private static final String TAG = "Familiar";
	private String m_freeppId;
	private String m_number;
	private String m_displayname;
	/**
	 * Expected to be one of SOURCE_UNILATERAL (1), SOURCE_COMMUNICATION (2) or SOURCE_PUSH (3).
	 */
	private int m_source;
	/**
	 * Bit flag matching the source: 0x01, 0x10 or 0x100. It is set by autosetSourceEntery or
	 * directly with setSourceEntery.
	 */
	private int m_source_entery;
	private int m_status;
	private long m_time;
	private boolean m_mark;
	private VcardUiEntity m_vcardUiEntity;

	public Familiar(String freeppId, String number, int source, int status, boolean mark, long time)
	{
		this.m_freeppId = freeppId;
		this.m_number = number;
		this.m_source = source;
		this.m_time = time;
		this.m_mark = mark;
		this.m_status = status;
		autosetSourceEntery();
	}

	public Familiar(String freeppId, String number, int source)
	{
		// The time is taken in whole seconds since the epoch, not milliseconds.
		this(freeppId, number, source, System.currentTimeMillis() / 1000);
	}

	public Familiar(String freeppId, String number, int source, long time)
	{
		this.m_freeppId = freeppId;
		this.m_number = number;
		this.m_source = source;
		this.m_time = time;
		// New entries from this path are marked and start in STATUS_NOT_ADD.
		this.m_mark = true;
		this.m_status = STATUS_NOT_ADD;
		autosetSourceEntery();
	}

	/**
	 * Leaves every field at its default value, including source and entry 0, and skips the entry
	 * derivation.
	 */
	public Familiar()
	{}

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

	public long getTime()
	{
		return m_time;
	}

	public void setTime(long time)
	{
		m_time = time;
	}

	public int getSource()
	{
		return m_source;
	}

	public void setSource(int source)
	{
		this.m_source = source;
	}
	
	public int getSourceEntery()
	{
		return m_source_entery;
	}

	public void setSourceEntery(int source)
	{
		this.m_source_entery = source;
	}

	public boolean isMark()
	{
		return m_mark;
	}

	public void setMark(boolean mark)
	{
		this.m_mark = mark;
	}

	public int getStatus()
	{
		return m_status;
	}

	public void setStatus(int status)
	{
		m_status = status;
	}

	public void setVcardUiEntity(VcardUiEntity vcardUiEntity)
	{
		m_vcardUiEntity = vcardUiEntity;
	}

	public VcardUiEntity getVcardUiEntity()
	{
		return m_vcardUiEntity;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("Familiar freeppid=").append(m_freeppId);
		buffer.append("|number=").append(m_number);
		buffer.append("|source=").append(m_source);
		buffer.append("|entery=").append(m_source_entery);
		buffer.append("|time=").append(m_time);
		buffer.append("|status=").append(m_status);
		buffer.append("|mark=").append(m_mark);
		return buffer.toString();
	}

	@Override
	public int compareTo(Familiar f)
	{
		// Same time and same source falls through to comparing display-name sort keys. That
		// comparison needs a non-null VcardUiEntity on both objects.
		if (this.getTime() == f.getTime())
		{
			if (this.getSource() == f.getSource())
			{
				return ContactSortUtil.generationSortKey(this.getVcardUiEntity().getDisplayName()).toUpperCase(Locale.US)
						.compareTo(ContactSortUtil.generationSortKey(f.getVcardUiEntity().getDisplayName()).toUpperCase(Locale.US));
			} 
			else
			{
				// The higher source sorts first. For example, with this at 1 and f at 3, the
				// result is 3 - 1 = 2, so PUSH entries come before UNILATERAL ones.
				return f.getSource() - this.getSource();
			}
		} 
		else
		{
			// Newest first. For example, with this at 100 and f at 200, the result is 100, so f
			// sorts ahead. The long difference is cast to int.
			return (int) (f.getTime() - this.getTime());
		}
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
			Familiar familiar = (Familiar) o;
			// freeppId and status are ignored. Two records with the same number but different
			// sources are unequal, and a null number throws here.
			return (this.getNumber().equals(familiar.getNumber()) && this.getSource() == familiar.getSource());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Uses the number only. This stays consistent with equals because equal objects always
		// share a number.
		return m_number.hashCode();
	}

	public String getDisplayName()
	{
		// Once resolved, the name is cached. A VcardUiEntity set later does not change it unless
		// setDisplayName clears it to empty.
		if (!TextUtils.isEmpty(m_displayname))
		{
			return m_displayname;
		} 
		else
		{
			VcardUiEntity vcardUiEntity = getVcardUiEntity();
			if (vcardUiEntity != null)
			{
				m_displayname = vcardUiEntity.getDisplayName();
			} 
			else
			{
				// With no vCard, the number stands in as the display name.
				m_displayname = getNumber();
			}
			return m_displayname;
		}
	}

	public void setDisplayName(String m_displayname)
	{
		this.m_displayname = m_displayname;
	}
	
	private void autosetSourceEntery()
	{
		// An unrecognised source is logged, and the entry keeps its previous value, which is 0 for
		// a new object.
		if(SOURCE_COMMUNICATION == m_source) {
			m_source_entery = ENTERY_SOURCE_COMMUNICATION;
		} else if(SOURCE_UNILATERAL == m_source) {
			m_source_entery = ENTERY_SOURCE_UNILATERAL;
		} else if(SOURCE_PUSH == m_source) {
			m_source_entery = ENTERY_SOURCE_PUSH;
		} else {
			Print.e(TAG, "freeppId = " + m_freeppId + "| the source type error. source = " + m_source);
		}
	}
}
