/*
 * Keeps a local store of contact cards (nickname, profile version, photo) in step with a remote
 * service through NewHttpKit, and tells the UI when stored data changes. Numbers given to
 * loadVcard go into the number DAO and a pending set, and one batch card request at a time is sent
 * for that set; its response reaches callBackListener, which merges versions into the DAOs, starts
 * photo downloads, drops the answered numbers and sends the next batch. The account's own nickname
 * and photo are first saved locally with a sync flag in config set to false, then uploaded, and a
 * successful upload response sets the flag back to true and stores the server version. Changes
 * reach the UI through a weakly held data-changed listener, a weakly held Handler and
 * UiEventCenter, and the single instance comes from getInstances.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.dao.FreeppCardDao;
import com.quarovex.freeppmobile.android.db.dao.FreeppNumberDao;
import com.quarovex.freeppmobile.android.db.dao.VcardDao;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.entity.DeviceType;
import com.quarovex.freeppmobile.android.entity.SynContactNumberResult;
import com.quarovex.freeppmobile.android.entity.Vcard;
import com.quarovex.freeppmobile.android.entity.VcardPhoto;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.entity.VcardVersion;
import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.VcardManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileUtil;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves callers through VcardManager and also implements HttpCallbackListener, so responses to
 * the requests it starts can be handled in callBackListener below.
 */
public class VcardManagerImpl implements VcardManager, HttpCallbackListener {
    public final static String TAG = VcardManagerImpl.class.getSimpleName();

    /**
     * True while a batch card request is outstanding; requestUpdateuserVcard returns early while
     * it is set, and onRequestVcardEnd or a successful 10021 response clears it. Being volatile, a
     * write from the callback thread is seen by the thread calling loadVcard.
     */
    private volatile boolean isRequestUserVcardInfor = false;
    /**
     * Numbers still waiting for their card, guarded by lock. Numbers are added by loadVcard and
     * removed only by removeCacheNumbers, when the 10046 response for the batch that carried them
     * arrives, whatever its result code.
     */
    private final HashSet<String> mNumberCache = new HashSet<String>();

    /**
     * Both are weak references because the manager is a static singleton; holding them strongly
     * would keep a UI Handler or listener alive after its screen is gone, while here delivery just
     * stops once they are collected.
     */
    private WeakReference<Handler> mHandler;
    private WeakReference<FreeppNumberDao.FreeppNumberDataChangedListener> mListener;

    /**
     * Non-fair read/write lock that guards only mNumberCache: writers add or remove numbers, the
     * reader copies the set into a request.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    /**
     * Width limit in pixels: photos wider than this are reduced before their bytes are stored in
     * the card DAO, narrower ones are stored unchanged.
     */
    private static final int MAX_DDGE = 128;

    private NewHttpKit mHttpKit;
    private SharedPreferencesUtil config;
    /**
     * Id returned by the last upLoadFile call; a 10045 response is handled only when its request
     * id equals this, and the field is reset to null then so a second response with that id is
     * ignored.
     */
    private String uploadMyPhotoRequestId;

    private VcardDao mVcardDao;
    private FreeppNumberDao mFreeppNumberDao;
    private FreeppCardDao mFreeppCardDao;

    /**
     * Reads Freepp.http_kit and Freepp.getConfig() once, while the static field self is being
     * initialised, so both must be ready before this class is first used.
     */
    private VcardManagerImpl() {
        mHttpKit = Freepp.http_kit;
        config = Freepp.getConfig();

        mVcardDao = new VcardDao();
        mFreeppNumberDao = new FreeppNumberDao();
        mFreeppCardDao = new FreeppCardDao();
    }

    /**
     * Returns the instance built when the class was initialised; every caller shares it and its
     * pending set.
     */
    public synchronized static VcardManagerImpl getInstances() {
        return self;
    }

    private static final VcardManagerImpl self = new VcardManagerImpl();

    @Override
    public void bindUiHandler(Handler uiHandler) {
        mHandler = new WeakReference<Handler>(uiHandler);
    }

    /**
     * The Handler gets a copy made by Message.obtain(msg) because one Message object cannot be
     * queued twice, and the original is posted to UiEventCenter under "VCARD_IN_EVENT_CENTER"
     * whether or not a Handler is bound.
     */
    private void sendMessage(Message msg) {
        if (mHandler != null) {
            Handler handler = mHandler.get();
            if (handler != null) {
                handler.sendMessage(Message.obtain(msg));
            }
        }
        UiEventCenter.post("VCARD_IN_EVENT_CENTER", msg);
    }

    /**
     * Called after DAO writes that change numbers or cards; does nothing when no listener was set
     * or it has been collected or cleared.
     */
    private void notifyDataChange() {
        if (mListener != null) {
            FreeppNumberDao.FreeppNumberDataChangedListener l = mListener.get();
            if (l != null) {
                l.onFreeppNumberDataChanged();
            }
        }
    }

