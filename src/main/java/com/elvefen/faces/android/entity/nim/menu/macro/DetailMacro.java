/*
 * Menu macro of type Detail: a click opens either a friend profile or a device detail screen for
 * the conversation, depending on the type Util.getIDType reports for its ID. Both paths build an
 * explicit Intent and start it from the given context.
 */
package com.elvefen.faces.android.entity.nim.menu.macro;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.smartconfig.DetailActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailMacro extends Macro {
    private String TAG = getClass().getSimpleName();

    public DetailMacro(String data) {
        super(data);
        this.mType = "Detail";
        // Runs parseData on the fresh JSON string; an instance restored from a Parcel skips this
        // and keeps only its type and data.
        parseData(data);
    }

    protected DetailMacro(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Macro> CREATOR = new Parcelable.Creator<Macro>() {
        @Override
        public Macro createFromParcel(Parcel in) {
            return new DetailMacro(in);
        }

        @Override
        public Macro[] newArray(int size) {
            return new DetailMacro[size];
        }
    };

    @Override
    public void performClick(Context context, String conId, String uId) {
        Print.d(TAG, "execute MacroAction-DetailMacro");
        int idType = Util.getIDType(conId);
        // IDs of type 23 open the friend info page instead of the device detail page
        if (idType == 23) {
            startFriendInfoActivity(context, conId);
        } else {
            startDetailActivity(context, conId, uId);
        }
    }

    @Override
    public void parseData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller passes conId as the robot id and uId as the group id, sent under the key.robot.id
     * and key.group.id extras.
     */
    private void startDetailActivity(Context context, String robotId, String groupId) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("key.robot.id", robotId);
        intent.putExtra("key.group.id", groupId);

        context.startActivity(intent);
    }


    /**
     * Looks up the base profile for accId through the NIM profile manager's DAO and hands that
     * object to FriendInfoActivity as the Profile extra.
     */
    private void startFriendInfoActivity(Context context, String accId) {
        Intent intent = new Intent(context, FriendInfoActivity.class);
        intent.putExtra("Profile", NIMProfileManager.getInstance().getProfileDao()
                .getBaseProfile(accId));

        context.startActivity(intent);
    }
}
