/*
 * Serializable base for moment entries. It holds a picture index that starts at 0 and a list of
 * MomentType values that is set as a whole; the enum lists the kinds a moment can be tagged with.
 */
package com.elvefen.faces.android.entity.moment;

import java.io.Serializable;
import java.util.List;

public class BaseMoment implements Serializable {
    private static final long serialVersionUID = -3244387392365076699L;
    private int multiBigPictureIndex = 0;

    public int getMultiBigPictureIndex() {
        return multiBigPictureIndex;
    }

    public void setMultiBigPictureIndex(int multiBigPictureIndex) {
        this.multiBigPictureIndex = multiBigPictureIndex;
    }

    private List<MomentType> m_momentTypes;
    public void setMomentTypes(List<MomentType> types) {
        m_momentTypes = types;
    }
    public List<MomentType> getMomentTypes() {
        return m_momentTypes;
    }

    public static enum MomentType {TOP, MOMENT_SEND_FAIL, MOMENT_NOT_EACH_OTHER_FRIEND, TEXT, SINGLE_PICTURE, MULTI_PICTURE, AUDIO, VIDEO};
}
