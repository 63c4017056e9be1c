/*
 * A switch component that accepts any Object as its result value and adds no fields. Parcelling
 * goes entirely through BaseComponent, and the CREATOR rebuilds the data as a SwitchComponent.
 */
package com.elvefen.faces.android.entity.component;

import android.os.Parcel;

public class SwitchComponent extends BaseComponent {

    public SwitchComponent(String name, String resultType, Object resultValue, String control) {
        super(name,resultType,resultValue,control);
    }
    public SwitchComponent(Parcel parcel){
        super(parcel);
    }

    public static final Creator<SwitchComponent> CREATOR = new Creator<SwitchComponent>() {
        @Override
        public SwitchComponent createFromParcel(Parcel source) {
            return new SwitchComponent(source);
        }

        @Override
        public SwitchComponent[] newArray(int size) {
            return new SwitchComponent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegating keeps the layout identical to the base, so the base Parcel constructor can read
     * it back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
    }
}
