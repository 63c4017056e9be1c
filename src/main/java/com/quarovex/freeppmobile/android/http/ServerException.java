/*
 * Checked exception for server failures, with constructors for no message or a detail message.
 */
package com.quarovex.freeppmobile.android.http;

public class ServerException extends Exception {

    private static final long serialVersionUID = 2679523559077727656L;

    public ServerException() {
        super();
    }

    public ServerException(String detailMessage) {
        super(detailMessage);
    }

}
