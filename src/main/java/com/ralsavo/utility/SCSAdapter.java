/*
 * Declares a license check and a variadic cloud operation that implementers provide.
 */
package com.ralsavo.utility;

import android.content.Context;

public interface SCSAdapter {
	public boolean checkLicense(Context context);
	public Object  cloudImplement(Context context, Object... args);
}