    @Override
    public void loadVcard(String e164Number) {
        if (TextUtils.isEmpty(e164Number)) {
            Print.w(TAG, "e164Numbers is null, so loadVcard do nothing.");
            return;
        }
        writeLock.lock();
        try {
            if (mFreeppNumberDao.addFreeppNumber(e164Number) > 0) {
                notifyDataChange();
            }
            mNumberCache.add(e164Number);
        } finally {
            writeLock.unlock();
        }
        // Runs after the write lock is released; if a batch is already in flight it returns at
        // once and this number is carried in the next batch sent from onRequestVcardEnd.
        requestUpdateuserVcard();
    }

    @Override
    public void loadVcard(List<String> e164Numbers) {
        if (e164Numbers == null || e164Numbers.size() == 0) {
            Print.w(TAG, "List<String> e164Numbers is empty, so loadVcard do nothing.");
            return;
        }
        writeLock.lock();
        try {
            if (mFreeppNumberDao.addFreeppNumbers(e164Numbers)) {
                notifyDataChange();
            }
            for (String str : e164Numbers) {
                mNumberCache.add(str);
            }
        } finally {
            writeLock.unlock();
        }
        requestUpdateuserVcard();
    }

    /**
     * callBackNum is the "nums" set carried with the request; the loop needs it non-null. Numbers
     * queued after that request was sent are not in it and stay pending.
     */
    private void removeCacheNumbers(Set<String> callBackNum) {
        writeLock.lock();
        try {
            for (String str : callBackNum) {
                mNumberCache.remove(str);
            }
        } finally {
            writeLock.unlock();
        }
    }

    @SuppressLint("NewApi")
    private void requestUpdateuserVcard() {
        if (isRequestUserVcardInfor) {
            Print.d(TAG, "Request is doing, so wait request end.");
            return;
        }
        readLock.lock();
        try {
            if (mNumberCache.size() != 0) {
                HashSet<String> tempCache = new HashSet<String>();
                for (String str : mNumberCache) {
                    tempCache.add(str);
                }
                // The flag becomes true only when loadVcard returns a non-null id; a request that
                // fails to start leaves it false so the next call tries again with the same
                // numbers.
                if (mHttpKit.loadVcard(tempCache) != null) {
                    isRequestUserVcardInfor = true;
                } else {
                    isRequestUserVcardInfor = false;
                }
            }else{
                Print.d(TAG,"NumberCache is empty.");
            }

        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void updateUserVcardNickName(String nickName) {
        if (TextUtils.isEmpty(nickName)) {
            Print.w(TAG, "Nickame is null, so updateUserVcardNickName do nothind.");
            return;
        }
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            Print.w(TAG, "current account is null, so updateUserVcardNickName do nothing.");
            return;
        }
        Vcard vcard = new Vcard();
        vcard.setE164Number(account.number);
        vcard.setFreeppId(account.freeppId);
        vcard.setNickName(nickName);
        // -1 is passed as the version here; the real version is written by
        // onUpLoadNickNameComplete from the upload response.
        mFreeppNumberDao.updateProfile(account.number, account.freeppId, -1, nickName);
        notifyDataChange();
        config.put("key.syn.profile", false);
        mHttpKit.upLoadVcardNickName(nickName);
    }

    @Override
    public void updateUserVcardPhoto(Bitmap bmp) {
        if (null == bmp) {
            Print.w(TAG, "bmp is null, so updateUserVcardPhoto do nothing.");
            return;
        }

        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            Print.w(TAG, "current account is null, so updateUserVcardNickName do nothing.");
            return;
        }

        // save photo:
        StringBuilder vcardPath = new StringBuilder().append(ConvMMSConstant.VCARD_AVANTAR_PATH).append(account.number)
                .append(System.currentTimeMillis());
        File file = new File(ConvMMSConstant.VCARD_AVANTAR_PATH);
        // Creates the avatar directory first so the FileOutputStream below can open a file inside
        // it.
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(vcardPath.toString());
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The saved file is JPEG at quality 80; if writing fails the exception is only printed
            // and the method still stores the small copy and tries the upload.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only the width is checked. A bitmap 100 pixels wide is stored as is at quality 100; one
        // 400x300 is scaled to exactly 128x128, so its aspect ratio is not kept.
        if (bmp.getWidth() <= MAX_DDGE) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } else {
            Bitmap save = Bitmap.createScaledBitmap(bmp, MAX_DDGE, MAX_DDGE, true);
            save.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // Only the scaled copy is released here; the caller's bitmap is left to the caller.
            ImageUtil.safeReleaseBitmap(save);
        }

        // Stores the file path and small copy with version -1; onUpLoadPhotoComplete later writes
        // the server's version after a successful upload.
        mFreeppCardDao.updatePhotoImage(account.number, vcardPath.toString(), bos.toByteArray(), -1);
        notifyDataChange();

        Vcard vcard = new Vcard();
        vcard.setE164Number(account.number);
        vcard.setFreeppId(account.freeppId);

        VcardPhoto vcardPhoto = new VcardPhoto();
        vcardPhoto.setE164Number(account.number);
        vcardPhoto.setPhotoPath(vcardPath.toString());
        vcard.setVcardPhoto(vcardPhoto);

