/*
 * Downloads user and group avatars, saves a masked thumbnail for each, and rebuilds composite
 * group icons from members' avatars. A download is queued as a command through CommandManager, and
 * the command's tag is recorded in requestMap together with the item being fetched. When the HTTP
 * layer calls back, callBackListener matches the response tag against requestMap and passes avatar
 * downloads to handleDownloadAvatar. That method writes the thumbnail, posts an event on the
 * "NIM_AVATAR_TOPIC" UI topic, and queues icon rebuilds on the executor for any groups registered
 * in avatarChangeMap for that user.
 */
package com.elvefen.faces.android.manager.nim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.DownloadAvatar;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Single shared instance that listens for every HTTP response and keeps only the avatar download
 * results it started itself.
 */
public class AvatarManager implements NIMHttpCallbackListener {

    private static final String TAG = AvatarManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AvatarManager _instance = null;
    /**
     * Runs the group icon rebuilds off the calling thread.
     */
    private Executor executor;

    /**
     * Position flags passed to ImageUtil.maskBitmap: the high bits pick the side and the low bits
     * pick top (1) or bottom (2), e.g. LEFT_TOP = 0x10 | 1 = 0x11 and RIGHT_BOTTOM = 0x20 | 2 =
     * 0x22.
     */
    public static final int GROUP_AVATAR_TYPE_LEFT = 0x10;
    public static final int GROUP_AVATAR_TYPE_RIGHT = 0x20;
    public static final int GROUP_AVATAR_TYPE_LEFT_TOP = GROUP_AVATAR_TYPE_LEFT | 1;
    public static final int GROUP_AVATAR_TYPE_LEFT_BOTTOM = GROUP_AVATAR_TYPE_LEFT | 2;
    public static final int GROUP_AVATAR_TYPE_RIGHT_TOP = GROUP_AVATAR_TYPE_RIGHT | 1;
    public static final int GROUP_AVATAR_TYPE_RIGHT_BOTTOM = GROUP_AVATAR_TYPE_RIGHT | 2;
    /**
     * 正在下载头像的请求合集
     *     <请求标识, IItem>
     */
    private Map<Integer, IItem> requestMap;
    /**
     * 头像改变的用户PID，需要重新生成头像的群组ID合集.
     */
    private Map<String, Set<String>> avatarChangeMap;

    /**
     * Registers with NIMHttpCallbackManager so that responses reach callBackListener. Both maps
     * are concurrent because callbacks and the executor may reach them from other threads.
     */
    private AvatarManager() {
        NIMHttpCallbackManager.getInstance().registListener(this);
        this.executor = ExecutorUtil.getLocalExecutor();
        requestMap = new ConcurrentHashMap<>();
        avatarChangeMap = new ConcurrentHashMap<>();

    }

    public static AvatarManager getInstance() {
        if (_instance == null) {
            _instance = new AvatarManager();
        }
        return _instance;
    }

    @Override
    public void callBackListener(NIMReqResponse response) {
        Print.d(TAG, "tag : callBackUIListener");
        if (response == null) {
            return;
        }
        // 判断是否匹配Avatar任务
        if (!requestMap.containsKey(response.getTag())) {
            return;
        }
        // 下载头像
        if (Integer.valueOf(response.getRequestId()).intValue() == HttpUiMessage.TYPE_DOWNLOAD_AVATAR) {
            handleDownloadAvatar(response);
        }
    }

