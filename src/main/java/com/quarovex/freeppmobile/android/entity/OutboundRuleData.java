/*
 * Describes one outbound route: its ID, name, description, link, and a large and a small logo URL.
 * Each logo URL setter also derives a local save path by appending the URL's MD5 to IMAGE_PATH. As
 * a result, a given URL always maps to the same file, and the two save-path getters return an
 * empty string rather than null.
 */
package com.quarovex.freeppmobile.android.entity;

import android.text.TextUtils;

import com.quarovex.freeppmobile.android.utility.Md5Util;

public class OutboundRuleData {
	private String mRouteId;
	private String mDescription;
	private String mName;
	private String mLogoUrl;
	private String mLink;
	private String mLogoSavePath;
	
	private String mSmallLogUrl;
	private String mSmallLogSavePath;
	public String getnRouteId() {
		return mRouteId;
	}
	public void setnRouteId(String nRouteId) {
		this.mRouteId = nRouteId;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getLogoUrl() {
		return mLogoUrl;
	}
	public void setLogoUrl(String logoUrl) {
		// Setting a non-empty URL also sets the save path to IMAGE_PATH plus the URL's MD5. An
		// empty or null URL leaves any earlier save path in place.
		this.mLogoUrl = logoUrl;
		if (!TextUtils.isEmpty(logoUrl)) {
			this.mLogoSavePath = ConvMMSConstant.IMAGE_PATH
					+ Md5Util.getMD5(logoUrl);
		}
	}
	
	public String getLogoSavePath() {
		// Returns "" instead of null when no logo URL has been set.
		return TextUtils.isEmpty(mLogoSavePath) ? "" : mLogoSavePath;
	}
	
	public String getLink() {
		return mLink;
	}
	
	public String getSmallLogUrl() {
		return mSmallLogUrl;
	}
	public void setSmallLogUrl(String smallLogUrl) {
		this.mSmallLogUrl = smallLogUrl;
		if (!TextUtils.isEmpty(smallLogUrl)) {
			// The small logo uses the same IMAGE_PATH plus MD5 scheme as the large logo, so the
			// two differ only when their URLs differ.
			this.mSmallLogSavePath = ConvMMSConstant.IMAGE_PATH
					+ Md5Util.getMD5(smallLogUrl);
		}
	}
	
	
	public String getSmallLogSavePath() {
		return TextUtils.isEmpty(mSmallLogSavePath) ? "" : mSmallLogSavePath;
	}
	public void setLink(String link) {
		this.mLink = link;
	}
	
	@Override
	public String toString() {
		// The logo save paths and the small logo URL are left out of this text.
		return new StringBuilder().append(mRouteId).append(",").append(mName)
				.append(",").append(mDescription).append(",").append(mLogoUrl)
				.append(",").append(mLink).toString();
	}
}
