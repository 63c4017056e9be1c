/*
 * Holds an identity string with an int verification flag. It is parceled as the string followed by
 * the int and printed as JSON by toString.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class Identity implements Parcelable{
	
	private static final String IDENTITY = "identity";
	private static final String IS_VERIFIED = "isVerified";
	
	private String identity;
	private int isVerified;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public Identity(String identity, int isVerified) {
		super();
		this.identity = identity;
		this.isVerified = isVerified;
	}
	
	public String getIdentity() {
		return identity;
	}
	public void setIdentity(String identity) {
		this.identity = identity;
	}
	public int getIsVerified() {
		return isVerified;
	}
	public void setIsVerified(int isVerified) {
		this.isVerified = isVerified;
	}
	
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(identity);
		out.writeInt(isVerified);
	}
	
	public static final Parcelable.Creator<Identity> CREATOR = new Creator<Identity>() {

		@Override
		public Identity createFromParcel(Parcel source) {
			Identity identity = new Identity(source);
			return identity;
		}

		@Override
		public Identity[] newArray(int size) {
			return new Identity[size];
		}
	};
	
	/**
	 * Fields are filled by readFromParcel, which reads the string and then the int to match
	 * writeToParcel. readFromParcel can also refill an existing instance.
	 */
	public Identity(Parcel source) {
		readFromParcel(source);
	}

	public void readFromParcel(Parcel source) {
		identity = source.readString();
		isVerified = source.readInt();
	}
	
	/**
	 * Compares by identity with another Identity or a MyProfile; any other type throws
	 * ClassCastException. A null identity on the other side throws NullPointerException.
	 */
	@Override
	public boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (object instanceof Identity) {
            String id = ((Identity) object).getIdentity();

            return id.equals(getIdentity());
        } else {
            String id = ((MyProfile) object).getIdentity();

            return id.equals(getIdentity());
        }
    }
	
	@Override
	public String toString() {
		// For identity "abc" and flag 1 this gives {"identity":"abc","isVerified":1}. A null
		// identity drops that key, because put with a null value removes the name. On
		// JSONException an error is logged and whatever was already put is returned.
		JSONObject json = new JSONObject();
		try {
			json.put(IDENTITY, identity);
			json.put(IS_VERIFIED, isVerified);
		} catch (JSONException e) {
			Print.e("Account", "data error");
		}
		return json.toString();
	}
	
	
	
}
