/*
 * Pairs the identity fields inherited from BaseProfile with a UserInvitationReceivedSetting that
 * holds the invitation details. It offers a reflective text dump, a JSON export that merges fields
 * from both objects, and a Parcel round trip. In that round trip the setting travels as a nested
 * Parcelable.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.utility.Print;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInvitationReceivedProfile extends BaseProfile implements Parcelable
{
    // extention info
    private UserInvitationReceivedSetting   userInvitationReceivedSetting;

    public UserInvitationReceivedProfile()
    {
        super();
        // A fresh instance gets an empty setting, so toJsonString can read from it without a null
        // setting.
        userInvitationReceivedSetting = new UserInvitationReceivedSetting();
    }

    /**
     * The setting is stored as passed, not copied. If it is null, toJsonString will throw a
     * NullPointerException when it reaches the setting getters.
     */
    public UserInvitationReceivedProfile(BaseProfile baseProfile, UserInvitationReceivedSetting userInvitationReceivedSetting)
    {
        super();
        this.pid = baseProfile.pid;
        this.name = baseProfile.name;
        this.nickname = baseProfile.nickname;
        this.locale = baseProfile.locale;
        this.avatarUrl = baseProfile.avatarUrl;
        this.avatarVersion = baseProfile.avatarVersion;
        this.userInvitationReceivedSetting = userInvitationReceivedSetting;
    }
    
    /**
     * The setting object is shared with source, because the getter returns the field itself, so
     * changes to it show through both profiles.
     */
    public UserInvitationReceivedProfile(UserInvitationReceivedProfile source)
    {
        super();
        this.pid = source.pid;
        this.name = source.name;
        this.nickname = source.nickname;
        this.locale = source.locale;
        this.avatarUrl = source.avatarUrl;
        this.avatarVersion = source.avatarVersion;
        this.userInvitationReceivedSetting = source.getUserInvitationReceivedSetting();
    }

    public UserInvitationReceivedSetting getUserInvitationReceivedSetting()
    {
        return userInvitationReceivedSetting;
    }

    public void setUserInvitationReceivedSetting(UserInvitationReceivedSetting userInvitationReceivedSetting)
    {
        this.userInvitationReceivedSetting = userInvitationReceivedSetting;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        // Uses the platform line separator, so the output differs between systems.
        String NEW_LINE = System.getProperty("line.separator");

        // getClass() is the runtime class, so a subclass would print its own name and its own
        // declared fields.
        result.append(this.getClass().getName());
        result.append(" Object {");
        result.append(NEW_LINE);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = this.getClass().getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields)
        {
            // Each field goes on its own indented line, as name, ": " and then the value.
            result.append("  ");
            try
            {
                result.append(field.getName());
                result.append(": ");
                //requires access to private field:
                result.append(field.get(this));
            }
            catch (IllegalAccessException ex)
            {
                // If access fails, the name and ": " are already appended, so that line shows no
                // value and the loop goes on to the next field.
                System.out.println(ex);
            }
            result.append(NEW_LINE);
        }
        result.append("}");

        return result.toString();
    }

    public String toJsonString()
    {
        JSONObject obj = new JSONObject();
        try
        {
            // The JSON combines the invitation's myProfileId and msg with the profile fields; the
            // nickname uses the key "nick". With Android's JSONObject, putting a null value
            // removes the key, so null fields are simply absent. If a JSONException occurs, it is
            // logged, and whatever keys were added before it are still returned.
            obj.put("myProfileId", this.userInvitationReceivedSetting.getMyProfileId());
            obj.put("pid", this.pid);
            obj.put("name", this.name);
            obj.put("nick", this.nickname);
            obj.put("locale", this.locale);
            obj.put("avatar_url", this.avatarUrl);
            obj.put("avatar_version", this.avatarVersion);
            obj.put("msg", this.userInvitationReceivedSetting.getMsg());
        }
        catch (JSONException e)
        {
            Print.e("Account", "data error");
        }
        return obj.toString();
    }

    // =============================FOR PARCELABLE=============================
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of these six strings and the setting must match readFromParcel exactly.
        dest.writeString(this.pid);
        dest.writeString(this.name);
        dest.writeString(this.nickname);
        dest.writeString(this.locale);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.avatarVersion);
        // writeParcelable records the setting's class name before its contents, and the
        // readParcelable call at the end of readFromParcel uses a class loader to resolve that
        // name.
        dest.writeParcelable(this.userInvitationReceivedSetting, flags);
    }

    /**
     * Public so that an existing instance can be refilled from a Parcel; the Parcel constructor
     * also delegates here.
     */
    public void readFromParcel(Parcel source)
    {
        this.pid = source.readString();
        this.name = source.readString();
        this.nickname = source.readString();
        this.locale = source.readString();
        this.avatarUrl = source.readString();
        this.avatarVersion = source.readString();
        this.userInvitationReceivedSetting = (UserInvitationReceivedSetting) source
            .readParcelable(getClass().getClassLoader());
    }

    protected UserInvitationReceivedProfile(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Android uses this to rebuild profiles from a Parcel and to size arrays of them.
     */
    public static final Creator<UserInvitationReceivedProfile> CREATOR = new Creator<UserInvitationReceivedProfile>()
    {
        public UserInvitationReceivedProfile createFromParcel(Parcel source)
        {
            return new UserInvitationReceivedProfile(source);
        }

        public UserInvitationReceivedProfile[] newArray(int size)
        {
            return new UserInvitationReceivedProfile[size];
        }
    };
}
