/*
 * Signals AV_UNSUPPORTED_SIG_VER and keeps both version numbers for the caller. getErrMsg appends
 * them, for example "... Supported version: 5, signature version: 7."
 */
package com.ralsavo.antivirus.sdk.av;

import android.annotation.SuppressLint;

public class AvUnsupportedSignatureVersionException extends AvException {
    private int sigVer;
    private int supportedVer;

    /**
     * The second argument is stored as supportedVer.
     */
    public AvUnsupportedSignatureVersionException(int sigVer, int currentVer) {
        super(AvErrorType.AV_UNSUPPORTED_SIG_VER);
        this.sigVer = sigVer;
        this.supportedVer = currentVer;
    }
    
    /**
     * Only getErrMsg includes the numbers. getMessage keeps the superclass text, which has neither
     * version.
     */
    @SuppressLint("Assert")
	@Override
	public String getErrMsg(){
		return errType.getDescription() 
				+ " Supported version: " 
				+ supportedVer + ", signature version: " + sigVer + ".";
	}

	public int getSigVer() {
		return sigVer;
	}

	public int getSupportedVer() {
		return supportedVer;
	}
}
