/*
 * Contact-sync codes where the base 9010000 is itself the data-changed code, with success and
 * error at base plus one and two.
 */
package com.elvefen.faces.android.manager.message;

public class ContactUiMessage {
    public static final int CONTACT_DATA_CHANGED     = 9010000;
    
    public static final int SYNCONTACT_SUCCESS       = CONTACT_DATA_CHANGED + 1;
    public static final int SYNCONTACT_ERROR         = CONTACT_DATA_CHANGED + 2;
}
