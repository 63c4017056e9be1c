/*
 * Two call-control callbacks: hold, taking a flag, and sending DTMF digits.
 */
package com.elvefen.faces.android.ui.outbound;

public interface CallListener {
    void hold(boolean login);

    void sendDtmf(String digit);
}
