/*
 * Holds an outbound route's id, name, description, link and two logo URLs. Setting either logo URL
 * also derives a local save path: SDCardUtil.IMAGE_PATH followed by the MD5 of the URL, so the
 * same URL always maps to the same file name.
 */
package com.elvefen.faces.android.entity;

import android.text.TextUtils;

import com.elvefen.faces.android.utility.Md5Util;
import com.elvefen.faces.android.utility.SDCardUtil;

public class OutboundRuleData
{

	private String mRouteId;
	private String mName;
	private String mDescription;
	private String mLogoUrl;
	private String mLogoSavePath;
	private String mLink;
	private String mSmallLogUrl;
	private String mSmallLogSavePath;

	public String getnRouteId()
	{
		return mRouteId;
	}

	public void setnRouteId(String mRouteId)
	{
		this.mRouteId = mRouteId;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String mDescription)
	{
		this.mDescription = mDescription;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String mName)
	{
		this.mName = mName;
	}

	public String getLogoUrl()
	{
		return mLogoUrl;
	}

	public void setLogoUrl(String mLogoUrl)
	{
		this.mLogoUrl = mLogoUrl;
		// A null or empty URL leaves whatever save path was derived earlier in place.
		if(!TextUtils.isEmpty(mLogoUrl)) {
			mLogoSavePath = ((SDCardUtil.IMAGE_PATH + Md5Util.getMD5(mLogoUrl)));
		}
	}
	
	public String getLogoSavePath() {
		// Returns "" rather than null when no path has been derived.
		return TextUtils.isEmpty(mLogoSavePath) ? "" : mLogoSavePath;
	}

	public String getLink()
	{
		return mLink;
	}
	
	public String getSmallLogUrl() {
		return mSmallLogUrl;
	}

	public void setSmallLogUrl(String smallLogUrl) {
		this.mSmallLogUrl = smallLogUrl;
		if(!TextUtils.isEmpty(mSmallLogUrl)) {
			// Same derivation as for the main logo; an empty URL leaves the earlier small-logo
			// path unchanged.
			mSmallLogSavePath = ((SDCardUtil.IMAGE_PATH + Md5Util.getMD5(mSmallLogUrl)));
		}
	}
	
	public String getSmallLogSavePath() {
		return TextUtils.isEmpty(mSmallLogSavePath) ? "" : mSmallLogSavePath;
	}

	public void setLink(String mLink)
	{
		this.mLink = mLink;
	}

	@Override
	public String toString()
	{
		// Lists only the route id, name, description, logo URL and link, comma-separated.
		return mRouteId + "," + mName + "," + mDescription + "," + mLogoUrl + "," + mLink;
	}

}
