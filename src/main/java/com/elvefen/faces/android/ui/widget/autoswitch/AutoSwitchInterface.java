/*
 * Contract for widgets that recolor themselves by a ProfileResourceDefined.Type.
 */
package com.elvefen.faces.android.ui.widget.autoswitch;

import com.elvefen.faces.android.utility.ProfileResourceDefined;

public interface AutoSwitchInterface {

	public void setProfileChangeType(ProfileResourceDefined.Type type);
}
