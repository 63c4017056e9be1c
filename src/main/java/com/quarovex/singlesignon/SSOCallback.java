/*
 * Called with the provider's data on success, or with an SSOError on failure or cancel.
 */
package com.quarovex.singlesignon;

/**
 * Outcome of an SSO action ("login", "logout" or "refresh.token").
 */
public interface SSOCallback {

    void onSuccess(SSOData data);

    void onFailed(SSOError error);

    void onCancel(SSOError error);
}
