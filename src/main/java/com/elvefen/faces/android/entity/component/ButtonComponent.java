/*
 * A button component that adds no fields to BaseComponent and takes its result value as a String.
 * Its CREATOR lets the Parcel framework rebuild parcelled data as a ButtonComponent.
 */
package com.elvefen.faces.android.entity.component;

import android.os.Parcel;

public class ButtonComponent extends BaseComponent {

    public ButtonComponent(String name, String resultType, String resultValue, String control) {
        super(name, resultType, resultValue, control);
    }

    public ButtonComponent(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<ButtonComponent> CREATOR = new Creator<ButtonComponent>() {
        @Override
        public ButtonComponent createFromParcel(Parcel source) {
            return new ButtonComponent(source);
        }

        @Override
        public ButtonComponent[] newArray(int size) {
            return new ButtonComponent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is nothing extra to write, so the parcel layout is exactly the base one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
