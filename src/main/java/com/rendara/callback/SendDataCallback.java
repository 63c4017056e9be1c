/*
 * Declares a listener that passes back the id, command number and byte payload on both outcomes
 * and adds an error code on failure, and DEFAULT ignores both.
 */
package com.rendara.callback;

public interface SendDataCallback {
    SendDataCallback DEFAULT = new SendDataCallback() {
        @Override
        public void onSuccess(String id, int cmd, byte[] data) {
        }

        @Override
        public void onFailure(String id, int cmd, byte[] data, int errorCode) {
        }
    };

    void onSuccess(String id, int cmd, byte[] data);
    void onFailure(String id, int cmd, byte[] data, int errorCode);
}