        JSONObject imageInfo = new JSONObject();
        try {
            imageInfo.put("mobile", account.number);
            imageInfo.put("freepp", account.freeppId);
            imageInfo.put("filetype", "headimg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flag is cleared before the file server check, so with no server configured the
        // method returns with the photo still marked unsynced, and later own-profile checks at
        // equal versions call the path variant to upload it.
        config.put("key.syn.userphoto", false);
        String ip = config.getString("key.file.ip", null);
        if (TextUtils.isEmpty(ip)) {
            Print.w(TAG, "File server is null, so updateUserVcardNickName do nothing.");
            return;
        }
        int port = config.getInt("key.file.port", 80);
        HttpHost host = new HttpHost(ip, port);
        // The id is kept so callBackListener can match the 10045 response of this upload.
        uploadMyPhotoRequestId = mHttpKit.upLoadFile(host, imageInfo.toString(), file);
    }

    /**
     * Uploads a photo file already on disk, used when the own card's photo matches the server
     * version but must be sent again. The file must exist and be readable. Unlike the Bitmap
     * variant, the server is checked before key.syn.userphoto is cleared, so without a server the
     * flag is left as it was.
     */
    private void updateUserVcardPhoto(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            Print.w(TAG, "filepath is null, so updateUserVcardPhoto filepath do nothind.");
            return;
        }
        File file = new File(filepath);
        if (null == file || !file.exists() || !file.canRead()) {
            Print.w(TAG, "this file is Illegal, so updateUserVcardPhoto filepath do nothind. filepath = " + filepath);
            return;
        }
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            Print.w(TAG, "current account is null, so updateUserVcardNickName do nothing.");
            return;
        }
        Vcard vcard = new Vcard();
        vcard.setE164Number(account.number);
        vcard.setFreeppId(account.freeppId);

