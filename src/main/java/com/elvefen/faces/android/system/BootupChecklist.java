/*
 * Runs a one-off profile list sync at startup when a persisted setting flag asks for it.
 * setProfileRemovedChecking stores the flag as "1", and getInstance reads it into
 * flagRemoveProfile when the singleton is first created. doBootupCheck then registers this object
 * for HTTP UI callbacks and requests the profile sync. When the profile list response arrives, the
 * flag is stored as "0" and the listener is unregistered, so the next startup skips the sync.
 */
package com.elvefen.faces.android.system;

import com.elvefen.faces.android.entity.nim.Setting;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.manager.nim.NIMSettingManager;
import com.elvefen.faces.android.utility.Print;

public class BootupChecklist implements NIMHttpUICallbackListener {

    private static String TAG    = BootupChecklist.class.getSimpleName();

    private static BootupChecklist instance = null;

    public static String FLAG_REMOVE_PROFILE = "remove_profile";

    public boolean flagRemoveProfile = false;

    public static BootupChecklist getInstance() {
        if (instance == null) {
            instance = new BootupChecklist();

            // The flag is read only here, so a later setProfileRemovedChecking call does not
            // change flagRemoveProfile on an instance that already exists.
            instance.readSetting();
        }
        return instance;
    }

    public BootupChecklist() {

    }

    public static void setProfileRemovedChecking()  {
        NIMSettingManager.quickAddSetting(new Setting(FLAG_REMOVE_PROFILE, "1"));

        Print.d(TAG, "Registering to check Profile List while booting.");
    }

    public void readSetting() {
        Setting setting = NIMSettingManager.quickGetSetting(FLAG_REMOVE_PROFILE);
        if ("1".equals(setting.getValue()))  {
            flagRemoveProfile = true;
        }
    }

    public void doBootupCheck() {
        Print.d(TAG, "Do bootup checking.");

        if (flagRemoveProfile) {
            NIMHttpCallbackManager.getInstance().registUIListener(this);
            NIMProfileManager.getInstance().requestSyncProfilesData();
        }
    }

    @Override
    public void callBackUIListener(NIMReqResponse reqResopnse) {
        if (reqResopnse == null) {
            return;
        }

        // Request ids arrive as strings and are parsed here, so a non-numeric id throws
        // NumberFormatException.
        int reqId = Integer.valueOf(reqResopnse.getRequestId());

        // 10019: response to the profile sync request
        if (reqId == HttpUiMessage.TYPE_GET_PROFILE_LIST) {
            // Only the stored flag is reset; flagRemoveProfile stays true in memory, so calling
            // doBootupCheck again on this instance would request another sync.
            NIMSettingManager.quickAddSetting(new Setting(FLAG_REMOVE_PROFILE, "0"));
            NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
        }
    }
}
