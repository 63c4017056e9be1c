/*
 * Two-string bean with plain getters and setters and no checks; name and avatar both start null
 * until set.
 */
package com.elvefen.faces.android.entity.nim;

/**
 * The sender of broadcasts (a public account), one row of the broadcaster table: its name, which is
 * also the conversation id of its messages, and its avatar url.
 */
public class Broadcaster
{
	private String name;
	private String avatar;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}
}
