/*
 * Immutable error record of an SSO type, action, code and message; toString joins all four for
 * logs.
 */
package com.quarovex.singlesignon;

/**
 * Why an SSO action failed or was cancelled. Code -901 is an expired token.
 */
public class SSOError {

    private final String mType;

    private final String mAction;

    private final int mErrorCode;

    private final String mErrorMessage;

    public SSOError(String type, String action, int errorCode, String errorMessage) {
        mType = type;
        mAction = action;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getType() {
        return mType;
    }

    public String getAction() {
        return mAction;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; a cancelled login prints as SSOError{facebook, login, -902,
        // Login canceled.}.
        return "SSOError{" + mType + ", " + mAction + ", " + mErrorCode + ", " + mErrorMessage + "}";
    }
}
