/*
 * Pairs a type string with a value of any type. It implements Parcelable, but writeToParcel writes
 * nothing and the Parcel constructor reads nothing. An instance rebuilt from a Parcel therefore
 * has a null type and value.
 */
package com.elvefen.faces.android.entity.component;

import android.os.Parcel;
import android.os.Parcelable;

public class ComponentResult implements Parcelable {
    private String mType;
    private Object mValue;

    public ComponentResult(){
    }

    public ComponentResult(String type, Object value){
        mType = type;
        mValue = value;
    }

    /**
     * Reads nothing, which matches the empty writeToParcel and keeps the two in step.
     */
    public ComponentResult(Parcel parcel){
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        this.mValue = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<ComponentResult> CREATOR = new Creator<ComponentResult>() {
        @Override
        public ComponentResult createFromParcel(Parcel source) {
            return new ComponentResult(source);
        }

        @Override
        public ComponentResult[] newArray(int size) {
            return new ComponentResult[size];
        }
    };

}
