/*
 * Keeps the signed-in user's account and login identities, backed by the account and identity DAOs
 * and the app config. Account reads go to the DAO each time, while identities are loaded once into
 * an in-memory map that later reads, adds and removals share. That map is dropped on the logout
 * notification or when all identity data is deleted, so the next read reloads it from the
 * database. Profile-id, password and property changes query the current account, change it, then
 * write the changed fields back under its uid. The class also starts a background contact upload
 * and reports the sign-in type stored in config.
 */
package com.elvefen.faces.android.manager.nim;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.nimdao.NIMAccountDao;
import com.elvefen.faces.android.db.nimdao.NIMIdentityDao;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.entity.nim.Identity;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.SystemNotificationMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton. It registers itself as a callback for system notifications on creation, so the
 * identity cache can be cleared on logout.
 */
public class NIMAccountManager implements Handler.Callback {

    /**
     * Sign-in type values compared against the "key.cur.account.type" config entry by the static
     * is...Account checks at the end of the class.
     */
    public static final String GOOGLE = "google";
    public static final String FB = "facebook";
    public static final String EMAIL = "email";
    public static final String MOBILE = "mobile";
    public static final String WECHAT = "wechat";
    public static final String QQ = "qq";


    private static final String TAG = NIMAccountManager.class.getSimpleName();
    private static NIMAccountManager instance = null;

    private final Object m_lock = new Object();

    private NIMAccountDao mAccountDao;
    private NIMIdentityDao mIdentityDao;

    /**
     * Lazily filled cache keyed by identity string. It stays null until the first
     * getCurrentIdentities call and is reset to null by cleanData and deleteAllIdentityData.
     */
    private Map<String, Identity> identities;

    private NIMAccountManager() {
        UiEventCenter.subscribe("SYSTEM_NOTIFICATION_TOPIC", this);
    }

    public static NIMAccountManager getInstance() {
        if (instance == null) {
            instance = new NIMAccountManager();
        }
        return instance;
    }

    public NIMAccountDao getAccountDao() {
        if (this.mAccountDao == null) {
            this.mAccountDao = new NIMAccountDao();
        }
        return this.mAccountDao;
    }

    public NIMIdentityDao getIdentityDao() {
        if (this.mIdentityDao == null) {
            this.mIdentityDao = new NIMIdentityDao();
        }
        return this.mIdentityDao;
    }

    // 返回當前的Account
    public NIMAccount getCurrentAccount() {
        return getAccountDao().queryAccount();
    }

    /**
     * Looks the account up by the uid stored under "key.cur.account.e164" rather than taking the
     * DAO's default account, and returns null when that key is absent.
     */
    public Account getCurrentAccountFreePP() {
        String currentE164 = Freepp.getConfig().getString("key.cur.account.e164", null);
        if (currentE164 == null) {
            Print.i(TAG, "getCurrentAccount currentE164 is null.");
            return null;
        }
        Account account = getAccountDao().queryAccount(currentE164);
        Print.e(TAG, "測試返回的"+account);
        return account;

    }

    /**
     * Sets the password on a freshly queried account, then updates the stored row for the uid of a
     * second query. It succeeds only when that uid is non-empty and the DAO reports a result of 0
     * or more. It expects a current account to exist.
     */
    public boolean changeLocalUserPassword(String password) {

        boolean success = false;
        getCurrentAccount().setPassword(password);
        String currentE164 = getCurrentAccount().getUid();
        if (!TextUtils.isEmpty(currentE164)) {
            int changePSWResult = getAccountDao().updateUserPassword(currentE164, password);
            if (changePSWResult >= 0) {
                success = true;
            }
        } else {
            Print.i(TAG, "changeLocalUserPassword currentE164 is null.");
        }

        return success;
    }

    // 保存Account
    public boolean saveAccount(NIMAccount account) {
        return getAccountDao().addAccount(account);
    }

    public boolean saveAccount(String uid, String password, String sn, String profileIds, String identity) {
        NIMAccount account = new NIMAccount(uid, password, sn, profileIds, identity);
        return getAccountDao().addAccount(account);
    }

    public boolean saveAccount(String uid, String password, String sn, String profileIds, String identity,
                               String gender, String birthday, String interest, String education, String locale, String marriage, String company) {
        NIMAccount account = new NIMAccount(uid, password, sn, profileIds, identity,
                gender, birthday, interest, education, locale, marriage, company);
        return getAccountDao().addAccount(account);
    }

    /**
     * Copies every field of the current account into a new record whose uid is the given E164 and
     * stores it. It returns false without writing when there is no current account.
     */
    public boolean getCurrentAccountAndSaveAccount(String E164) {
        NIMAccount account = getCurrentAccount();
        if (account == null) {
            return false;
        }
        NIMAccount nimAccount = new NIMAccount(E164, account.getPassword(), account.getProfileId(), account.getAllProfileId(), account.getIdentity(),
                account.getGender(), account.getBirthday(), account.getInterest(), account.getEducation(), account.getLocale(), account.getMarriage(), account.getCompany());
        return getAccountDao().addAccount(nimAccount);
    }

