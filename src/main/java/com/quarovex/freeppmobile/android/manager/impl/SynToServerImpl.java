/*
 * Sends local contacts to the server and applies the server's answer about which of them are
 * Freepp contacts. contactToJson builds an items JSON that synContactToServer pushes through
 * NewHttpKit as a partial ADD or UPD sync; requestSynContact starts a full sync, and getContactObj
 * zips all local contacts with their ids. The HTTP layer calls callBackListener, which picks the
 * sync type and id set and hands the body to onContactSynToServerComplete. That method marks and
 * unmarks Freepp contacts in the local database, passes numbers to VcardManagerImpl, and reports
 * success or error to a weakly held Handler and to UiEventCenter. A pushed IFM message marks one
 * contact and opens a reminder screen.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.dao.LocalContactDao;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ContactData;
import com.quarovex.freeppmobile.android.entity.SynContactNumberResult;
import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.ContactManager.SynToDb.SynType;
import com.quarovex.freeppmobile.android.manager.LogoutManager;
import com.quarovex.freeppmobile.android.push.message.IFM;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynToServerImpl implements ContactManager.SynToServer, LogoutManager.LogoutListener,
        HttpCallbackListener, ProcessMessageListener {

    public static final String ZIPPED_FILE_NAME = "c.zip";

    public static final String CONTACT_FILE_NAME = "test.txt";

    private static final String TAG = SynToServerImpl.class.getSimpleName();

    /**
     * Eager singleton: the constructor reads Freepp.context and Freepp.http_kit, so both must be
     * set before the class loads, and it registers itself as the logout listener.
     */
    private static SynToServerImpl self = new SynToServerImpl();

    private NewHttpKit mHttpKit;

    private LocalContactDao mLocalContactDao;

    private Context mContext;

    /**
     * Held weakly so a bound UI handler can be collected; sendMessage skips it once the reference
     * is cleared.
     */
    private WeakReference<Handler> mHandler;

    /**
     * JSON KEY
     */
    public static final String JSON_KEY_CONTACT_ID = "key";

    public static final String JSON_KEY_CONTACT_NAME = "name";

    public static final String JSON_KEY_NUMBER = "number";

    public static final String JSON_KEY_DEVICE_TYPE = "device_type";

    public static final String JSON_KEY_CAPABILITY = "capability";

    public static final String JSON_KEY_CONTACT_EMAIL = "email";

    public static final String JSON_KEY_CONTACT_ITEMS = "items";

    public static final String JSON_KEY_PHONE = "phone";

    public static final String JSON_KEY_PROFILE_VERSION = "profile_version";

    public static final String JSON_KEY_FREEPP = "freepp";

    public static synchronized SynToServerImpl getInstance() {
        return self;
    }

    public SynToServerImpl() {
        mContext = Freepp.context;
        mHttpKit = Freepp.http_kit;
        mLocalContactDao = new LocalContactDao(Freepp.context);
        LogoutManagerImpl.getInstance().setLogoutListener(this);
    }

    /**
     * 将联系人转换成指定的json格式
     */
    public String contactToJson(Contact... contact) {
        JSONObject itemJsonObject = new JSONObject();
        JSONArray contactJsonArray = new JSONArray();
        try {
            for (Contact tempContact : contact) {
                // Contacts without data rows produce no entry; if every contact is skipped the
                // method returns null instead of an empty items list.
                if (tempContact.getContactData() == null
                        || tempContact.getContactData().size() == 0) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JSON_KEY_CONTACT_ID, tempContact.getContactId());
                jsonObject.put(JSON_KEY_CONTACT_NAME, tempContact.getDisplayName());
                JSONArray numberJsonArray = new JSONArray();
                JSONArray emailJsonArray = new JSONArray();
                // The dedup set is per contact and keyed on data1 lowercased and trimmed, so "Abc
                // " and "abc" count once and only the first row with that value is kept.
                Set<String> cacheDataSet = new HashSet<String>();
                for (ContactData contactData : tempContact.getContactData()) {
                    String data1 = contactData.getData1().toLowerCase(Locale.getDefault()).trim();
                    String mimeType = contactData.getMimetype();
                    if (cacheDataSet.contains(data1)) {
                        continue;
                    }
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Phone rows send data4 even though the dedup key comes from data1, while
                        // email rows send the original data1 rather than the lowercased copy.
                        numberJsonArray.put(contactData.getData4());
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        emailJsonArray.put(contactData.getData1());
                    }
                    // Rows of other mime types are added to the set too, so they can hide a later
                    // phone or email row with the same data1.
                    cacheDataSet.add(data1);
                }
                jsonObject.put(JSON_KEY_NUMBER, numberJsonArray);
                jsonObject.put(JSON_KEY_CONTACT_EMAIL, emailJsonArray);
                contactJsonArray.put(jsonObject);
            }
            if (contactJsonArray.length() != 0) {
                itemJsonObject.put(JSON_KEY_CONTACT_ITEMS, contactJsonArray);
                return itemJsonObject.toString();
            }
            return null;
        } catch (Exception e) {
            Print.e(TAG, "Contact to json error ", e);
        }
        return null;
    }

    /**
     * 将联系人JSONString压缩成zip包
     */
    private File zipContactFile(String contactStr) {
        // Null or empty JSON returns null before any file is touched.
        if (TextUtils.isEmpty(contactStr)) {
            Print.w(TAG, " zipContactPackage : contact jsonString is null");
            return null;
        }
        File zipFile, logFile;
        zipFile = logFile = null;
        String zipPath = null;
        try {
            // openFileOutput with MODE_PRIVATE creates or truncates both files in app storage, so
            // getFileStreamPath below resolves to existing paths.
            mContext.openFileOutput(SynToServerImpl.CONTACT_FILE_NAME, Context.MODE_PRIVATE);
            logFile = Freepp.context.getFileStreamPath(SynToServerImpl.CONTACT_FILE_NAME);
            Freepp.context.openFileOutput(SynToServerImpl.ZIPPED_FILE_NAME, Context.MODE_PRIVATE);
            zipPath = Freepp.context.getFileStreamPath(ZIPPED_FILE_NAME).getPath();
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // The JSON goes into the plain text file as UTF-8 and replaces its earlier content.
            FileOutputStream fos = new FileOutputStream(logFile);
            fos.write(contactStr.getBytes("utf-8"));
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Print.e(TAG, "zipContactPackage : ", e);
        }
        // ZipUtil packs the text file into the c.zip path, and its return value goes straight to
        // the caller.
        zipFile = ZipUtil.zipFile(logFile, zipPath);
        return zipFile;
    }

    /**
     * Overload for callers that already hold JSON and ids; empty JSON or an empty id set is logged
     * and dropped, and types other than ADD and UPD send nothing.
     */
    public void synContactToServer(SynType synType, String json, Set<Long> contactIds) {
        if (TextUtils.isEmpty(json) || contactIds.size() == 0) {
            FileLog.log(TAG, "synContactToServer json or contactIds was empty.");
            return;
        }

        switch (synType) {
            case ADD:
                mHttpKit.syncPartContact(SynType.ADD, json, contactIds);
                break;
            case UPD:
                mHttpKit.syncPartContact(SynType.UPD, json, contactIds);
                break;
        }

    }

    @Override
    public synchronized void synContactToServer(SynType synType, List<Contact> contacts) {
        if (contacts == null || contacts.size() == 0) {
            Print.w(TAG, " synContactToServer : IllegalArgumentException contacts is null");
            return;
        }
        String contactToJson = contactToJson(contacts.toArray(new Contact[contacts.size()]));
        // Null means no contact had data rows or serialization failed; nothing is sent and no
        // event is posted.
        if (contactToJson == null) {
            return;
        }
        Print.i(TAG, "sync to server json : " + contactToJson);
        // The id set covers every passed contact, including those skipped for lacking data, so the
        // response handler can unmark any that the server does not return.
        Set<Long> contactsIds = new HashSet<Long>();
        for (Contact contact : contacts) {
            contactsIds.add(contact.getContactId());
        }
        // 发送数据到服务器
        switch (synType) {
            case ADD:
                mHttpKit.syncPartContact(SynType.ADD, contactToJson, contactsIds);
                break;
            case UPD:
                mHttpKit.syncPartContact(SynType.UPD, contactToJson, contactsIds);
                break;
        }
    }

    /**
     * Each event goes to the bound Handler if it is still alive, and always to UiEventCenter on
     * the contact topic.
     */
    private void sendMessage(int what) {
        if (mHandler != null) {
            Handler msgHandler = mHandler.get();
            if (null != msgHandler) {
                msgHandler.sendEmptyMessage(what);
            }
        }
        UiEventCenter.post(UiEventTopic.CONTACT_TOPIC, what);
    }

    public synchronized void onContactSynToServerComplete(SynType synType, String json,
            Set<Long> synContacts) {
        // A null body is how callBackListener reports a failed HTTP result.
        if (json == null) {
            sendMessage(UiEventType.WHAT_CONTACT_SYN_ERROR);
            return;
        }
        Set<Long> freeppContactIds = new HashSet<Long>();
        Set<SynContactNumberResult> freeppNumbers = new HashSet<SynContactNumberResult>();
        // 记录需要加载vcard的号码
        List<String> updateVcardInfors = new ArrayList<String>();
        try {
            JSONObject rootJsonObject = new JSONObject(json);
            // getJSONArray throws when items is missing, which lands in the catch and posts an
            // error.
            JSONArray contactJsonArray = rootJsonObject.getJSONArray(JSON_KEY_CONTACT_ITEMS);
            if (contactJsonArray.length() != 0) {
                for (int i = 0; i < contactJsonArray.length(); i++) {
                    JSONObject contactJsonObject = contactJsonArray.getJSONObject(i);
                    // Each returned item's key is collected as a Freepp contact id.
                    long freeppContactId = contactJsonObject.getLong(JSON_KEY_CONTACT_ID);
                    freeppContactIds.add(freeppContactId);
                    Print.i(TAG, "Server return freepp contact id " + freeppContactId);
                    JSONArray numberJsonArray = contactJsonObject.getJSONArray(JSON_KEY_NUMBER);
                    // 存储freepp号码
                    for (int j = 0; j < numberJsonArray.length(); j++) {
                        JSONObject idNumPair = numberJsonArray.getJSONObject(j);
                        SynContactNumberResult num = new SynContactNumberResult();
                        // 存储服务器返回的手机号
                        num.number = idNumPair.getString(JSON_KEY_PHONE);
                        if (TextUtils.isEmpty(num.number)) {
                            Print.d(TAG, "syscontact but number is null.");
                        } else {
                            // device_type and capability are optional and keep
                            // SynContactNumberResult's defaults when absent.
                            if (idNumPair.has(JSON_KEY_DEVICE_TYPE)) {
                                num.deviceType = idNumPair.getInt(JSON_KEY_DEVICE_TYPE);
                            }
                            if (idNumPair.has(JSON_KEY_CAPABILITY)) {
                                num.capability = idNumPair.getInt(JSON_KEY_CAPABILITY);
                            }
                            freeppNumbers.add(num);
                            updateVcardInfors.add(num.number);
                        }
                    }
                }
                // Ids that were sent but not returned get unmarked: sent {1,2,3} with returned
                // keys {1,3} removes 2 and marks 1 and 3.
                ArrayList<Long> delFreeppContacts = new ArrayList<Long>();
                for (Long contactId : synContacts) {
                    if (!freeppContactIds.contains(contactId)) {
                        delFreeppContacts.add(contactId);
                    }
                }
                // Removal runs before adding, so an id the server returned ends this pass marked.
                mLocalContactDao
                        .removeFreeppContact(delFreeppContacts.toArray(new Long[delFreeppContacts
                                .size()]));
                mLocalContactDao.addFreeppContact(freeppContactIds
                        .toArray(new Long[freeppContactIds.size()]));
                //处理联系人vcard
                VcardManagerImpl.getInstances().addFreeppNumbers(freeppNumbers);
                VcardManagerImpl.getInstances().loadVcard(updateVcardInfors);
            } else {
                // An empty items array unmarks every id that was sent.
                mLocalContactDao.removeFreeppContact(synContacts.toArray(new Long[synContacts
                        .size()]));
            }
            // Only a full sync records key.has.synced.contact, after which automatic
            // requestSynContact calls return early.
            if (synType == SynType.ALL) {
                Freepp.getConfig().put("key.has.synced.contact", true);
            }
            // Success is posted only after every database and vCard step above has finished
            // without an exception.
            sendMessage(UiEventType.WHAT_CONTACT_SYN_SUCCESS);
        } catch (Exception e) {
            Print.w(TAG, "onContactSynToServerComplete error ", e);
            sendMessage(UiEventType.WHAT_CONTACT_SYN_ERROR);
        }
    }

    public void onReceivedIFM(IFM ifm) {
        if (ifm == null) {
            Print.i(TAG, "onReceivedIFM : ifm is null");
            return;
        }
        // The sender number must match a local contact; that contact is then marked in memory and
        // in the database, and the number is handed to VcardManagerImpl.
        String number = ifm.srcm;
        Contact existContact = mLocalContactDao.queryByNumber(number);
        if (existContact == null) {
            Print.w(TAG, "onReceivedIFM : Number" + number + "not in the numberCache");
            return;
        }
        existContact.setIsfreeppContact(true);
        mLocalContactDao.addFreeppContact(existContact.getContactId());
        VcardManagerImpl.getInstances().addFreeppNumber(number);
        Intent intent = new Intent("action.remind.new.installation");
        intent.putExtra("key.mobile.number", number);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity,
        // such as the one this singleton holds.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void requestSynContact(boolean auto) {
        boolean hasSynced = Freepp.getConfig().getBoolean("key.has.synced.contact", false);
        // Automatic requests stop once a full sync has been recorded; a manual request, with auto
        // false, always gets past this check.
        if (auto && hasSynced) {
            FileLog.log(TAG, "requestSynContact auto = " + auto + ", hasSynced=" + hasSynced
                    + ", so return.");
            return;
        }
        Account curAccount = AccountManager.getInstance().getCurrentAccount();
        if (curAccount == null || TextUtils.isEmpty(curAccount.countryCode)) {
            FileLog.log(TAG, "requestSynContact current account is null ");
            return;
        }

        // Numbers are converted to E.164 with the account's country code; the map is only checked
        // for null, and a null result blocks the sync.
        Map<Long, String> contactNumber = mLocalContactDao
                .allNumberChangeToE164Number(curAccount.countryCode);
        if (contactNumber == null) {
            FileLog.log(TAG, "allNumberChangeToE164Number error ");
            return;
        }
        // 进行数据同步
        mHttpKit.syncAllContact(auto);
    }

    @Override
    public void bindUiHandler(Handler handler) {
        mHandler = new WeakReference<Handler>(handler);
    }

    @Override
    public void onFreeppLogout() {
        Print.i(TAG, "freepp logout , SynToServerImpl clear data");
    }

    @Override
    public void setFreeppContact(Long... contactId) {
        mLocalContactDao.addFreeppContact(contactId);
    }

    @Override
    public void callBackListener(ReqResponse entity) {
        if (entity == null) {
            return;
        }
        SynType synType = null;
        // Response type 10055 is treated as ALL, 10056 is accepted with synType left null, and any
        // other type is ignored.
        switch (entity.getType()) {
            case 10055:
                synType = SynType.ALL;
                break;
            case 10056:
                break;
            default:
                return;
        }
        Set<Long> id;
        // With no transmission values the id set is empty, so an empty server answer unmarks
        // nothing.
        if (entity.getTransmissionValue() == null || entity.getTransmissionValue().size() == 0) {
            id = new HashSet<Long>();
        } else {
            // The contactIds entry must hold a Set, or the cast throws out of this callback.
            id = (Set<Long>) entity.getTransmissionValue().get("contactIds");
        }

        // Result code 0 passes the fm body on; any other code passes null, which produces an error
        // event.
        if (entity.getResultCode() == 0) {
            String jsonString = (String) entity.getHttpValue().get("fm");
            onContactSynToServerComplete(synType, jsonString, id);
        } else {
            onContactSynToServerComplete(synType, null, id);
        }

    }

    @Override
    public void processMsg(String msgType, PushMessage message) {
        if (message == null) {
            Print.i(TAG, "onReceivedIFM : msg is null");
            return;
        }

        // Only IFM messages are handled; other single messages are ignored.
        if ("IFM".equals(msgType)) {
            onReceivedIFM((IFM) message);
        }
    }

    @Override
    public void processMsgs(String type, List<PushMessage> msgList) {

    }

    /**
     * Non-static inner class, so each instance keeps a reference to the enclosing SynToServerImpl.
     */
    public class SynToServiceBean {
        public File zipFile;
        public Set<Long> contactIds;

        public SynToServiceBean(File zFile, Set<Long> cids) {
            zipFile = zFile;
            contactIds = cids;
        }
    }

    @Override
    public SynToServiceBean getContactObj() {
        // Same account and E.164 checks as requestSynContact, but failures return null instead of
        // ending a request.
        Account curAccount = AccountManager.getInstance().getCurrentAccount();
        if (curAccount == null || TextUtils.isEmpty(curAccount.countryCode)) {
            Print.w(TAG, " current account is null ");
            return null;
        }

        Map<Long, String> contactNumber = mLocalContactDao
                .allNumberChangeToE164Number(curAccount.countryCode);
        if (contactNumber == null) {
            Print.w(TAG, "allNumberChangeToE164Number error ");
            return null;
        }

        // Reads every local contact, so the returned id set covers the whole table rather than a
        // changed subset.
        List<Contact> contactList = mLocalContactDao.query();
        if (contactList == null || contactList.size() == 0) {
            Print.w(TAG, " synContactToServer : IllegalArgumentException contacts is null");
            return null;
        }
        String contactToJson = contactToJson(contactList.toArray(new Contact[contactList.size()]));
        if (contactToJson == null) {
            return null;
        }
        FileLog.log(TAG, "sync to server json : " + contactToJson);
        Set<Long> contactsIds = new HashSet<Long>();
        for (Contact contact : contactList) {
            contactsIds.add(contact.getContactId());
        }
        // zip文件 联系人ids
        return new SynToServiceBean(zipContactFile(contactToJson), contactsIds);
    }
}
