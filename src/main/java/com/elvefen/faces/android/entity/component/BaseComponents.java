/*
 * Groups components under a string id, together with a major/minor version pair, a numeric
 * component id and a type string, and parcels the whole group. The components sit in a list that
 * addComponent recreates when it has been set to null. Reading from a Parcel follows the order
 * writeToParcel uses: id, list, version, component id, type. Concrete subclasses provide the
 * CREATOR.
 */
package com.elvefen.faces.android.entity.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseComponents implements Parcelable {

    private String mRid;
    private CompVer mCompVer;
    private int mCompId;
    private String mType;
    private List<BaseComponent> mBaseComponentList;

    /**
     * Only the id is given here, so the version starts at 0.0, the component id at 0 and the type
     * at null.
     */
    public BaseComponents(String id) {
        mRid = id;
        mCompVer = new CompVer();
        mBaseComponentList = new ArrayList<BaseComponent>();
    }

    /**
     * ver and ver2 become the major and minor parts of the version; for example, (1, 2) gives
     * major 1 and minor 2.
     */
    public BaseComponents(String id, int ver, int ver2, int compId, String type) {
        mRid = id;
        mBaseComponentList = new ArrayList<BaseComponent>();
        mCompVer = new CompVer(ver, ver2);
        mCompId = compId;
        mType = type;
    }

    public BaseComponents(Parcel parcel) {
        mRid = parcel.readString();
        // readArrayList finds each element's concrete class by name through this loader. Each
        // stored element class therefore needs its own CREATOR, as ButtonComponent and
        // SwitchComponent have.
        mBaseComponentList = parcel.readArrayList(BaseComponent.class.getClassLoader());
        mCompVer = parcel.readParcelable(CompVer.class.getClassLoader());
        mCompId = parcel.readInt();
        mType = parcel.readString();
    }

    public String getRid() {
        return mRid;
    }

    public void setRid(String rid) {
        this.mRid = rid;
    }

    public List<BaseComponent> getBaseComponentList() {
        return mBaseComponentList;
    }

    public void setBaseComponentList(List<BaseComponent> baseComponentList) {
        this.mBaseComponentList = baseComponentList;
    }

    /**
     * The null check covers a list that was cleared through setBaseComponentList(null).
     */
    public void addComponent(BaseComponent component) {
        if (mBaseComponentList == null) {
            mBaseComponentList = new ArrayList<BaseComponent>();
        }
        mBaseComponentList.add(component);
    }

    public CompVer getCompVer() {
        return mCompVer;
    }

    public void setCompVer(CompVer compVer) {
        this.mCompVer = compVer;
    }

    /**
     * Wraps the two numbers in a new CompVer, replacing the current one rather than updating it.
     */
    public void setCompVer(int major, int minor) {
        setCompVer(new CompVer(major, minor));
    }

    public int getCompId() {
        return mCompId;
    }

    public void setCompId(int compId) {
        this.mCompId = compId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Major and minor are written and read as two ints, in that order.
     */
    public static class CompVer implements Parcelable {
        private int mMajor;
        private int mMinor;

        public CompVer() {
        }

        public CompVer(int major, int minor) {
            this.mMajor = major;
            this.mMinor = minor;
        }

        public CompVer(Parcel parcel) {
            mMajor = parcel.readInt();
            mMinor = parcel.readInt();
        }

        public int getMajor() {
            return mMajor;
        }

        public void setMajor(int major) {
            this.mMajor = major;
        }

        public int getMinor() {
            return mMinor;
        }

        public void setMinor(int minor) {
            this.mMinor = minor;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mMajor);
            dest.writeInt(mMinor);
        }

        public static final Creator<CompVer> CREATOR = new Creator<CompVer>() {
            @Override
            public CompVer createFromParcel(Parcel source) {
                return new CompVer(source);
            }

            @Override
            public CompVer[] newArray(int size) {
                return new CompVer[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRid);
        // writeList writes each element together with its class name, and readArrayList in the
        // Parcel constructor depends on that.
        dest.writeList(mBaseComponentList);
        dest.writeParcelable(mCompVer, flags);
        dest.writeInt(mCompId);
        dest.writeString(mType);
    }
}