    // 新增profile id
    public boolean addProfileId(String profileId) {
        // Changes the profile-id list on the queried account object, then persists the whole
        // combined list for that uid; any DAO result of 0 or more counts as success.
        NIMAccount currentAccount = getCurrentAccount();
        currentAccount.addOneProfileId(profileId);
        int result = getAccountDao().updateAllProfileId(currentAccount.getUid(), currentAccount.getAllProfileId());
        return result >= 0 ? true : false;
    }

    // 刪除profile id
    public boolean removeProfileId(String profileId) {
        NIMAccount currentAccount = getCurrentAccount();
        currentAccount.removeOneProfileId(profileId);
        int result = getAccountDao().updateAllProfileId(currentAccount.getUid(), currentAccount.getAllProfileId());
        return result >= 0 ? true : false;
    }

    // 刪除一筆Account
    public boolean deleteAccountData(String username) {
        return getAccountDao().deleteAccountByUid(username);
    }

    // 刪除全部Account
    public boolean deleteAllAccountData() {
        return getAccountDao().deleteAllData();
    }

    /**
     * Loads from the identity table on first use, then returns the same map instance, so callers
     * that change it also change the cache.
     */
    public Map<String, Identity> getCurrentIdentities() {
        if (this.identities == null) {
            this.identities = getAllIdentities();
        }
        return identities;
    }

    // 儲存Identity
    public boolean addIdentity(Identity identity) {
        // The cache is updated before and regardless of the insert result, keyed by the identity
        // string, so an existing entry with the same key is replaced.
        getCurrentIdentities().put(identity.getIdentity(), identity);
        return getIdentityDao().insertIdentity(identity);
    }

    public boolean removeIdentity(Identity identity) {
        getCurrentIdentities().remove(identity.getIdentity());
        return getIdentityDao().deleteIdentity(identity.getIdentity());
    }

    // 取得Identity
    public Identity getIdentity(String identityStr) {
        return (Identity) getCurrentIdentities().get(identityStr);
    }

    // 取得所有Identity
    public Map<String, Identity> getAllIdentities() {
        // Builds a fresh map each call. LinkedHashMap keeps the DAO's row order, and a later row
        // with a duplicate identity string overwrites an earlier one.
        List<Identity> identityList = getIdentityDao().queryAll();
        Map<String, Identity> identitiesMap = new LinkedHashMap<String, Identity>();
        for (Identity identity : identityList) {
            identitiesMap.put(identity.getIdentity(), identity);
        }
        return identitiesMap;
    }

    // 取得Email帳號Identity
    public Identity getEmailIdentity() {
        Identity emailIdentity = null;
        // Classifies by the presence of "@" and, with no break, returns the last matching entry in
        // insertion order, or null if none matches.
        for (Map.Entry<String, Identity> entry : getCurrentIdentities().entrySet()) {
            Identity identity = entry.getValue();
            if (identity.getIdentity().contains("@")) {
                emailIdentity = identity;
            }
        }
        return emailIdentity;
    }

    // 取得手機號碼Identity
    public Identity getPhoneIdentity() {
        Identity phoneIdentity = null;
        // Any identity without "@" counts here; the last such entry in insertion order wins, and
        // null comes back when every identity contains "@".
        for (Map.Entry<String, Identity> entry : getCurrentIdentities().entrySet()) {
            Identity identity = entry.getValue();
            if (!identity.getIdentity().contains("@")) {
                phoneIdentity = identity;
            }
        }
        return phoneIdentity;
    }

    /**
     * Removes by identity string from both the cache and the table; the return value reflects only
     * the table deletion.
     */
    public boolean deleteIdentityData(String username) {
        getCurrentIdentities().remove(username);
        return getIdentityDao().deleteIdentity(username);
    }

    public boolean deleteAllIdentityData() {
        getCurrentIdentities().clear();
        // Nulling after clear forces the next getCurrentIdentities call to reload from the
        // database rather than reuse the empty map.
        this.identities = null;
        return getIdentityDao().deleteAllData();
    }


