/*
 * Mutable description of one outgoing HTTP call: which operation it is, the target host and URL,
 * string parameters, a map of files, the HTTP method and some free-form extras. Callers fill the
 * public fields directly after construction.
 */
package com.quarovex.freeppmobile.android.http;

import java.io.File;
import java.util.Map;

import org.apache.http.HttpHost;

public class Request {

    /**
     * Names the server operation. The constants serve as identifiers only, with no values
     * attached.
     */
    public static enum Type {
        RETRIEVE_CS_ADDR,
        RETRIEVE_PUB_NOTICE,
        NO_VALIDATION_REG,
        UPLOAD_DEBUG,
        REGISTER,
        SMS_VALIDATION_REG,
        VOICE_VALIDATION_REG,
        VOLIDATE,
        LOGIN,
        LOGIN2,
        CHECK_PROFILE,
        SYNC_ALL_CONTACT,
        SYNC_CONTACT,
        FIND_CALLEE,
        DIAL,
        PREPARE_CALL,
        QUERY_CALLEE_RING,
        CHECK_UPGRADE,
        REPORT,
        SEND_MMS,
        CREATE_CONV,
        INVITE_CONV,
        LEAVE_CONV,
        RETRIEVE_CONV_INFO,
        RETRIEVE_SERVICE_INFO,
        RETRIEVE_STKPKG_INFO,
        DOWNLOAD_STKPKG_FILE,
        DOWNLOAD_STICKER,
        RETRIEVE_MESSAGE,
        SEND_MESSAGE,
        ACK_MESSAGE,
        REPLY_MESSAGE,
        DOWNLOAD_APK,
        DOWNLOAD_THUMBNAIL,
        DOWNLOAD_ATTACHMENT,
        DOWNLOAD_STKPKG_SNAPSHOT,
        DOWNLOAD_STKPKG_ICON,
        DOWNLOAD_SERVICE_ICON,
        SYNC_PART_CONTACT,
        LOAD_VCARD,
        UPLOAD_FILE,
        UPLOAD_VCARD_NICK_NAME,
        UPLOAD_VCARD_PHOTO,
        LOAD_VACARD_PHOTO,
        CHECK_MY_VCARD,
        CHECK_ACCOUNT,
        REGISTER_ACCOUNT,
        LOGIN_ACCOUNT,
        UPDATE_EMAIL,
        APPLY_PINCODE,
        FORGET_PASSWORD,
        VALIDATE_PINCODE,
        APPLY_EMAIL,
        VALIDATE_EMAIL,
        CHANGE_PASSWORD,
        RESET_PASSWORD,
        UPLOAD_CALL_LOG,
        SEND_DCN
    }

    public static enum Method {
        POST,
        GET
    }

    public Type type;

    public HttpHost host;

    public String requesterId;

    public String url;

    public Map<String, String> params;

    public Map<String, File> files;

    public String filePath;

    public int fileSize;

    /**
     * POST unless a caller sets it to GET after construction.
     */
    public Method method = Method.POST;

    public Object extra1;

    public Object extra2;

    public int arg0;

    public int uiMessage;

    /**
     * Leaves every other field at its Java default: null references, zero ints, and POST for
     * method.
     */
    public Request(Type t, HttpHost h, String u) {
        type = t;
        host = h;
        url = u;
    }

    /**
     * Same as above, but also sets uiMessage, which the shorter constructor leaves at 0.
     */
    public Request(Type t, HttpHost h, String u, int uiMessage) {
        type = t;
        host = h;
        url = u;
        this.uiMessage = uiMessage;
    }
}
