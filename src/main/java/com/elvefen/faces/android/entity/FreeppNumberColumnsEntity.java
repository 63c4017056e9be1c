/*
 * Holds one row of number data: number, id, nickname, profile version, device type and capability.
 * QUERY_ARGS lists the matching column names.
 */
package com.elvefen.faces.android.entity;

public class FreeppNumberColumnsEntity
{

	/**
	 * The six names correspond one-to-one, in the same order, to the six fields declared below.
	 */
	public static final String[]	QUERY_ARGS	= new String[] { 
		"number",
		"freeppid",
		"nickname",
		"profile_version",
		"devices_type",
		"capability" };

	private String					number;
	private String					freeppID;
	private String					nickname;
	private int						profileVer;
	private int						deviceType;
	private int						capabilety;

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getFreeppID()
	{
		return freeppID;
	}

	public void setFreeppID(String freeppID)
	{
		this.freeppID = freeppID;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public int getProfileVer()
	{
		return profileVer;
	}

	public void setProfileVer(int profileVer)
	{
		this.profileVer = profileVer;
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(int deviceType)
	{
		this.deviceType = deviceType;
	}

	public int getCapabilety()
	{
		return capabilety;
	}

	public void setCapabilety(int capabilety)
	{
		this.capabilety = capabilety;
	}
}