    // 收到系統通知9100004後清掉快取的Identities
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case SystemNotificationMessage.USER_LOGOUT:
                cleanData();
        }
        // Returning false reports the message as not consumed, so further handling of the
        // notification can still run.
        return false;
    }

    /**
     * Only the identity cache is dropped here; account and identity rows in the database are left
     * untouched.
     */
    private void cleanData() {
        if (this.identities != null) {
            this.identities.clear();
            this.identities = null;
        }
    }

    /**
     * Returns an empty string, not null, when no current profile id is stored.
     */
    public String getCurrentProfileId() {
        return Freepp.getConfig().getString("key.current.profile.id", "");
    }

    /**
     * Reads seven fixed keys from the map; a missing key yields null for that property, and a
     * non-String value throws ClassCastException on the cast.
     */
    public boolean updateUserProperties(Map pairs) {

        boolean success = false;

        String gender = (String) pairs.get("gender");
        String birthday = (String) pairs.get("birthday");
        String interest = (String) pairs.get("interest");
        String education = (String) pairs.get("education");
        String locale = (String) pairs.get("locale");
        String marriage = (String) pairs.get("marriage");
        String company = (String) pairs.get("company");

        NIMAccount account = getCurrentAccount();

        // Applied to the in-memory object before the database write, and again after a successful
        // write.
        account.setProperties(gender, birthday, interest, education, locale, marriage, company);

        // The uid comes from a second query of the current account, and an empty uid skips the
        // database update and returns false.
        final String currentE164 = getCurrentAccount().getUid();

        if (!TextUtils.isEmpty(currentE164)) {
            int result = getAccountDao().updateUserProperties(currentE164, gender, birthday, interest, education, locale, marriage, company);
            if (result >= 0) {
                success = true;
                account.setProperties(gender, birthday, interest, education, locale, marriage, company);
                Print.d(TAG, "account locale : " + account.getLocale());
                // After the account row is updated, the profile manager propagates the properties
                // to the locally stored profiles.
                NIMProfileManager.getInstance().updatePropertiesToLocalProfiles();
            }
        } else {
            Print.i(TAG, "updateUserProperties is null.");
        }
        return success;
    }


    /**
     * Number of contacts per upload batch.
     */
    private static final int UPLOAD_LIMITATION = 500;

    public void uploadContacts() {
        if (HttpUtil.isInternetAvailable()) {

            new Thread() {
                @Override
                public void run() {
                    // Contacts are read on a new thread, so this method returns at once, and the
                    // upload flag is not changed on this path.
                    List contactList = Util.fetchContactInformation();
                    Print.d(TAG, "contact list size : " + contactList.size());
                    if (contactList.size() > UPLOAD_LIMITATION) {

                        // Integer division plus one gives the batch count; for example 1200
                        // contacts give 1200 / 500 + 1 = 3.
                        int uploadCount = contactList.size() / UPLOAD_LIMITATION + 1;
                        for (int i = 1; i <= uploadCount; i++) {
                        }
                    }
                }
            }.start();
        } else {
            // With no network, the upload flag is set to 0 and a toast is shown, and no thread is
            // started.
            Freepp.getConfig().put("key.is.upload.contact", 0); // 網路不可用，設為未上傳
            Print.toast(Freepp.context.getString(R.string.STRID_999_098));
        }
    }

    /**
     * The flag becomes 1 only for the exact string "UploadContacts.Success". Any other value, or
     * any exception such as a null resultType, sets it to 0 and shows the failure toast.
     */
    private void handleUploadContactResult(String resultType, NIMReqResponse value) {

        Print.d(TAG, "resultType : " + resultType);

        try {
            if (resultType.equals("UploadContacts.Success")) {
                Freepp.getConfig().put("key.is.upload.contact", 1);
            } else {
                Freepp.getConfig().put("key.is.upload.contact", 0);
                Print.toast(Freepp.context.getString(R.string.STRID_024_030));
            }
        } catch (Exception e) {

            e.printStackTrace();
            Freepp.getConfig().put("key.is.upload.contact", 0);
            Print.toast(Freepp.context.getString(R.string.STRID_024_030));
        }
    }


    public static boolean isGoogleAccount() {
        String accountType = Freepp.getConfig().getString("key.cur.account.type", null);
        return TextUtils.equals(accountType, GOOGLE);
    }

    public static boolean isQQAccount() {
        String accountType = Freepp.getConfig().getString("key.cur.account.type", null);
        return TextUtils.equals(accountType, QQ);
    }

    public static boolean isWeChatAccount() {
        String accountType = Freepp.getConfig().getString("key.cur.account.type", null);
        return TextUtils.equals(accountType, WECHAT);
    }

    public static boolean isFbAccount() {
        String accountType = Freepp.getConfig().getString("key.cur.account.type", null);
        return TextUtils.equals(accountType, FB);
    }

    /**
     * True for the Google, WeChat, QQ and Facebook types. Email, mobile, or no stored type (null)
     * give false.
     */
    public static boolean isSSOAccount() {
        String accountType = Freepp.getConfig().getString("key.cur.account.type", null);
        return (TextUtils.equals(accountType, GOOGLE) || TextUtils.equals(accountType, WECHAT) || TextUtils.equals(accountType, QQ) || TextUtils.equals(accountType, FB));
    }
}
