/*
 * Key/value bean whose equals and hashCode compare both fields null-safely, so Settings can be
 * matched or kept in hash sets by content.
 */
package com.elvefen.faces.android.entity.nim;

import android.text.TextUtils;

/**
 * One key/value row of the settings table (for example the multimedia relay list). Two settings are
 * equal when key and value are equal.
 */
public class Setting
{
	private String key;
	private String value;

	/**
	 * Leaves key and value null; equals still works, since TextUtils.equals treats two nulls as
	 * equal.
	 */
	public Setting()
	{
	}

	public Setting(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Setting))
		{
			return false;
		}
		Setting other = (Setting) obj;
		return TextUtils.equals(key, other.key) && TextUtils.equals(value, other.value);
	}

	@Override
	public int hashCode()
	{
		// Null counts as 0, matching equals: key "a" with a null value hashes to 97 * 31 = 3007,
		// the same for every such Setting.
		return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}
}
