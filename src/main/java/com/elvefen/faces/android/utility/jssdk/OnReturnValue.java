/*
 * Single-method listener; implementers receive each returned string through onValue.
 */
package com.elvefen.faces.android.utility.jssdk;

/*
Callback for returning a value to javascript
 */
public interface OnReturnValue {
	public void onValue(String value);
}
