/*
 * Describes one signature entry: virus name, int types, app name, package name and version.
 */
package com.ralsavo.antivirus.sdk.av;

public interface AvSignature {
	String getVirusName();
	
	int getTypes();
	
	String getAppName();
	
	String getPackageName();
	
	String getVersion();
}
