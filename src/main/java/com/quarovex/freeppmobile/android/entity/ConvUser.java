/*
 * Links a phone number and a freepp id to a conversation id. The Indexable key is the number, and
 * toString prints all three fields in bracket form.
 */
package com.quarovex.freeppmobile.android.entity;

import com.quarovex.freeppmobile.android.db.dao.Indexable;

public class ConvUser implements Indexable {

    public String convId;
    public String number;
    public String freeppId;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ConvUser [");
        builder.append("convId=");
        builder.append(convId);
        builder.append(", ");
        builder.append("number=");
        builder.append(number);
        builder.append(", ");
        builder.append("freeppId=");
        builder.append(freeppId);
        builder.append("]");

        return builder.toString();
    }

	@Override
	public String getKey() {
		return number;
	}
}
