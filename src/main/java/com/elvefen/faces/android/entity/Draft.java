/*
 * Plain holder for a conversation's draft text and owner; createTime starts at -1 until it is
 * assigned.
 */
package com.elvefen.faces.android.entity;

public class Draft
{
	public String	convId;
	public String	text;
	public String	profileId;
	public Integer	createTime	= -1;
	
	@Override
	public String toString()
	{
		return "MmsDrafts [convId=" + convId + ", text=" + text + ", profileId=" + profileId + ", createTime="
				+ createTime + "]";
	}
}