    /**
     *  check头像版本信息.
     */
    public void checkAllAvatar() {
        // With no current account there are no local profiles to check, so nothing is queued.
        if (NIMAccountManager.getInstance().getCurrentAccount() == null) {
            return;
        }
        Print.d(TAG, "[checkAllAvatar]start");
        // 取出所有登录过的Pid
        List<MyProfile> myProfiles = NIMProfileManager.getInstance().getAllLocalProfiles();
        // For each stored login, checks that login's own avatar, its friends' avatars and the
        // avatars of members of each of its groups. Each check goes through the version test in
        // downloadAvatar.
        for (MyProfile myPro : myProfiles) {
            // 本地个人头像比较
            downloadAvatar(myPro, myPro.getAvatarVersion());
            // 好友头像比较
            Map<String, BaseProfile> friends =
                    NIMProfileManager.getInstance().getFriendBaseProfiles(myPro.getPid());
            // Iterates over a snapshot of the map values, not the live collection.
            for (BaseProfile friend : new ArrayList<>(friends.values())) {
                downloadAvatar(friend, friend.getAvatarVersion());
            }

            // 群组个人头像比较
            Map<String, Group> groups =
                    GroupManager.getInstance().getGroups(myPro.getPid());
            for (Group group : new ArrayList<>(groups.values())) {
                List<BaseProfile> groupMembers =
                        GroupManager.getInstance().getGroupMembers(group.getGroupId());
                for (BaseProfile member : groupMembers) {
                    downloadAvatar(member, member.getAvatarVersion());
                }
            }
        }
        Print.d(TAG, "[checkAllAvatar]finish");
    }


    /**
     * 下载某个用户的头像.
     * @param item IItem
     * @param avatarVersion String
     * 先判断版本信息，再判断文件夹.
     */
    public void downloadAvatar(IItem item, String avatarVersion) {
        // Non-forced download: it is skipped when the stored version matches and the file is
        // already on disk.
        downloadAvatar(item, avatarVersion, false);
    }

    /**
     * force为true时不走版本控制，必走下载.
     * @param item IItem
     * @param avatarVersion String
     * @param force boolean
     */
    public void downloadAvatar(IItem item, String avatarVersion, boolean force) {

        // The skip applies only when both versions are non-empty, they are equal and the original
        // file exists. For example, with "3" and "3" and the file present, the method returns;
        // with "3" and "3" but the file deleted, it downloads again. If either version is empty, a
        // download is always attempted.
        if (!force) {
            if (!TextUtils.isEmpty(item.getItemAvatarVer()) && !TextUtils.isEmpty(avatarVersion)) {
                if (item.getItemAvatarVer().equals(avatarVersion)
                        && new File(getAvatarPath(item.getItemId())).exists()) {
                    return;
                }
            }
        }
        // Without a URL there is nothing to fetch, even when force is true.
        if (TextUtils.isEmpty(item.getItemAvatarUrl())) {
            return;
        }
        String url = item.getItemAvatarUrl();
        // A comma-separated URL list uses only its first entry, so "u1,u2" becomes "u1". A URL
        // without a comma gives one element and stays whole.
        String[] urls = item.getItemAvatarUrl().split(",");
        if (null != urls && urls.length > 1) {
            url = urls[0];
        }

        // 当前状态为正在更新（或已经排触发队列程序）
        if (getRequestId(item.getItemId()) != -1) {
            return;
        }
        // The same original-avatar path is the download target and is also carried in the
        // response's http values under "filepath".
        String filepath = getAvatarPath(item.getItemId());
        // 执行更新操作
        Map<String, Object> httpValue = new HashMap<>();
        httpValue.put("filepath", filepath);
        Command command = new DownloadAvatar(url,
                filepath, httpValue, HttpUiMessage.TYPE_DOWNLOAD_AVATAR);
        CommandManager.getInstance().pushCommand(command);
        // 添加到请求合集
        int identity = command.getTag();
        Print.d(TAG, "[Dl avatar]" + "identity=" + identity + ", pid" + item.getItemId());
        addRequest(identity, item);
    }


    /**
     * Returns null when the identity is not pending.
     */
    public IItem getRequest(int identity) {
        synchronized (requestMap) {
            if (requestMap.containsKey(identity)) {
                return requestMap.get(identity);
            } else {
                return null;
            }
        }
    }

