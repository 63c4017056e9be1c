/*
 * Test helper that seeds and clears local messaging data for manual testing. Callers use the
 * single shared instance to add or remove fixed identities, load friend lists from JSON asset
 * files, start a contact sync in the background, wipe account, profile and friend data, or insert
 * received text messages with fixed conversation and sender IDs. Friend loading runs from
 * getFriendList through doAfterGetFriendList to getDummyData and getDummyDataStream, and each
 * parsed element is added through NIMFriendManager. Assets are opened through Freepp.context, so
 * that context must be set before any friend list is loaded.
 */
package com.elvefen.faces.android.utility;

import android.content.res.AssetManager;
import android.util.Log;

import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class NIMDBTestUtility {
    private static final String TAG = "NIMDBTestUtility";

    public static final String DUMMY_DATA_DIR = "dummy_data";
    /**
     * Valid indexes for getFriendList are 0 to 4, and each name is looked up under DUMMY_DATA_DIR
     * in the app's assets.
     */
    public static final String[] filename = {
            "friendlist1",
            "friendlist2",
            "friendlist3",
            "friendlist4",
            "friendlist5"
    };

    /**
     * Created eagerly when the class loads; getInstances returns this one object to every caller.
     */
    private static final NIMDBTestUtility instance = new NIMDBTestUtility();

    public static NIMDBTestUtility getInstances() {
        return instance;
    }


    // 測試加入認證資料
    public void associateIdentity() {
        // All three identities go to the same profile ID: two mail-style values and one phone
        // number.
        NIMProfileManager.getInstance().addIdentity("88bd7513-97a6-4630-8594-fae440cb4d06", "user.one@mail.example");
        NIMProfileManager.getInstance().addIdentity("88bd7513-97a6-4630-8594-fae440cb4d06", "user.two@mail.example");
        NIMProfileManager.getInstance().addIdentity("88bd7513-97a6-4630-8594-fae440cb4d06", "+886900000000");
    }

    // 測試刪除認證資料
    public void disassocaiteIdentiy() {
        // Removes only the two mail-style identities, so the phone identity added by
        // associateIdentity stays in place.
        NIMProfileManager.getInstance().removeIdentity("88bd7513-97a6-4630-8594-fae440cb4d06","user.one@mail.example");
        NIMProfileManager.getInstance().removeIdentity("88bd7513-97a6-4630-8594-fae440cb4d06","user.two@mail.example");
    }

    public void getDBFriendList() {
        // The profile ID is read and discarded, and nothing is loaded from the database here.
        NIMAccountManager.getInstance().getCurrentAccount().getProfileId();
    }

    // 從測試檔案取得好友清單
    public void getFriendList(String profileId, int fileIndex) {

        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException before any asset is read.
        doAfterGetFriendList(profileId, filename[fileIndex]);
    }

    // 取得好友清單後，儲存到db
    public void doAfterGetFriendList(String profileId, String filename) {
        // Null when the asset is missing or is not a valid JSON array; the count then becomes 0
        // and no friend is added.
        JSONArray jsonArray = getDummyData(filename);
        try {
            int numOfRelationship = (jsonArray != null) ? jsonArray.length() : 0;
            FriendProfile friendProfile;
            if (numOfRelationship > 0) {
                for (int i = 0; i < numOfRelationship; i++) {
                    // Each element becomes a FriendProfile tied to profileId. An element that is
                    // not an object throws JSONException, which ends the loop, and friends added
                    // before it stay added.
                    friendProfile = NIMFriendManager.getInstance().buildBasicFriendProfileItem(profileId, jsonArray.getJSONObject(i));
                    NIMFriendManager.getInstance().addFriend(friendProfile);
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    // 測試上傳通訊錄
    public void uploadContacts() {
        sysContact(SynToDbImpl.getInstance());
    }

    /**
     * Runs requestSyn(false) on a new non-daemon thread at normal priority, so the caller returns
     * at once while the sync keeps running to completion.
     */
    private void sysContact(final ContactManager.SynToDb synToDbInstance) {
        Thread synToDbThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synToDbInstance.requestSyn(false);
            }
        });
        synToDbThread.setDaemon(false);
        synToDbThread.setPriority(Thread.NORM_PRIORITY + 0);
        synToDbThread.start();

    }

    // 刪除db
    public void cleanDB() {
        // Clears account data first, then profile data, then friend data.
        NIMAccountManager.getInstance().deleteAllAccountData();
        NIMProfileManager.getInstance().deleteAllProfileData();
        NIMFriendManager.getInstance().deleteAllFriendData();
    }

    private InputStream getDummyDataStream(String filename) {
        InputStream inputStream = null;
        AssetManager assetManager = Freepp.context.getAssets();
        // For example, "friendlist1" becomes "dummy_data/friendlist1", because File.separator is
        // "/" on Android.
        String strFileName = String.format("%s%s%s", DUMMY_DATA_DIR, File.separator, filename);
        try {
            inputStream = assetManager.open(strFileName);
        }
        catch (IOException e) {
            // A failed open is logged and returns null, and getDummyData then fails when it wraps
            // the null stream.
            Print.e(TAG, "getRuleStream read file is failed. filename="+strFileName);
            inputStream = null;
        }
        return inputStream;
    }

    private JSONArray getDummyData(String filename) {
        JSONArray jsonArray = null;
        try {
            InputStream is = getDummyDataStream(filename);
            // Uses the platform default charset. A null stream makes reading throw here, and the
            // catch below turns that into a null result.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            String dataString = "";
            while((line = br.readLine()) != null) {
                // Strips all whitespace, including whitespace inside JSON string values, so the
                // line {"name": "A B"} becomes {"name":"AB"}.
                dataString += line.replaceAll("\\s+","");
            }
            Log.d(TAG, dataString);
            br.close();
            is.close();
            jsonArray = new JSONArray(dataString);
            Log.d(TAG, jsonArray.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Stores a received text message whose sender equals its conversation ID and whose receiver is
     * the current profile. The message ID is the current time in milliseconds, and the message is
     * written straight through the DAO.
     */
    public void createWrongMsg() {
        long time = System.currentTimeMillis();
        //造一則sender不對的msg
        String receiver = Util.getCurrentProfileId();
        String conversationId = "72ee7a3c-1d60-4ab5-85e7-4719368510cf";
        String messageId = String.valueOf(time);

        String content = "WRONG MESSAGE";
        String sender = "72ee7a3c-1d60-4ab5-85e7-4719368510cf";
        MessageOfText msg = MessageOfText.buildReceiveTextMsg(conversationId, messageId, content, time, sender, receiver);
        MessageManager.getInstance().getMessageDao().addMsg(msg);
    }

    /**
     * Builds a message the same way as createWrongMsg, using a different fixed conversation and
     * sender ID.
     */
    public void createMsgWithoutConv() {
        long time = System.currentTimeMillis();
        //造一則sender不對的msg
        String receiver = Util.getCurrentProfileId();
        String conversationId = "c2002aeb-63a5-4cac-858e-4ef4b28abb72";
        String messageId = String.valueOf(time);

        String content = "WRONG MESSAGE";
        String sender = "c2002aeb-63a5-4cac-858e-4ef4b28abb72";
        MessageOfText msg = MessageOfText.buildReceiveTextMsg(conversationId, messageId, content, time, sender, receiver);
        MessageManager.getInstance().getMessageDao().addMsg(msg);
    }


    public void createConvOfWrongMsg(String conversationId) {

        // All of the work is done by MessageManager.updateUnknownMessage.
        MessageManager.getInstance().updateUnknownMessage();
    }

}
