/*
 * Posts file upload and download outcomes as Android Messages, with a Bundle holding a request
 * code, an id and, depending on the overload, a URL, local path and file type. Each
 * createDataAndNotify overload sends one Message object first to UiEventCenter.post on
 * "NIM_FILE_TOPIC" and then to postNonUi on "NIM_FILE_NON_UI_TOPIC", so both channels get
 * identical data. checkServerErrorAndNotify turns a failed NIMReqResponse into such a message and
 * then passes the result to HttpUtil.showError.
 */
package com.elvefen.faces.android.manager.message.nim;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.UiEventCenter;

public class FilePushMessage {
    private static final int MSG_BASE = 9170000;
    public static final int MSG_UPLOAD_WHAT = MSG_BASE + 1;
    public static final int MSG_DOWNLOAD_FILE_WHAT = MSG_BASE + 2;
    public static final int MSG_UPLOAD_IMAGE_WHAT = MSG_BASE + 3;
    public static final int MSG_DOWNLOAD_FILE_FOR_MOMENT_WHAT = MSG_BASE + 4;
    public static final int MSG_DOWNLOAD_STICKER_SNAPSHOW_WHAT = MSG_BASE + 5;
    /**
     * From the sticker snapshot code onward, each value is the previous one plus one: 9170005
     * through 9170008 for stickers, then 9170009, 9170010 and 9170011 for the thumbnail, avatar
     * and moment-image codes.
     */
    public static final int MSG_DOWNLOAD_STICKER_TOPIC_WHAT = MSG_DOWNLOAD_STICKER_SNAPSHOW_WHAT + 1;
    public static final int MSG_DOWNLOAD_STICKER_ZIP_WHAT = MSG_DOWNLOAD_STICKER_TOPIC_WHAT + 1;
    public static final int MSG_DOWNLOAD_STICKER_SINGLE_WHAT = MSG_DOWNLOAD_STICKER_ZIP_WHAT + 1;


    public static final int MSG_DOWNLOAD_MOMENT_THUMBNAIL_WHAT = MSG_DOWNLOAD_STICKER_SINGLE_WHAT + 1;
    public static final int MSG_DOWNLOAD_AVATAR_WHAT = MSG_DOWNLOAD_MOMENT_THUMBNAIL_WHAT + 1;
    public static final int MSG_DOWNLOAD_MOMENT_IMAGE_WHAT = MSG_DOWNLOAD_AVATAR_WHAT + 1;


    /**
     * This key has the same string value as the request-code keys in GroupUiMessage and
     * InvitationUiMessage.
     */
    public static final String KEY_REQUEST_CODE = "key.request.code";
    public static final String KEY_PATH = "key.path";
    public static final String KEY_URL = "key.url";
    public static final String KEY_ID = "key.id";
    public static final String KEY_FILE_TYPE = "key.file.type";

    /**
     * The overloads differ only in how many keys they fill; a key the chosen overload doesn't set
     * is absent, so getString on it returns null.
     */
    public static void createDataAndNotify(int msgId, String requestCode, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FilePushMessage.KEY_REQUEST_CODE, requestCode);
        bundle.putString(FilePushMessage.KEY_ID, id);
        Message message = Message.obtain();
        message.what = msgId;
        message.setData(bundle);
        UiEventCenter.post("NIM_FILE_TOPIC", message);
        UiEventCenter.postNonUi("NIM_FILE_NON_UI_TOPIC", message);
    }

    public static void createDataAndNotify(int msgId, String requestCode, String url, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FilePushMessage.KEY_REQUEST_CODE, requestCode);
        bundle.putString(FilePushMessage.KEY_URL, url);
        bundle.putString(FilePushMessage.KEY_ID, id);
        Message message = Message.obtain();
        message.what = msgId;
        message.setData(bundle);
        UiEventCenter.post("NIM_FILE_TOPIC", message);
        UiEventCenter.postNonUi("NIM_FILE_NON_UI_TOPIC", message);
    }

    public static void createDataAndNotify(int msgId, String requestCode, String url, String path, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FilePushMessage.KEY_REQUEST_CODE, requestCode);
        bundle.putString(FilePushMessage.KEY_URL, url);
        bundle.putString(FilePushMessage.KEY_ID, id);
        bundle.putString(FilePushMessage.KEY_PATH, path);
        Message message = Message.obtain();
        message.what = msgId;
        message.setData(bundle);
        UiEventCenter.post("NIM_FILE_TOPIC", message);
        UiEventCenter.postNonUi("NIM_FILE_NON_UI_TOPIC", message);
    }

    public static void createDataAndNotify(int msgId, String requestCode, String url, String path, String id, String fileType) {
        Bundle bundle = new Bundle();
        bundle.putString(FilePushMessage.KEY_REQUEST_CODE, requestCode);
        bundle.putString(FilePushMessage.KEY_URL, url);
        bundle.putString(FilePushMessage.KEY_ID, id);
        bundle.putString(FilePushMessage.KEY_PATH, path);
        bundle.putString(FilePushMessage.KEY_FILE_TYPE, fileType);
        Message message = Message.obtain();
        message.what = msgId;
        message.setData(bundle);
        UiEventCenter.post("NIM_FILE_TOPIC", message);
        UiEventCenter.postNonUi("NIM_FILE_NON_UI_TOPIC", message);
    }

    public static void checkServerErrorAndNotify(int msgWhat, NIMReqResponse result, String action) {
        String id = null;
        // For any action other than "UploadFile", the id comes from the "identity" entry of the
        // HTTP value map when that entry exists; the cast throws ClassCastException if the entry
        // is not a String.
        if (!TextUtils.equals(action, "UploadFile") && result.getHttpValue() != null && result.getHttpValue().containsKey("identity")) {
            id = (String) result.getHttpValue().get("identity");
        }
        // For "UploadFile", the id is the response tag converted with String.valueOf, so only one
        // of the two branches ever sets id.
        if (TextUtils.equals(action, "UploadFile")) {
            id = String.valueOf(result.getTag());
        }
        // A missing parsed result is reported with the request code "Parsing Error"; otherwise the
        // result's type string is used, so receivers tell the two cases apart by KEY_REQUEST_CODE.
        if (result.getResult() == null) {
            FilePushMessage.createDataAndNotify(msgWhat, "Parsing Error", id);
        } else {
            FilePushMessage.createDataAndNotify(msgWhat, result.getResult().getType(), id);
        }
        // Runs after the messages are posted and receives the result as it is, including when it
        // is null.
        HttpUtil.showError(result.getResult(), action);
    }
}
