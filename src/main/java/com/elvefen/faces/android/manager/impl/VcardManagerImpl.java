/*
 * Finds the friend profile that owns a phone number and builds the contact detail card from it,
 * with no cache: every call scans the current friend map again. findProfile does the matching for
 * all three public queries. It first matches the number with and without a leading '+', then
 * retries once with the number converted to E.164 using the current account's country code.
 * isExist and getVcardUiEntity answer at once from local profiles, while loadVcard only asks
 * NIMProfileManager for a fresh copy of that profile.
 */
package com.elvefen.faces.android.manager.impl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.entity.Device;
import com.elvefen.faces.android.entity.DeviceType;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.util.Map;
import java.util.Set;

/**
 * The cards (nickname, id, photo) of the app's users met by phone number, as the contact detail
 * screen asks for them. The older version kept them in its own vcard table; here the users are the
 * NIM friend profiles, so a number's card is the friend whose identities hold that number (E.164,
 * with or without the '+', or made from a local number), and loading a card asks the server for
 * that profile again.
 */
public class VcardManagerImpl {

    /**
     * Built eagerly when the class loads, so every caller of getInstances shares this one
     * stateless object.
     */
    private static final VcardManagerImpl instance = new VcardManagerImpl();

    public static VcardManagerImpl getInstances() {
        return instance;
    }

    /**
     * Returns null for an empty number, for no friend map, and for no match after the E.164 retry;
     * the first friend that matches wins.
     */
    private BaseProfile findProfile(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Strips one leading '+', so "+123" and "123" both become "123" and both stored forms can
        // be tried below.
        String bare = number.startsWith("+") ? number.substring(1) : number;
        Map<String, BaseProfile> friends = NIMProfileManager.getInstance().getCurrentFriendBaseProfiles();
        if (friends == null) {
            return null;
        }
        for (BaseProfile profile : friends.values()) {
            Set<String> identities = profile.getIdentityList();
            // Matching is exact on the whole identity string, so a number stored with spaces or
            // dashes does not match here.
            if (identities.contains(bare) || identities.contains("+" + bare)) {
                return profile;
            }
        }
        // A number in the phone book's or the local form is looked up again in its E.164 form,
        // made with the current account's country code.
        Account account = AccountManager.getInstance().getCurrentAccount();
        // A number that already starts with '+' is not converted again, so the recursive call
        // below always ends at this check and the recursion is at most one level deep.
        if (account == null || number.startsWith("+")) {
            return null;
        }
        String e164 = E164Util.getInstance().convertToE164(number, account.countryCode);
        // The retry runs only when the conversion produced a '+' form, so it always goes through
        // the early return above.
        return e164 != null && e164.startsWith("+") ? findProfile(e164) : null;
    }

    /**
     * Costs a full scan of the friend map, including the E.164 retry when nothing matches
     * directly.
     */
    public boolean isExist(String number) {
        return findProfile(number) != null;
    }

    /**
     * Does nothing for a number no friend holds; the refreshed profile is not returned here.
     */
    public void loadVcard(String number) {
        BaseProfile profile = findProfile(number);
        if (profile != null) {
            NIMProfileManager.getInstance().requestGetProfile(profile.getPid());
        }
    }

    /**
     * The number's card, or null when no friend holds the number. A friend whose profile id is a
     * device's (id type 13) is a Camtalk device.
     */
    public VcardUiEntity getVcardUiEntity(String number) {
        BaseProfile profile = findProfile(number);
        if (profile == null) {
            return null;
        }
        // The card is keyed by the number as the caller gave it, not by the E.164 form that may
        // have matched.
        VcardUiEntity vcard = new VcardUiEntity(number, profile.getNickname());
        vcard.setFreePPId(profile.getPid());
        vcard.setUserName(profile.getName());
        Device device = new Device();
        device.setDeviceType(Util.getIDType(profile.getPid()) == 13 ? DeviceType.CAMTALK : DeviceType.MOBILE);
        vcard.setDevice(device);
        return vcard;
    }

    /**
     * No card keeps a photo here (a friend's avatar is shown from its URL), so this is null; the
     * cards say so through isHavePhoto.
     */
    public Bitmap getVcardBitmap(String number) {
        return null;
    }
}
