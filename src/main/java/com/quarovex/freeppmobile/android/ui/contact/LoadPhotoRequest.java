/*
 * Names one photo load by an id and a source type, where the source type is the contact-database
 * constant or the card-database constant. Equality and hashing use both fields, so two requests
 * with the same id and type compare equal and hash alike.
 */
package com.quarovex.freeppmobile.android.ui.contact;

public class LoadPhotoRequest {

    public static final int TYPE_LOAD_FROM_CONTACT_DB = 1000;
    public static final int TYPE_LOAD_FROM_FREEPP_CARD_DB = 2000;

    private long requestId;
    private int requestType;

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public LoadPhotoRequest(long requestId, int requestType) {
        this.requestId = requestId;
        this.requestType = requestType;
    }

    @Override
    public boolean equals(Object o) {
        LoadPhotoRequest request = (LoadPhotoRequest) o;
        // A null argument casts without error and then fails the null check, so the result is
        // false.
        return (null != request && this.requestId == request.requestId && this.requestType == request.requestType);
    }

    @Override
    public int hashCode() {
        // The type is added to the id and the sum is truncated to int. For example, id 5 with type
        // 1000 gives 1005.
        return (int) (this.requestType + this.requestId);
    }
}
