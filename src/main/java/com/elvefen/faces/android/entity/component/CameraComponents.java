/*
 * A concrete component group with no fields of its own. Its CREATOR lets parcelled BaseComponents
 * data be rebuilt as a CameraComponents instance.
 */
package com.elvefen.faces.android.entity.component;

import android.os.Parcel;

public class CameraComponents extends BaseComponents {

    public CameraComponents(String id) {
        super(id);
    }

    /**
     * ver1 and ver2 pass through as the major and minor version.
     */
    public CameraComponents(String id, int ver1, int ver2, int compId, String type) {
        super(id, ver1, ver2, compId, type);
    }

    public CameraComponents(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<CameraComponents> CREATOR = new Creator<CameraComponents>() {
        @Override
        public CameraComponents createFromParcel(Parcel source) {
            return new CameraComponents(source);
        }

        @Override
        public CameraComponents[] newArray(int size) {
            return new CameraComponents[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates fully, so the layout matches BaseComponents.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
