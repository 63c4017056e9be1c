/*
 * Contact UI message codes: the base 9010000 doubles as CONTACT_DATA_CHANGED, with the sync
 * results at +1 and +2.
 */
package com.quarovex.freeppmobile.android.manager.message;

public class ContactUiMessage {
	public static final int CONTACT_DATA_CHANGED = 9010000;
	public static final int SYNCONTACT_SUCCESS = CONTACT_DATA_CHANGED + 1;
	public static final int SYNCONTACT_ERROR = CONTACT_DATA_CHANGED + 2;
}
