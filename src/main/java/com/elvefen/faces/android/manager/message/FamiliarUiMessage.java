/*
 * Two codes, 9110001 and 9110002, offset from the public base 9110000.
 */
package com.elvefen.faces.android.manager.message;

public class FamiliarUiMessage {
    public static final int MSG_BASE                = 9110000;
    public static final int MSG_NEW_FAMILIAR_WHAT   = MSG_BASE + 1;
    public static final int MSG_NO_FAMILIAR_WHAT    = MSG_BASE + 2;
}
