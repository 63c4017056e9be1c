/*
 * Passes all construction and Parcel writing to BaseRobot. Its own CREATOR makes unparcelling
 * produce a ZmerRobot rather than the base type. Because nothing extra is written, the private
 * Parcel constructor can hand the same Parcel straight to the base.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.entity.component.BaseComponents;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;

import java.util.List;

/**
 * Robot entity that adds nothing to {@link BaseRobot}.
 */
public class ZmerRobot extends BaseRobot
{
    public ZmerRobot()
    {
        super();
    }

    public ZmerRobot(String bundleId)
    {
        super(bundleId);
    }

    /**
     * Forwards all ten arguments unchanged and in the same order to the BaseRobot constructor.
     */
    public ZmerRobot(String bundleId, String titleColor, String backgroundColor, String language, String backgroundImageUrl, String logoImageUrl, String link, String adText, List<BaseComponents> arrayComp, MenuAction defaultMenu)
    {
        super(bundleId, titleColor, backgroundColor, language, backgroundImageUrl, logoImageUrl, link, adText, arrayComp, defaultMenu);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Nothing is appended after the base data. Any field added later would need a write here
        // and a matching read after super(in).
        super.writeToParcel(dest, flags);
    }

    /**
     * Private, so the only way in is through CREATOR.
     */
    private ZmerRobot(Parcel in)
    {
        super(in);
    }

    /**
     * Declared here so that Android uses it for this type and creates ZmerRobot instances, not
     * BaseRobot ones.
     */
    public static final Parcelable.Creator<ZmerRobot> CREATOR = new Parcelable.Creator<ZmerRobot>()
    {
        public ZmerRobot createFromParcel(Parcel source)
        {
            return new ZmerRobot(source);
        }

        public ZmerRobot[] newArray(int size)
        {
            return new ZmerRobot[size];
        }
    };
}
