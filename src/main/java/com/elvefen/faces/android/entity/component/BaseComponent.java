/*
 * Holds one named component with a control string, a ComponentResult and a Definition, and
 * flattens them into an Android Parcel and back. The Parcel constructor reads the fields in the
 * order writeToParcel writes them: name, control, result, then definition. Either side can only
 * change together with the other. Concrete subclasses supply the CREATOR the framework needs to
 * rebuild an instance.
 */
package com.elvefen.faces.android.entity.component;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseComponent implements Parcelable {

    private String mName;
    private String mControl;
    private ComponentResult mComponentResult;
    private Definition mDefinition;

    /**
     * Both nested objects are created up front, so their getters return non-null objects until a
     * setter replaces them.
     */
    public BaseComponent() {
        mDefinition = new Definition();
        mComponentResult = new ComponentResult();
    }

    public BaseComponent(String name, String resultType, Object resultValue, String control) {
        mName = name;
        mControl = control;
        mComponentResult = new ComponentResult(resultType, resultValue);
        mDefinition = new Definition();
    }

    public BaseComponent(Parcel parcel) {
        mName = parcel.readString();
        mControl = parcel.readString();
        mComponentResult = parcel.readParcelable(ComponentResult.class.getClassLoader());
        mDefinition = parcel.readParcelable(Definition.class.getClassLoader());
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getControl() {
        return mControl;
    }

    public void setControl(String control) {
        this.mControl = control;
    }

    public ComponentResult getComponentResult() {
        return mComponentResult;
    }

    public void setComponentResult(ComponentResult componentResult) {
        this.mComponentResult = componentResult;
    }

    public Definition getDefinition() {
        return mDefinition;
    }

    public void setDefinition(Definition definition) {
        this.mDefinition = definition;
    }

    /**
     * Carries no fields: writeToParcel writes nothing and the Parcel constructor reads nothing, so
     * a round trip yields an empty instance.
     */
    public static class Definition implements Parcelable {
        public Definition() {
        }

        public Definition(Parcel parcel) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<Definition> CREATOR = new Creator<Definition>() {
            @Override
            public Definition createFromParcel(Parcel source) {
                return new Definition(source);
            }

            @Override
            public Definition[] newArray(int size) {
                return new Definition[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mControl);
        // writeParcelable records the class name before the content, which is why the Parcel
        // constructor passes a class loader to readParcelable.
        dest.writeParcelable(mComponentResult, flags);
        dest.writeParcelable(mDefinition, flags);
    }


}
