/*
 * Holds one signature record: app and package names, a type value, a version, a virus name and
 * three two-dimensional byte arrays, all taken from the eight-argument constructor. The
 * no-argument form leaves every reference null and types zero. Only the four descriptive fields
 * have setters. toString prints those four and the virus name, but not the byte arrays.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvSignature;

public class DefaultAvSignature implements AvSignature {

	private String appName;
	private String packageName;
	private int types;
	private String version;

	private String virusName = null;
	private byte[][] md5 = null;
	private byte[][] sig_sha1 = null;
	private byte[][] dex_sha1 = null;

	public DefaultAvSignature(
			String appName,
			String packageName,
			int types,
			String version,
			String virusName,
			byte[][] Md5,
			byte[][] SigSha1,
			byte[][] DexSha1) {
		this.appName = appName;
		this.packageName = packageName;
		this.types = types;
		this.version = version;
		this.virusName = virusName;
		// The arrays are stored as passed, and the getters below return these same arrays, so
		// changes to them through either side are shared.
		this.md5 = Md5;
		this.sig_sha1 = SigSha1;
		this.dex_sha1 = DexSha1;
	}

	public DefaultAvSignature() {
		this(null, null, 0, null, null, null, null, null);
	}

	public String getAppName() {
		return this.appName;
	}

	@Override
	public String getPackageName(){
		return this.packageName;
	}

	@Override
	public int getTypes(){
		return this.types;
	}

	@Override
	public String getVersion() {
		return this.version;
	}
	
	public void setAppName(String name) {
		this.appName = name;
	}

	public void setPackageName(String name) {
		this.packageName = name;
	}

	public void setTypes(int types) {
		this.types = types;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String toString(){
		String info = "";

		info += "[AppName:" + this.appName + ", " +
				"PackageName:" + this.packageName + ", " +
				"Version:" + this.version + ", " +
				"virusName:" + this.virusName + ", " +
				"Types:" + types + "]";

		return info;
	}

	public String getVirusName(){
		return virusName;
	}
	public byte[][] getMd5(){
		return md5;
	};
	public byte[][] getSigSha1(){
		return sig_sha1;
	};
	public byte[][] getDexSha1(){
		return dex_sha1;
	};
}