    /**
     * Scans the pending requests in order and returns the first identity whose item id equals pid.
     * Returns -1 when pid is empty or nothing matches.
     */
    public int getRequestId(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return -1;
        }
        synchronized (requestMap) {
                for (int identity : requestMap.keySet()) {
                    if (requestMap.get(identity).getItemId().equals(pid)) {
                        return identity;
                    }
                }
                return -1;
        }
    }

    /**
     * Records a pending request. It stays until handleDownloadAvatar removes it, and while present
     * it blocks new downloads for the same item id.
     */
    private void addRequest(int identity, IItem item) {
        synchronized (requestMap) {
            requestMap.put(identity, item);
        }
    }

    /**
     * Removing an unknown identity leaves the map unchanged.
     */
    private void delRequest(int identity) {
        synchronized (requestMap) {
            if (requestMap.containsKey(identity)) {
                requestMap.remove(identity);
            }
        }
    }


    /**
     * 处理头像下载结果.
     * @param response .
     */
    public void handleDownloadAvatar(NIMReqResponse response) {
        // A non-null parsed result only ends the request. Otherwise the request is found again
        // through the "identity" string stored in the response's http values.
        if (response.getResult() != null) {
            // Ends the request without writing a thumbnail or posting an event.
            requestMap.remove(response.getTag());
            return;
        }
        if (response.getResult() == null) {
            response.getHttpValue().get("oper_result");
            // Integer.valueOf throws NumberFormatException if this string is not numeric.
            String strIdentity = (String) response.getHttpValue().get("identity");
            if (strIdentity == null) {
                return;
            }

            IItem request = getRequest(Integer.valueOf(strIdentity));
            if (request == null) {
                return;
            }
            String filePath = getAvatarPath(request.getItemId());
            String filePathThumb = getAvatarThumbPath(request.getItemId());
            // A missing downloaded file ends the request silently, with no thumbnail and no event.
            if(!(new File(filePath).exists())){
                delRequest(Integer.valueOf(strIdentity));
                return;
            }
            // Clears the image loader's cached copy of the thumbnail URI before the file is
            // rewritten, so views reload the new image.
            ImageUtil.cleanImageLoaderCache("file://" + filePathThumb);

            Bitmap mBitmap = null;
            try {
                mBitmap = ImageUtil.decodePath(new FileInputStream(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Applies the round avatar mask and writes the result to the thumbnail path. The
            // original file stays in place for group icon composition.
            Bitmap maskBitmap = ImageUtil.maskBitmap(mBitmap, R.drawable.avatar_mask);
            ImageUtil.saveBitmap(filePathThumb, maskBitmap, true);

            // Both bitmaps are recycled once the thumbnail is saved.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
            }
            // Removed before notifying, so listeners that start a new download for this id are not
            // blocked by getRequestId.
            delRequest(Integer.valueOf(strIdentity));

            // 统一的事件
            createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT, "0", null, null, request.getItemId());

            // 若有地方正在进行组合icon（群头像）的生成,那等icon生成后,再通知.
            if (avatarChangeMap.containsKey(request.getItemId())) {
                // The group set is copied before iterating. Each group is rebuilt asynchronously,
                // then the user's entry is dropped so later downloads do not rebuild the same
                // groups again.
                Set<String> gids = avatarChangeMap.get(request.getItemId());
                if (null == gids) {
                    return;
                }
                List<String> copyGids = new ArrayList<>(gids);
                for (String gid: copyGids) {
                    createGroupIconAsync(Freepp.context, gid);
                }
                avatarChangeMap.remove(request.getItemId());
            }

        }
    }

    /**
     * The three overloads fill a Bundle with the request code and id, and optionally url and path,
     * under fixed "key.*" names. Null values are stored as null.
     */
    private void createDataAndNotify(int what, String requestCode, String pid) {
        Bundle data = new Bundle();
        data.putString("key.request.code", requestCode);
        data.putString("key.id", pid);

        notifyResult(what, data);
    }


    private void createDataAndNotify(int what, String requestCode,
                                     String url, String pid) {
        Bundle data = new Bundle();
        data.putString("key.request.code", requestCode);
        data.putString("key.url", url);
        data.putString("key.id", pid);

        notifyResult(what, data);
    }

    private void createDataAndNotify(int what, String requestCode,
                                     String url, String path, String pid) {
        Bundle data = new Bundle();
        data.putString("key.request.code", requestCode);
        data.putString("key.url", url);
        data.putString("key.id", pid);
        data.putString("key.path", path);

        notifyResult(what, data);
    }

    /**
     * Takes a pooled Message, sets what and the Bundle, and posts it to the shared avatar topic.
     */
    private void notifyResult(int what, Bundle data) {
        Message m = Message.obtain();
        m.what = what;
        m.setData(data);
        sendMessage(m);
    }

    private void sendMessage(Message msg) {
        UiEventCenter.post("NIM_AVATAR_TOPIC", msg);
    }

    /**
     * Uses the response tag as the id and reports "Parsing Error" when no result was parsed,
     * otherwise the result's type. It then shows the error through HttpUtil.
     */
    private void checkServerErrorAndNotify(int what, NIMReqResponse response,
                                           String errorMessage) {
        String pid = String.valueOf(response.getTag());
        if (response.getResult() == null) {
            createDataAndNotify(what, "Parsing Error", pid);

        } else {
            createDataAndNotify(what, response.getResult().getType(), pid);
        }
        HttpUtil.showError(response.getResult(), errorMessage);
    }


    /**
     * The pid is appended directly to the directory constant, so pid "123" gives that constant
     * followed by "123". The thumbnail path below is built the same way.
     */
    public static String getAvatarPath(String pid) {
        return SDCardUtil.HOLA_AVANTAR_ORIGINAL_PATH + pid;
    }

    public static String getAvatarThumbPath(String pid) {
        return SDCardUtil.HOLA_AVANTAR_THUMBNAIL_PATH + pid;
    }

    /**
     * 获得默认头像
     * @param id id.
     * @return int
     */
    public static int getDefaultAvatar(String id) {
        // ID type 13 picks an image by robot type, with the camera icon as the fallback. Type 7
        // gets the group placeholder, and every other type gets the individual default.
        if (Util.getIDType(id) == 13) {
            if (DeviceManager.getInstance().getRobotType(id).equals("WSMM-109")) {
                return R.drawable.robotdetail_avatar_wemorobot;
            } else if (DeviceManager.getInstance().getRobotType(id).equals("WSMM-109A")) {
                return R.drawable.robotdetail_avatar_gigotoys;
            } else if(DeviceManager.getInstance().getRobotType(id).equals("WIPCG-216N")) {
                return R.drawable.ico_category_camera;
            }  else {
                return R.drawable.ico_category_camera;
            }
        } else if (Util.getIDType(id) == 7) {
            return R.drawable.message_list_avatar_group;
        } else {
            return R.drawable.sidebar_avatar_individual_default;
        }
    }


    /**
     * 记录某用户头像改变后需要重新生成头像的群组.
     * @param pid 用户ID
     * @param gids 群组ID.
     */
    public void addChangeGroupIcons(String pid, List<String> gids) {
        // Creates the user's group set on first use. Being a set, it keeps each group id once
        // however often it is added.
        Set<String> copy = null;
        if (avatarChangeMap.containsKey(pid)) {
            copy = avatarChangeMap.get(pid);
        } else {
            copy = new HashSet<>();
            avatarChangeMap.put(pid, copy);
        }
        copy.addAll(gids);
    }

    /**
     * @param pid 用户ID.
     * @param gid 群组ID.
     */
    public void addChangeGroupIcons(String pid, String gid) {
        // Single-group form of the method above. It uses the same lazy set creation.
        Set<String> copy = null;
        if (avatarChangeMap.containsKey(pid)) {
            copy = avatarChangeMap.get(pid);
        } else {
            copy = new HashSet<>();
            avatarChangeMap.put(pid, copy);
        }
        copy.add(gid);
    }

    /**
     * Wraps the rebuild in a runnable and hands it to the shared executor, so the caller does not
     * wait for image work.
     */
    public void createGroupIconAsync(Context context, String gid) {
        CreateGroupIconRunnable runnable = new CreateGroupIconRunnable(context, gid);
        executor.execute(runnable);
    }

    private class CreateGroupIconRunnable implements Runnable {

        /**
         * Held weakly so a queued task does not keep the context alive.
         */
        private WeakReference<Context> contextRef;
        private String gid;

        public CreateGroupIconRunnable(Context context, String gid) {
            this.contextRef = new WeakReference<>(context);
            this.gid = gid;
        }

        @Override
        public void run() {
            List<BaseProfile> groupMembers = GroupManager.getInstance().getGroupMembers(gid);
            List<String> memberPids = new ArrayList<>();

            for (BaseProfile member : groupMembers) {
                memberPids.add(member.getPid());
            }
            // If the group is not in the DAO, both pids become "", so no member is moved to the
            // admin slot and none is excluded as self.
            Group basicGroup = GroupManager.getInstance().getGroupDao().getGroup(gid);
            String myPid = (null == basicGroup ? "" : basicGroup.getMyPid());
            String adminPid = (null == basicGroup ? "" : basicGroup.getAdminPid());
            // get a Drawable from pids.
            Bitmap bitmap = ImageUtil.drawableToBitmap(createGroupIcon(
                    contextRef.get(), myPid, adminPid, memberPids));
            // Saves the thumbnail, clears its cached URI, and then posts the event with the group
            // id as "key.id".
            ImageUtil.saveBitmap(AvatarManager.getAvatarThumbPath(gid), bitmap, true);
            ImageUtil.cleanImageLoaderCache("file://" + AvatarManager.getAvatarThumbPath(gid));
            // finish.
            createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT, "0", null, null, gid);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * 根据成员拼装群头像.
     * @param context .
     * @param myPid .
     * @param adminPid .
     * @param pids .
     * @return .
     */
    public Drawable createGroupIcon(Context context, String myPid,
                                    String adminPid, List<String> pids) {

        // With zero or one member, the stock group placeholder is returned. Two and three members
        // get dedicated layouts, and four or more use the quadrant layout.
        switch (pids.size()) {
            case 0:
            case 1:
                return context.getResources().getDrawable(R.drawable.message_list_avatar_group);
            case 2:
                return createGroupIconFor2(context, adminPid, pids);
            case 3:
                return createGroupIconFor3(context, adminPid, pids);
            default:
                return createGroupIconFor4(context, adminPid, myPid, pids);
        }
    }

    /**
     * 2个人拼装群头像.
     * @param context .
     * @param adminPid .
     * @param pids .
     * @return .
     */
    private Drawable createGroupIconFor2(Context context, String adminPid, List<String> pids) {
        // Each layout helper returns null below its member count. The helpers reorder, and for
        // four or more also shrink, the caller's list in place.
        if (pids.size() < 2) {
            return null;
        }
        // The admin is swapped into slot 0, which is drawn first. For example, with [a, b, c] and
        // admin c, the list becomes [c, b, a].
        int index = getAdminPidIndex(adminPid, pids);
        if (index != -1) { // 群主应属第一个
            Collections.swap(pids, index, 0);
        }
        // 获取遮罩
        Bitmap bitmap0 = createMask(context, pids.get(0), R.drawable.avatar_mask_2_l,
                GROUP_AVATAR_TYPE_LEFT);
        Bitmap bitmap1 = createMask(context, pids.get(1), R.drawable.avatar_mask_2_r,
                GROUP_AVATAR_TYPE_RIGHT);
        // 拼接
        Drawable[] drawables = new Drawable[] {
                new BitmapDrawable(bitmap0),
                new BitmapDrawable(bitmap1)
        };
        return new LayerDrawable(drawables);
    }

    /**
     * 3个人拼装群头像.
     * @param context .
     * @param adminPid .
     * @param pids .
     * @return .
     */
    private Drawable createGroupIconFor3(Context context, String adminPid, List<String> pids) {
        if (pids.size() < 3) {
            return null;
        }

        int index = getAdminPidIndex(adminPid, pids);
        if (index != -1) { // 群主应属第一个
            Collections.swap(pids, index, 0);
        }
        // 获取遮罩
        Bitmap bitmap0 = createMask(context, pids.get(0), R.drawable.avatar_mask_2_l,
                GROUP_AVATAR_TYPE_LEFT);
        Bitmap bitmap1 = createMask(context, pids.get(1), R.drawable.avatar_mask_4_tr,
                GROUP_AVATAR_TYPE_RIGHT_TOP);
        Bitmap bitmap2 = createMask(context, pids.get(2), R.drawable.avatar_mask_4_br,
                GROUP_AVATAR_TYPE_RIGHT_BOTTOM);
        // 拼接
        Drawable[] drawables = new Drawable[]{
                new BitmapDrawable(bitmap0),
                new BitmapDrawable(bitmap1),
                new BitmapDrawable(bitmap2)
        };
        return new LayerDrawable(drawables);
    }

    /**
     * 4个及其以上的人拼装群头像.
     * @param context .
     * @param adminPid .
     * @param myPid .
     * @param pids .
     * @return .
     */
    private Drawable createGroupIconFor4(Context context, String adminPid, String myPid,
                                         List<String> pids) {
        if (pids.size() < 4) {
            return null;
        }
        // Only above four members is the caller's own pid removed, and only its first occurrence.
        // With exactly four, the caller stays in the icon.
        if (pids.size() > 4) {
            // 如果人员超过四个，那么我在进行组合的时候，要排除自己.
            pids.remove(myPid);
        }
        int index = getAdminPidIndex(adminPid, pids);
        if (index != -1) { // 群主应属第一个
            Collections.swap(pids, index, 0);
        }
        // 从末尾起移除没有头像的成员，直到剩下四个
        for (int i = pids.size() - 1; i >= 0; i--) {
            String mem = pids.get(i);
            File avatar = new File(getAvatarPath(mem));
            if (pids.size() == 4) {
                break;
            }
            if (!avatar.exists()) {
                pids.remove(i);
            }
        }


        // 获取遮罩
        Bitmap bitmap0 = createMask(context, pids.get(0), R.drawable.avatar_mask_4_tl,
                GROUP_AVATAR_TYPE_LEFT_TOP);
        Bitmap bitmap1 = createMask(context, pids.get(1), R.drawable.avatar_mask_4_tr,
                GROUP_AVATAR_TYPE_RIGHT_TOP);
        Bitmap bitmap2 = createMask(context, pids.get(2), R.drawable.avatar_mask_4_bl,
                GROUP_AVATAR_TYPE_LEFT_BOTTOM);
        Bitmap bitmap3 = createMask(context, pids.get(3), R.drawable.avatar_mask_4_br,
                GROUP_AVATAR_TYPE_RIGHT_BOTTOM);
        // 拼接
        Drawable[] drawables = new Drawable[]{
                new BitmapDrawable(bitmap0),
                new BitmapDrawable(bitmap1),
                new BitmapDrawable(bitmap2),
                new BitmapDrawable(bitmap3)
        };
        return new LayerDrawable(drawables);
    }


    /**
     * Uses the default individual image when the member has no original file. An OutOfMemoryError
     * while decoding that image is caught and leaves the bitmap null. The source bitmap is
     * recycled once the masked copy exists.
     */
    private Bitmap createMask(Context context, String pid, int resId, int position) {
        Bitmap bitmap = null;
        if (!(new File(getAvatarPath(pid))).exists()) {
            try {
                bitmap = ImageUtil.decodePath(context
                        .getResources()
                        .openRawResource(R.drawable.sidebar_avatar_individual_default));
            } catch (OutOfMemoryError e) {
                e.fillInStackTrace();
            }
        } else {
            try {
                bitmap = ImageUtil.decodePath(new FileInputStream(getAvatarPath(pid)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        Bitmap maskBitmap = ImageUtil.maskBitmap(bitmap, resId, position);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return maskBitmap;
    }


    /**
     * Full-circle variant that uses BitmapFactory and the plain avatar_mask with no position flag.
     */
    private Bitmap createMask(Context context, String pid) {
        Bitmap bitmap = null;
        if (!(new File(getAvatarPath(pid))).exists()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.sidebar_avatar_individual_default);
        } else {
            bitmap = BitmapFactory.decodeFile(getAvatarPath(pid));
        }
        Bitmap maskBitmap = ImageUtil.maskBitmap(bitmap, R.drawable.avatar_mask);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return maskBitmap;
    }


    /**
     * Returns the first index equal to adminPid, or -1 for an empty list or no match.
     */
    private int getAdminPidIndex(String adminPid, List<String> pids) {
        if (pids.size() < 1) {
            return -1;
        }
        for (int i = 0; i < pids.size(); i++) {
            if (adminPid.equals(pids.get(i))) {
                return i;
            }
        }
        return -1;
    }

}