        VcardPhoto vcardPhoto = new VcardPhoto();
        vcardPhoto.setE164Number(account.number);
        vcardPhoto.setPhotoPath(filepath);
        vcard.setVcardPhoto(vcardPhoto);
        String ip = config.getString("key.file.ip", null);
        if (TextUtils.isEmpty(ip)) {
            Print.w(TAG, "File server is null, so updateUserVcardNickName do nothing.");
            return;
        }
        JSONObject imageInfo = new JSONObject();
        try {
            imageInfo.put("mobile", account.number);
            imageInfo.put("freepp", account.freeppId);
            imageInfo.put("filetype", "headimg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        config.put("key.syn.userphoto", false);
        int port = config.getInt("key.file.port", 80);
        HttpHost host = new HttpHost(ip, port);
        uploadMyPhotoRequestId = mHttpKit.upLoadFile(host, imageInfo.toString(), file);
    }

    /**
     * Parses a JSON array of cards and merges it with stored versions, using the same rules as the
     * 10046 case in callBackListener but without reading capability or device type. Synchronized,
     * so two calls on this instance merge one after the other.
     */
    public synchronized void onVcardLoadComplete(String vcardsJson) {
        if (TextUtils.isEmpty(vcardsJson)) {
            Print.w(TAG, "vcardsJson is null, so onVcardLoadComplete do nothing.");
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(vcardsJson);

            ArrayList<Vcard> updateVcards = new ArrayList<Vcard>();
            ArrayList<Vcard> newInsert = new ArrayList<Vcard>();
            ArrayList<Vcard> loadPhotoVcards = new ArrayList<Vcard>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = new JSONObject(jsonArray.get(i).toString());

                Vcard vcard = new Vcard();
                VcardPhoto vcardPhoto = new VcardPhoto();
                String freeppId = item.getString("freepp");
                String e164Number = item.getString("mobile");
                // Nicknames arrive URL-encoded and are decoded as UTF-8, so "a%20b" or "a+b"
                // becomes "a b".
                String nickname = URLDecoder.decode(item.getString("nickname"), "UTF-8");

                String avatarVersion = item.getString("avatar_version");
                String profileVersion = item.getString("profile_version");
                int avatar = 0;
                int profile = 0;
                // An empty version or the literal text "null" counts as 0; any other non-numeric
                // text throws NumberFormatException, caught at the end, so the whole array is
                // dropped and nothing is stored.
                if (!TextUtils.isEmpty(avatarVersion) && !avatarVersion.equals("null")) {
                    avatar = Integer.parseInt(avatarVersion);
                }

                if (!TextUtils.isEmpty(profileVersion) && !profileVersion.equals("null")) {
                    profile = Integer.parseInt(profileVersion);
                }

                String ip = item.getString("file_server");

                int port = item.getInt("file_server_port");

                vcard.setNickName(nickname);
                vcard.setE164Number(e164Number);
                vcard.setFreeppId(freeppId);
                vcard.setProfileVersion(profile);
                vcardPhoto.setPhotoVersion(avatar);
                vcardPhoto.setServerIP(ip);
                vcardPhoto.setServerPort(port);
                vcard.setVcardPhoto(vcardPhoto);
                Map<String, VcardVersion> versions = mVcardDao.getVcardVersions();
                // A null result means no card is stored for this number, which decides between the
                // update rules and the new-number rules below.
                VcardVersion old = versions.remove(vcard.getE164Number());

                // Stored card: the profile is updated when the new version is at least the stored
                // one or is 0; with stored 3, new 3 or 5 updates, 2 is skipped, 0 updates. The
                // photo is fetched only when the new version is positive and above the stored one:
                // stored 2, new 3 fetches, new 2 does not.
                if (old != null) {
                    if (vcard.getProfileVersion() >= old.getProfileVer()) {
                        updateVcards.add(vcard);
                    } else if (vcard.getProfileVersion() == 0) {
                        updateVcards.add(vcard);
                    }
                    if (vcard.getVcardPhoto().getPhotoVersion() > 0
                            && vcard.getVcardPhoto().getPhotoVersion() > old.getPhotoVer()) {
                        loadPhotoVcards.add(vcard);
                    }
                } else {
                    // New number: the card is inserted only with a positive profile version, yet a
                    // positive photo version is still fetched, so a card with profile 0 and photo
                    // 4 is not inserted but its photo is requested.
                    if (vcard.getProfileVersion() > 0) {
                        newInsert.add(vcard);
                    }

                    if (vcard.getVcardPhoto().getPhotoVersion() > 0) {
                        loadPhotoVcards.add(vcard);
                    }
                }

            }

            // Both lists go to the DAO in one call, then listeners, the UI message and the photo
            // downloads follow in that order, even when both lists are empty.
            mFreeppNumberDao.insertAndUpdate(newInsert, updateVcards);
            notifyDataChange();
            Message msg = Message.obtain();
            msg.what = 9040001;
            sendMessage(msg);
            mHttpKit.loadVcardPhoto(loadPhotoVcards);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * photoVersion -1 marks a failed upload and sends message 9040004 with no DAO change.
     * Otherwise only the new version is passed, with null path and bytes, the photo is marked
     * synced and 9040005 is sent. With no current account nothing is sent.
     */
    private void onUpLoadPhotoComplete(int vcardVersion, int photoVersion) {
        Message msg = Message.obtain();
        if (-1 == photoVersion) {
            msg.what = 9040004;
        } else {
            Account account = AccountManager.getInstance().getCurrentAccount();
            if (account == null) {
                Print.w(TAG, "account is null , so onUpLoadPhotoComplete do nothing.");
                return;
            }
            mFreeppCardDao.updatePhotoImage(account.number, null, null, photoVersion);
            config.put("key.syn.userphoto", true);
            notifyDataChange();
            msg.what = 9040005;
        }
        sendMessage(msg);
    }

    /**
     * vcardVersion -1 sends 9040003 and changes nothing; any other value marks the profile synced,
     * stores that version with a null nickname and sends 9040002. The account check comes first,
     * so with no account no message is sent at all.
     */
    public void onUpLoadNickNameComplete(int vcardVersion, int photoVer) {
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            Print.w(TAG, "account is null, so onUpLoadNickNameComplete do nothing.");
            return;
        }
        Message msg = Message.obtain();
        if (-1 == vcardVersion) {
            msg.what = 9040003;
        } else {
            config.put("key.syn.profile", true);
            mFreeppNumberDao.updateProfile(account.number, account.freeppId, vcardVersion, null);
            notifyDataChange();
            msg.what = 9040002;
        }
        sendMessage(msg);
    }

    /**
     * Stores a downloaded photo unless the stored card already has version ver; a stored version
     * of 1 is always processed again. Example: stored 4, ver 4 returns without a message; stored
     * 4, ver 5 or stored 1, ver 1 is stored and reported.
     */
    private void onLoadVcardPhotoComplete(int ver, String e164Number, String photoPath) {
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            Print.w(TAG, "account is null , so onLoadVcardPhotoComplete do nothing.");
            return;
        }
        VcardPhoto vcardPhoto = mFreeppCardDao.getVardPhoto(e164Number);
        if (null == vcardPhoto || 1 == vcardPhoto.getPhotoVersion() || vcardPhoto.getPhotoVersion() != ver) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, so the
            // size is known without loading the pixels.
            BitmapFactory.decodeFile(photoPath, opt);
            String name = getAvadarName(e164Number, ver);
            // Only this name (e.g. "4455_3" for number 4455, version 3) is recorded with the
            // bytes; this method writes no file at that path.
            StringBuilder vcardPath = new StringBuilder().append(ConvMMSConstant.VCARD_AVANTAR_PATH).append(name);
            if (opt.outWidth <= MAX_DDGE) {
                // Up to 128 pixels wide the downloaded file's bytes are stored unchanged.
                mFreeppCardDao.updatePhotoImage(e164Number, vcardPath.toString(), FileUtil.getBytes(photoPath), ver);
            } else {
                // Downsample the large photo to about 128x128 pixels before storing it
                Bitmap bmp = null;
                try {
                    // The sample size is chosen for about 128*128 pixels; if decoding returns
                    // null, getWidth throws, the exception is logged and bmp stays null, so
                    // nothing is stored but listeners and the UI are still notified below.
                    opt.inSampleSize = ImageUtil.computeSampleSize(opt, -1, 128 * 128);
                    opt.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeFile(photoPath, opt);
                    Print.w(TAG, "bmp width = "+bmp.getWidth()+"    height:"+bmp.getHeight());
                } catch (Exception e) {
                    Print.w(TAG, "onLoadVcardPhotoComplete e164Number = " + e164Number, e);
                }
                if (bmp != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    mFreeppCardDao.updatePhotoImage(e164Number, vcardPath.toString(), bos.toByteArray(), ver);
                    ImageUtil.safeReleaseBitmap(bmp);
                }
            }
            notifyDataChange();
            // A download of the account's own photo also marks it synced, so later checks do not
            // upload it again.
            if (account.number.equals(e164Number)) {
                config.put("key.syn.userphoto", true);
            }

            // arg1 carries the contact id for the number, or -1 when no contact matches; obj
            // carries the number.
            Message msg = new Message();
            long id = ContactManagerImpl.getInstance().queryContactIdByNumber(e164Number);
            if (-1 == id) {
                Print.w(TAG, " can't find contact by this number : " + e164Number);
                msg.arg1 = -1;
            } else {
                Print.i(TAG, "Contact vcard photo download success. contact id :" + id);
                msg.arg1 = (int) id;
            }
            msg.what = 9040006;
            msg.obj = e164Number;
            sendMessage(msg);
        }
    }

    /**
     * Joins number and version with an underscore: "4455" and 3 give "4455_3".
     */
    private String getAvadarName(String e164number, int ver) {
        StringBuilder rs = new StringBuilder();
        rs.append(e164number).append("_").append(ver);
        return rs.toString();
    }

    @Override
    public Bitmap getVcardBitmap(String e164Number) {
        if (TextUtils.isEmpty(e164Number)) {
            Print.w(TAG, "e164Number is null ,so getVcardBitmap do nothing return null.");
            return null;
        }
        return mFreeppCardDao.getVardBitmap(e164Number);
    }
    
    @Override
    public Bitmap getVcardHDBitmap(String e164Number) {
        if (TextUtils.isEmpty(e164Number)) {
            Print.w(TAG, "e164Number is null ,so getVcardHDBitmap do nothing return null.");
            return null;
        }
        return mFreeppCardDao.getVcardHDBitmap(e164Number);
    }

    @Override
    public Bitmap getVcardBitmapByContactId(long contactid) {
        return mFreeppCardDao.getVcardBitmapByContactId(contactid);
    }

    @Override
    public VcardPhoto getVardPhoto(String e164Number) {
        if (TextUtils.isEmpty(e164Number)) {
            Print.w(TAG, "e164Number is null, so getVardPhoto do nothing.");
            return null;
        }
        return mFreeppCardDao.getVardPhoto(e164Number);
    }

    @SuppressWarnings("unused")
    public void checkMyProfileSucess(ReqResponse resp) {
        try {
            AccountManager accountManager = AccountManager.getInstance();
            Account account = accountManager.getCurrentAccount();

            if (null == account || null == AccountManager.getSession()) {
                Print.w(TAG, "account is null, so onReciverMyVarCardInfor do nothing.");
                return;
            }
            String nickname = (String) resp.getHttpValue().get("user_nickname");
            if (!TextUtils.isEmpty(nickname)) {
                nickname = URLDecoder.decode(nickname, "UTF-8");
            } else {
                nickname = "";
            }
            int profileVer = Integer.parseInt((String) resp.getHttpValue().get("user_profile_version"));
            int photoVer = Integer.parseInt((String) resp.getHttpValue().get("user_avatar_version"));
            Vcard myVcard = mVcardDao.query(account.number);
            if (myVcard != null) {
                // Lower or higher stored version both take the server's values, so stored 2 or 6
                // against server 5 ends at 5; only equal versions keep the local nickname, which
                // is uploaded again when key.syn.profile is false.
                if (myVcard.getProfileVersion() < profileVer) {
                    mFreeppNumberDao.updateProfile(account.number, account.freeppId, profileVer, nickname);
                    notifyDataChange();
                } else if (myVcard.getProfileVersion() == profileVer) {
                    // The default true means a missing key counts as already synced.
                    if (!config.getBoolean("key.syn.profile", true)) {
                        updateUserVcardNickName(myVcard.getNickName());
                    }
                } else {
                    mFreeppNumberDao.updateProfile(account.number, account.freeppId, profileVer, nickname);
                    notifyDataChange();
                }

                VcardPhoto vcardPhoto = myVcard.getVcardPhoto();
                // Photo: none stored and a nonzero server version, or an older stored version,
                // starts a download; equal versions upload the local file again only when marked
                // unsynced; a newer stored version is left alone.
                if (vcardPhoto == null) {
                    if (photoVer != 0) {
                        onLoadMyselfPoto(photoVer);
                    }
                } else if (vcardPhoto.getPhotoVersion() < photoVer) {
                    onLoadMyselfPoto(photoVer);
                } else if (vcardPhoto.getPhotoVersion() == photoVer) {
                    if (!config.getBoolean("key.syn.userphoto", true)) {
                        updateUserVcardPhoto(vcardPhoto.getPhotoPath());
                    }
                }

            } else {
                // No own card stored yet: the server profile is written, and the photo is
                // downloaded only when its version is not 0.
                mFreeppNumberDao.updateProfile(account.number, account.freeppId, profileVer, nickname);
                notifyDataChange();
                if (photoVer != 0) {
                    onLoadMyselfPoto(photoVer);
                } else {
                    Print.w(TAG, "photoVer is 0 , so onReciverMyVarCardInfor do not load photo.");
                }
            }
            return;
        } catch (Exception e) {
            Print.w(TAG, "onReciverMyVarCardInfor Error", e);
        }
    }

    @SuppressWarnings("unused")
    private void onLoadMyselfPoto(int photoVersion) {
        AccountManager accountManager = AccountManager.getInstance();
        Account account = accountManager.getCurrentAccount();
        if (null == account || null == AccountManager.getSession()) {
            return;
        }
        String fileIp = config.getString("key.file.ip", null);
        if (TextUtils.isEmpty(fileIp)) {
            Print.w(TAG, "FileIp is null, so onLoadMyselfPoto do nothing.");
            return;
        }
        Vcard vcard = new Vcard();
        vcard.setE164Number(account.number);
        vcard.setFreeppId(account.freeppId);

        VcardPhoto vcardPhoto = new VcardPhoto();
        vcardPhoto.setPhotoVersion(photoVersion);
        vcardPhoto.setServerIP(fileIp);
        vcardPhoto.setServerPort(config.getInt("key.file.port", 80));
        vcard.setVcardPhoto(vcardPhoto);
        mHttpKit.loadMyVcardPhoto(vcard);
    }

    @Override
    public VcardUiEntity getVcardUiEntity(String e164Number) {
        return mVcardDao.getUiVcard(e164Number);
    }

    @Override
    public Map<String, VcardUiEntity> getVcardUiEntity(List<String> e164Number) {
        return mVcardDao.getUiVcards(e164Number);
    }

    @Override
    public long deleteFreeppNumber(String e164number) {
        long result = mFreeppNumberDao.deleteFreeppNumber(e164number);
        if (result > 0) {
            notifyDataChange();
        }
        return result;
    }

    @Override
    public void setFreeppNumberDataChangedListener(FreeppNumberDao.FreeppNumberDataChangedListener listener) {
        if (null != listener) {
            mListener = new WeakReference<FreeppNumberDao.FreeppNumberDataChangedListener>(listener);
        } else if (null != mListener) {
            mListener.clear();
        }
    }

    @Override
    public boolean addFreeppNumbers(List<String> e164numbers) {
        boolean result = mFreeppNumberDao.addFreeppNumbers(e164numbers);
        if (result) {
            notifyDataChange();
        }
        return result;
    }

    @Override
    public void addFreeppNumbers(Set<SynContactNumberResult> result) {
        mFreeppNumberDao.addFreeppNumbers(result);
    }

    @Override
    public long addFreeppNumber(String e164numbers) {
        long result = mFreeppNumberDao.addFreeppNumber(e164numbers);
        if (result > 0) {
            notifyDataChange();
        }
        return result;
    }

    @Override
    public List<String> queryFreeppNumbers() {
        return mFreeppNumberDao.queryFreeppNumbers();
    }

    @Override
    public List<String> queryFreeppNumbers(DeviceType type) {
        return mFreeppNumberDao.queryFreeppNumbers(type);
    }

    @Override
    public List<String> queryFreeppNumbersNoDevice() {
        return mFreeppNumberDao.queryFreeppNumbersNoDevice();
    }

    @Override
    public boolean isExist(String number) {
        if (TextUtils.isEmpty(number)) {
            Print.w(TAG, "number is null, so isExist return false.");
            return false;
        }

        return mFreeppNumberDao.isExist(number);
    }

    @Override
    public long addFreeppNumber(String number, String freeppId) {
        long result = mFreeppNumberDao.addFreeppNumber(number, freeppId);
        if (result > 0) {
            notifyDataChange();
        }
        return result;
    }

    @Override
    public void checkMyVcardInfor() {
        Freepp.http_kit.checkMyVcardInfor();
    }

    /**
     * Order matters: answered numbers are removed first and the flag cleared, so the following
     * requestUpdateuserVcard sends only numbers queued during the request, or logs that the set is
     * empty.
     */
    private void onRequestVcardEnd(Set<String> callBackList) {
        Print.d(TAG, "onRequestVcardEnd size = " + callBackList);
        removeCacheNumbers(callBackList);
        isRequestUserVcardInfor = false;
        requestUpdateuserVcard();
    }

    @Override
    public void callBackListener(ReqResponse reqResponse) {
        switch (reqResponse.getType()) {
            // Success here only clears the in-progress flag; the pending set is not touched and no
            // next batch is sent.
            case 10021:
                if (reqResponse.getResultCode() == 0) {
                    isRequestUserVcardInfor = false;
                }
                break;
            case 10046:
                if (reqResponse.getResultCode() == 0) {
                    String vcardsJson = (String) reqResponse.getHttpValue().get("result");
                    // This break leaves the switch, so onRequestVcardEnd below is skipped for an
                    // empty result.
                    if (TextUtils.isEmpty(vcardsJson)) {
                        Print.w(TAG, "vcardsJson is null, so onVcardLoadComplete do nothing.");
                        break;
                    }
                    // Same parsing and merge rules as onVcardLoadComplete, plus capability and
                    // device type, which default to 0 when absent.
                    try {
                        JSONArray jsonArray = new JSONArray(vcardsJson);

                        ArrayList<Vcard> updateVcards = new ArrayList<Vcard>();
                        ArrayList<Vcard> newInsert = new ArrayList<Vcard>();
                        ArrayList<Vcard> loadPhotoVcards = new ArrayList<Vcard>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = new JSONObject(jsonArray.get(i).toString());

                            Vcard vcard = new Vcard();
                            VcardPhoto vcardPhoto = new VcardPhoto();
                            String freeppId = item.getString("freepp");
                            String e164Number = item.getString("mobile");
                            String nickname = URLDecoder.decode(item.getString("nickname"), "UTF-8");
                            int capability = item.optInt("capability", 0);
                            int deviceType = item.optInt("device_type", 0);

                            String avatarVersion = item.getString("avatar_version");
                            String profileVersion = item.getString("profile_version");
                            int avatar = 0;
                            int profile = 0;
                            if (!TextUtils.isEmpty(avatarVersion) && !avatarVersion.equals("null")) {
                                avatar = Integer.parseInt(avatarVersion);
                            }

                            if (!TextUtils.isEmpty(profileVersion) && !profileVersion.equals("null")) {
                                profile = Integer.parseInt(profileVersion);
                            }

                            String ip = item.getString("file_server");

                            int port = item.getInt("file_server_port");

                            vcard.setNickName(nickname);
                            vcard.setE164Number(e164Number);
                            vcard.setCapability(capability);
                            vcard.setDeviceType(deviceType);
                            vcard.setFreeppId(freeppId);
                            vcard.setProfileVersion(profile);
                            vcardPhoto.setPhotoVersion(avatar);
                            vcardPhoto.setServerIP(ip);
                            vcardPhoto.setServerPort(port);
                            vcard.setVcardPhoto(vcardPhoto);
                            Map<String, VcardVersion> versions = mVcardDao.getVcardVersions();
                            VcardVersion old = versions.remove(vcard.getE164Number());

                            if (old != null) {
                                if (vcard.getProfileVersion() >= old.getProfileVer()) {
                                    updateVcards.add(vcard);
                                } else if (vcard.getProfileVersion() == 0) {
                                    updateVcards.add(vcard);
                                }
                                if (vcard.getVcardPhoto().getPhotoVersion() > 0
                                        && vcard.getVcardPhoto().getPhotoVersion() > old.getPhotoVer()) {
                                    loadPhotoVcards.add(vcard);
                                }
                            } else {
                                if (vcard.getProfileVersion() > 0) {
                                    newInsert.add(vcard);
                                }

                                if (vcard.getVcardPhoto().getPhotoVersion() > 0) {
                                    loadPhotoVcards.add(vcard);
                                }
                            }

                        }

                        mFreeppNumberDao.insertAndUpdate(newInsert, updateVcards);
                        notifyDataChange();
                        Message msg = Message.obtain();
                        msg.what = 9040001;
                        sendMessage(msg);
                        mHttpKit.loadVcardPhoto(loadPhotoVcards);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Print.w(TAG, " error code is " + reqResponse.getResultCode());
                }
                // Runs after both success and an error code, so the numbers of this batch leave
                // the pending set and the next batch is requested either way; "nums" is the set
                // the request carried.
                Set<String> callBackList = (Set<String>) reqResponse.getTransmissionValue().get("nums");
                onRequestVcardEnd(callBackList);
                break;

            case 10042:
            // Both photo download types are handled alike; number, version and path come from the
            // values carried with the request, and a null version would throw on unboxing.
            case 10060:
                if (reqResponse.getResultCode() == 0) {
                    String e164Number = (String) reqResponse.getTransmissionValue().get("number");
                    int ver = (Integer) reqResponse.getTransmissionValue().get("version");
                    String path = (String) reqResponse.getTransmissionValue().get("path");
                    onLoadVcardPhotoComplete(ver, e164Number, path);
                } else {
                    Print.w(TAG, " error code is " + reqResponse.getResultCode());
                }
                break;
            case 10043:
                // Both versions must parse; if either fails the error is logged and
                // onUpLoadPhotoComplete is not called, so no success or failure message reaches
                // the UI.
                if (reqResponse.getResultCode() == 0) {
                    int photoVersion = -1;
                    int vcardVersion = -1;
                    try {
                        photoVersion = Integer.valueOf((String) reqResponse.getHttpValue().get("avatar_version"));
                        vcardVersion = Integer.valueOf((String) reqResponse.getHttpValue().get("profile_version"));
                        onUpLoadPhotoComplete(vcardVersion, photoVersion);
                    } catch (Exception e) {
                        Print.w(TAG, " UPLOAD_PHOTO error : vcardVersion or photoVersion number format error", e);
                    }
                } else {
                    Print.w(TAG, " error code is " + reqResponse.getResultCode());
                }
                break;
            case 10044:
                // Same parsing as above, for the nickname upload; a parse failure means no message
                // is sent.
                if (reqResponse.getResultCode() == 0) {
                    int photoVersion = -1;
                    int vcardVersion = -1;
                    try {
                        photoVersion = Integer.valueOf((String) reqResponse.getHttpValue().get("avatar_version"));
                        vcardVersion = Integer.valueOf((String) reqResponse.getHttpValue().get("profile_version"));
                        onUpLoadNickNameComplete(vcardVersion, photoVersion);
                    } catch (Exception e) {
                        Print.w(TAG, " UPLOAD_PHOTO error : vcardVersion or photoVersion number format error", e);
                    }
                } else {
                    Print.w(TAG, " error code is " + reqResponse.getResultCode());
                }
                break;
            case 10045:
                // Only the response to the latest upLoadFile is handled; after a successful file
                // upload upLoadVcardPhoto is called, and a failure is reported through
                // onUpLoadPhotoComplete(-1, -1) as a failed photo upload.
                if (reqResponse.getRequestId().equals(uploadMyPhotoRequestId)) {
                    uploadMyPhotoRequestId = null;
                    if (reqResponse.getResultCode() == 0) {
                        Freepp.http_kit.upLoadVcardPhoto();
                    } else {
                        onUpLoadPhotoComplete(-1, -1);
                        Print.w(TAG, " error code is " + reqResponse.getResultCode());
                    }
                }
                break;

            case 10062:
                if (reqResponse.getResultCode() == 0) {
                    // A successful response goes to checkMyProfileSucess, which compares the
                    // server's own-profile versions with the stored card.
                    checkMyProfileSucess(reqResponse);
                } else {
                    Print.w(TAG, " error code is " + reqResponse.getResultCode());
                }
                break;

            case 10047:
                // Reads only the first array element and ignores it unless its mobile equals the
                // account number. A return inside this case leaves callBackListener itself.
                if (reqResponse.getResultCode() == 0) {

                    String vcardsJson = (String) reqResponse.getHttpValue().get("result");

                    try {
                        AccountManager accountManager = AccountManager.getInstance();
                        Account account = accountManager.getCurrentAccount();
                        if (null == account || null == AccountManager.getSession()) {
                            Print.w(TAG, "account is null, so onReciverMyVarCardInfor do nothing.");
                            return;
                        }
                        JSONArray jaArray = new JSONArray(vcardsJson);
                        JSONObject jo = jaArray.getJSONObject(0);

                        String number = jo.getString("mobile");
                        String nickname = URLDecoder.decode(jo.getString("nickname"), "UTF-8");
                        int avatarVersion = jo.getInt("avatar_version");
                        int profileVersion = jo.getInt("profile_version");
                        String fileServer = jo.getString("file_server");
                        int fileServerPort = jo.getInt("file_server_port");
                        if (!account.number.equals(number)) {
                            Print.w(TAG, "result number is not equals account.number, so may be error result.");
                            return;
                        }
                        // The file server address is stored before any comparison, so the uploads
                        // and onLoadMyselfPoto calls below already read it from config.
                        config.put("key.file.ip", fileServer);
                        config.put("key.file.port", fileServerPort);
                        Vcard myVcard = mVcardDao.query(account.number);
                        if (myVcard != null) {
                            // Profile rules are the same as in checkMyProfileSucess: unequal
                            // versions take the server's values, equal versions re-upload an
                            // unsynced nickname.
                            if (myVcard.getProfileVersion() < profileVersion) {
                                mFreeppNumberDao.updateProfile(account.number, account.freeppId, profileVersion,
                                        nickname);
                                notifyDataChange();
                            } else if (myVcard.getProfileVersion() == profileVersion) {
                                if (!config.getBoolean("key.syn.profile", true)) {
                                    updateUserVcardNickName(myVcard.getNickName());
                                }
                            } else {
                                mFreeppNumberDao.updateProfile(account.number, account.freeppId, profileVersion,
                                        nickname);
                                notifyDataChange();
                            }

                            VcardPhoto vcardPhoto = myVcard.getVcardPhoto();
                            if (vcardPhoto == null) {
                                if (avatarVersion != 0) {
                                    onLoadMyselfPoto(avatarVersion);
                                }
                            } else if (vcardPhoto.getPhotoVersion() < avatarVersion) {
                                onLoadMyselfPoto(avatarVersion);
                            } else if (vcardPhoto.getPhotoVersion() == avatarVersion) {
                                // Unlike checkMyProfileSucess, equal versions also act when the
                                // photo is marked synced: the local file is uploaded again if it
                                // exists, otherwise the photo is downloaded again at
                                // avatarVersion.
                                if (!config.getBoolean("key.syn.userphoto", true)) {
                                    updateUserVcardPhoto(vcardPhoto.getPhotoPath());
                                }else{
                                    File file = new File(vcardPhoto.getPhotoPath());
                                    if (file.exists()) {
                                        updateUserVcardPhoto(vcardPhoto.getPhotoPath());
                                    }else {
                                      onLoadMyselfPoto(avatarVersion);
                                    }
                                }
                            }

                        } else {
                            // No own card stored: the server profile is written, and a nonzero
                            // avatar version starts a download.
                            mFreeppNumberDao.updateProfile(account.number, account.freeppId, profileVersion, nickname);
                            notifyDataChange();
                            if (avatarVersion != 0) {
                                onLoadMyselfPoto(avatarVersion);
                            } else {
                                Print.w(TAG, "photoVer is 0 , so onReciverMyVarCardInfor do not load photo.");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Print.w(TAG, " error code is " + reqResponse.getResultCode());
                }
                break;
            default:
                // Other response types are ignored.
                break;
        }
    }

    @Override
    public long updateFreeppNumberDeviceType(String e164Number,int deviceType,int capabilety) {
        return mFreeppNumberDao.updateFreeppNumberDeviceType(e164Number, deviceType, capabilety);
    }
}
