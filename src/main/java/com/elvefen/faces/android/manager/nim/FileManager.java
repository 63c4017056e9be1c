/*
 * Queues file transfers as commands and turns their responses into app notifications; it also
 * starts and stops video re-encoding jobs. Each download or upload method builds a DownloadFile or
 * UploadFile command and passes it to CommandManager, which returns a request id. The response
 * comes back through callBackListener, which picks a handler by type. Each handler reports
 * success, denial or a server error through FilePushMessage. Side maps link request ids to message
 * ids and message ids to running re-encoders, and a locked set records request ids that were
 * marked as cancelled.
 */
package com.elvefen.faces.android.manager.nim;

import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.DownloadFile;
import com.elvefen.faces.android.http.command.UploadFile;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.roryhool.commonvideolibrary.ExtractDecodeEditEncodeMux;
import com.roryhool.commonvideolibrary.MediaHelper;
import com.roryhool.commonvideolibrary.Resolution;
import com.roryhool.commonvideolibrary.SamplerClip;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Single shared object, reached through getInstance, that both queues transfer commands and
 * receives their responses through callBackListener; its Handler.Callback side declines every
 * message.
 */
public class FileManager implements NIMHttpCallbackListener, Handler.Callback {
    private static final String TAG = "FileManager";

    /**
     * Created lazily by getInstance and never reset, so the maps and the cancel set live for the
     * whole process.
     */
    private static FileManager instance;

    /**
     * 文件下载
     */
    public static final String TYPE_FILE = "file";

    /**
     * 缩略图下载
     */
    public static final String TYPE_THUMBNAIL = "thumbnail";

    /**
     * Holds the last value returned by an upload method: either the id from pushCommand or the
     * missing-file error code. The upload methods write it and return it straight away.
     */
    private int currentRequestId;

    /**
     * 文件下载 <requestId 文件下载的 request id， identify 下载文件的唯一标识>
     */
    private Map<Integer, String> fileDownloadIdentityMap = new HashMap<>();

    /**
     * Maps a message id to the re-encoder started for it. startReSampler adds entries and
     * stopResampler removes them. A second start for the same message id replaces the entry, so
     * stopResampler can only reach the newer job.
     */
    private Map<String, ExtractDecodeEditEncodeMux> mExtractDecodeEditEncodeMuxMap = new HashMap<>();

    /**
     * 保存取消上传/下载的request id
     */
    private Set<Integer> mCancelRequest = new HashSet<>();

    /**
     * Private so that every caller shares the instance from getInstance.
     */
    private FileManager() {
    }

    public static FileManager getInstance() {
        // Created on the first call; every later call returns this same object.
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }


    /**
     * Entry point for transfer responses, routed here because this class implements
     * NIMHttpCallbackListener.
     */
    @Override
    public void callBackListener(NIMReqResponse response) {
        Print.d(TAG, "tag : callBackUIListener");

        // A null response carries no type to route on, so it is dropped without any notification.
        if (response == null) {
            return;
        }

        // getRequestId() is compared against the HttpUiMessage type constants, the same constants
        // the download methods hand to DownloadFile, so each kind of transfer reaches its own
        // handler. The id of a single transfer is read from getTag() or from the http values
        // instead.
        switch (response.getRequestId()) {
            /**
             * 通用文件下载
             */
            case HttpUiMessage.TYPE_DOWNLOAD_FILE:
                handleDownloadFileResult(response);
                break;
            /**
             * Moment 文件下载
             */
            case HttpUiMessage.TYPE_DOWNLOAD_FILE_FOR_MOMENT:
                handleDownloadFileForMomentResult(response);
                break;

            /**
             * 上传文件
             */
            case HttpUiMessage.TYPE_UPLOAD_FILE:
                handleUploadFileResult(response);
                break;

            /**
             * Moment 缩略图下载
             */
            case HttpUiMessage.TYPE_DOWNLOAD_MOMENT_THUMBNAIL:
                handleDownloadMomentThumbnailResult(response);
                break;

            /**
             * Moment 图片下载
             */
            case HttpUiMessage.TYPE_DOWNLOAD_MOMENT_IMAGE:
                handleDownloadMomentImageResult(response);
                break;

            /**
             * 商店分享图下载
             */
            case HttpUiMessage.TYPE_DOWNLOAD_STICKER_SNAPSHOT:
                handleDownloadFileForStickerSnapshotResult(response);
                break;

            /**
             * 商店Topic图下载
             */
            case HttpUiMessage.TYPE_DOWNLOAD_STICKER_TOPIC:
                handleDownloadFileForStickerTopicResult(response);
                break;

            /**
             * 商店表情包下载
             */
            case HttpUiMessage.TYPE_DOWNLOAD_STICKER_ZIP:
                handleDownloadStickerZipFileResult(response);
                break;

            /**
             * 下载单个表情图片
             */
            case HttpUiMessage.TYPE_DOWNLOAD_STICKER_SINGLE:
                handleDownloadFileForSingleSticker(response);
                break;

            /**
             * 上传图片
             */
            case HttpUiMessage.TYPE_UPLOAD_IMAGE:
                handleUploadImageResult(response);
                break;

            // Unlisted types get no handler and no notification.
            default:
                break;
        }
    }

    /**
     * 下载表情包图片
     *
     * @param url      下载地址
     * @param filePath 存储地址
     * @param spid     若为下载单个表情，则表示为对应的表情id，若为下载整个表情包，则为sticker pkg id
     * @return 消息的 RequestId
     */
    public int downloadSingleSticker(String url, String filePath, int spid) {
        // The sticker id goes in as an Integer under "spid"; the matching handler reads "spid"
        // back from the response's http values to say which sticker the result belongs to.
        Map<String, Object> map = new HashMap<>();
        map.put("spid", spid);
        // pushCommand queues the command and gives back the request id that callers can later pass
        // to setCancel or addMsgDownloadTag.
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_STICKER_SINGLE));
    }

    /**
     * 下载表情包截图
     *
     * @param sp sticker package
     * @return 消息的 RequestId
     */
    public int downloadStickerSnapshot(StickerPackage sp) {
        // The tag and the file name both come from the package name. For pkgName "cats" the tag is
        // "cats_snapshot" and the file is STICKER_PATH + "cats_snapshot.jpg".
        String spid = sp.pkgName + "_snapshot";
        String url = sp.snapShortUrl;
        // Locale.US keeps the format from depending on the device language; %s%s_%s joins the
        // sticker directory, the package name and the fixed suffix.
        String filePath = String.format(Locale.US, "%s%s_%s", SDCardUtil.STICKER_PATH, sp.pkgName, "snapshot.jpg");
        Map<String, Object> map = new HashMap<>();
        map.put("spid", spid);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_STICKER_SNAPSHOT));
    }

    /**
     * 下载表情包topic
     *
     * @param sp sticker package
     * @return 消息的 RequestId
     */
    public int downloadStickerTopic(StickerPackage sp) {
        // Same scheme as the snapshot. For pkgName "cats" the tag is "cats_topic" and the file
        // saved is STICKER_PATH + "cats_topic.png".
        String spid = sp.pkgName + "_topic";
        String url = sp.topicImgUrl;
        String filePath = String.format(Locale.US, "%s%s_%s", SDCardUtil.STICKER_PATH, sp.pkgName, "topic.png");
        Map<String, Object> map = new HashMap<>();
        map.put("spid", spid);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_STICKER_TOPIC));
    }

    /**
     * 下载表情包压缩包
     *
     * @param url      下载地址
     * @param filePath 存储地址
     * @param spid     表情包id
     * @return 消息的 RequestId
     */
    public int downloadStickerPkgZip(String url, String filePath, int spid) {
        // Stores the package id under "spid" so handleDownloadStickerZipFileResult can report
        // which package's zip finished or failed.
        Map<String, Object> map = new HashMap<>();
        map.put("spid", spid);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_STICKER_ZIP));
    }

    /**
     * 通用文件下载接口
     *
     * @param url          下载路径
     * @param filePath     存储路径
     * @return consequence request id
     */
    public int downloadFile(String url, String filePath) {
        // The save path is also stored under "filepath" in the request parameters, besides being
        // passed to DownloadFile directly.
        Map<String, Object> map = new HashMap<>();
        map.put("filepath", filePath);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_FILE));
    }

    /**
     * 通用文件下载接口
     *
     * @param url          下载路径
     * @param filePath     存储路径
     * @param param        请求参数
     * @return consequence request id
     */
    public int downloadFile(String url, String filePath, Map<String, Object> param) {
        // Writes "filepath" into the caller's own map, so the caller sees that key afterwards;
        // param must not be null or this line throws.
        param.put("filepath", filePath);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, param, HttpUiMessage.TYPE_DOWNLOAD_FILE));
    }

    /**
     * 通用文件下载接口
     *
     * @param url          下载路径
     * @param filePath     存储路径
     * @param file_type    文件类型 1) file 下载文件  2）thumbnail 下载缩略图
     * @return consequence request id
     */
    public int downloadFile(String url, String filePath, String file_type) {
        // Besides "filepath", the file_type string ("file" or "thumbnail", as TYPE_FILE and
        // TYPE_THUMBNAIL give) is stored. On success handleDownloadFileResult reads "file_type"
        // from the http values and passes it on as the last notification argument.
        Map<String, Object> map = new HashMap<>();
        map.put("filepath", filePath);
        map.put("file_type", file_type);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_FILE));
    }

    /**
     * 通用文件下载接口<p/>
     * Moment 附件下载接口
     *
     * @param url          下载路径
     * @param filePath     存储路径
     * @return consequence request id
     */
    public int downloadFileForMoment(String url, String filePath) {
        // Sends the same request parameters as downloadFile(url, filePath), but the
        // TYPE_DOWNLOAD_FILE_FOR_MOMENT type routes the response to
        // handleDownloadFileForMomentResult and the moment message type.
        Map<String, Object> map = new HashMap<>();
        map.put("filepath", filePath);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_FILE_FOR_MOMENT));
    }

    /**
     * 缩略图下载接口
     *
     * @param url          下载路径
     * @param filePath     存储路径
     * @return consequence request id
     */
    public int downloadMomentThumbnail(String url, String filePath) {
        // Only the HttpUiMessage type differs from downloadFileForMoment, which routes the result
        // to the thumbnail handler.
        Map<String, Object> map = new HashMap<>();
        map.put("filepath", filePath);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_MOMENT_THUMBNAIL));
    }

    /**
     * 图片下载接口
     *
     * @param url          下载路径
     * @param filePath     存储路径
     * @return consequence request id
     */
    public int downloadMomentImage(String url, String filePath) {
        // Tagged TYPE_DOWNLOAD_MOMENT_IMAGE, so its result goes to
        // handleDownloadMomentImageResult.
        Map<String, Object> map = new HashMap<>();
        map.put("filepath", filePath);
        return CommandManager.getInstance().pushCommand(new DownloadFile(url, filePath, map, HttpUiMessage.TYPE_DOWNLOAD_MOMENT_IMAGE));
    }


    /**
     * 通用的上传文件接口，会将文件上传到服务器；文件不存在时返回 -902
     */
    public int uploadAvatar(String path, String fileName, String quality, String classification) {
        Print.d(TAG, "uploadAvatar !!!");
        // fileName is the local file checked for existence and handed to UploadFile. path is
        // passed along unchanged.
        File file = new File(fileName);
        // When the file is missing no command is queued, and the error code is returned in place
        // of a request id.
        if (!file.exists()) {
            currentRequestId = Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
            return currentRequestId;
        }
        // The existence check and the queuing are not atomic: the file is only known to exist at
        // this moment.
        currentRequestId = CommandManager.getInstance().pushCommand(new UploadFile(path, fileName, quality, classification, file));
        return currentRequestId;
    }

    /**
     * 通用的上传文件接口，会将文件上传到服务器；文件不存在时返回 -902
     */
    public int uploadAvatar(String path, String fileName, String quality, String classification, String categoryType) {
        // Same steps as the four-argument uploadAvatar; categoryType is only added to the
        // UploadFile constructor call.
        Print.d(TAG, "uploadAvatar !!!");
        File file = new File(fileName);
        if (!file.exists()) {
            currentRequestId = Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
            return currentRequestId;
        }
        currentRequestId = CommandManager.getInstance().pushCommand(new UploadFile(path, fileName, quality, classification, file, categoryType));
        return currentRequestId;
    }

    /**
     * 图片上传接口
     */
    public int uploadFile(String path, String fileName, String quality, String classification) {
        Print.d(TAG, "uploadAvatar !!!");
        // Builds the same UploadFile as the four-argument uploadAvatar, with the same missing-file
        // check.
        File file = new File(fileName);
        if (!file.exists()) {
            currentRequestId = Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
            return currentRequestId;
        }

        currentRequestId = CommandManager.getInstance().pushCommand(new UploadFile(path, fileName, quality, classification, file));
        return currentRequestId;
    }

    /**
     * 处理通用的文件上传结果
     */
    private void handleUploadFileResult(NIMReqResponse response) {
        // The server action name decides the branch. If type is null, the string switch throws
        // NullPointerException, which the catch below reports as a server error.
        String type = response.getResult().getType();
        String host;

        try {
            switch (type) {
                case "UploadFile.Success":
                    // optString yields "" when "url" is absent. If getValue() is not a JSON
                    // object, JSONException falls into the catch and becomes an error
                    // notification.
                    host = new JSONObject(response.getResult().getValue()).optString("url");
                    /**
                     * 消息类型 9170001 -> 表示文件上传
                     * param1: 服务器Action类型
                     * param2: 服务器返回的下载地址
                     * param3: reqeust id
                     */
                    FilePushMessage.createDataAndNotify(FilePushMessage.MSG_UPLOAD_WHAT, type, host, String.valueOf(response.getTag()));
                    break;

                // A denial sends no url, only the action name and the request id from getTag().
                case "UploadFile.Denied":
                    /**
                     * param1: 服务器Action类型
                     * param2: reqeust id
                     */
                    FilePushMessage.createDataAndNotify(FilePushMessage.MSG_UPLOAD_WHAT, type, String.valueOf(response.getTag()));
                    break;

                // Any other action name is treated as an error and passed to
                // checkServerErrorAndNotify under the "UploadFile" label.
                default:
                    /**
                     * 错误处理
                     */
                    FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_UPLOAD_WHAT, response,
                            "UploadFile");
                    break;
            }
        } catch (Exception e) {
            // Exceptions end in the same error notification as the default branch, so every
            // response produces exactly one notification.
            e.printStackTrace();

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_UPLOAD_WHAT, response,
                    "UploadFile");
        }
    }

    /**
     * 处理图片上传结果
     */
    private void handleUploadImageResult(NIMReqResponse response) {
        // Same handling as handleUploadFileResult, except every notification uses
        // MSG_UPLOAD_IMAGE_WHAT so listeners can tell image uploads from file uploads.
        String type = response.getResult().getType();
        String host;

        try {
            switch (type) {
                case "UploadFile.Success":
                    host = new JSONObject(response.getResult().getValue()).optString("url");
                    /**
                     * 消息类型 9170003 -> 表示图片上传
                     * param1: 服务器Action类型
                     * param2: 服务器返回的下载地址
                     * param3: reqeust id
                     */
                    FilePushMessage.createDataAndNotify(FilePushMessage.MSG_UPLOAD_IMAGE_WHAT, type, host, String.valueOf(response.getTag()));
                    break;

                case "UploadFile.Denied":
                    /**
                     * param1: 服务器Action类型
                     * param2: reqeust id
                     */
                    FilePushMessage.createDataAndNotify(FilePushMessage.MSG_UPLOAD_IMAGE_WHAT, type, String.valueOf(response.getTag()));
                    break;

                default:
                    /**
                     * 错误处理
                     */
                    FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_UPLOAD_IMAGE_WHAT, response,
                            "UploadFile");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_UPLOAD_IMAGE_WHAT, response,
                    "UploadFile");
        }
    }



    /**
     * 处理文件下载结果回调
     */
    private void handleDownloadFileResult(NIMReqResponse response) {
        // A non-null result means the response is an error; success and denial are read from the
        // http values only when the result is null.
        if (response.getResult() != null) {
            Print.d(TAG, "handleDownloadFileResult：     " + response.getResult());

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_FILE_WHAT, response,
                    "DownloadFile");
        } else {
            // TextUtils.equals accepts nulls, so a missing "oper_result" simply counts as a
            // failure; only the string "0" means success.
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));

            // The identity is read before the branch because both the success and the denial
            // notifications carry it.
            String identify = (String) response.getHttpValue().get("identity");

            if (operResult) {
                // On success the notification carries the url, the stored path, the identity and
                // the file_type value that was stored with the request.
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170002 -> 表示文件下载
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 下载文件的唯一标识
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_FILE_WHAT, "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, identify, (String) response.getHttpValue().get("file_type"));
            } else {
                /**
                 * 消息类型 9170002 -> 表示文件下载
                 * param1: 服务器Action类型
                 * param2: 下载文件的唯一标识
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_FILE_WHAT, "Download.Denied", identify);
            }
        }
    }

    /**
     * 处理单个表情下载
     */
    private void handleDownloadFileForSingleSticker(NIMReqResponse response) {
        // Error responses go through checkServerErrorAndNotify with the single-sticker message
        // type.
        if (response.getResult() != null) {
            Print.d(TAG, "handleDownloadFileForSingleSticker：     " + response.getResult());

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_SINGLE_WHAT,
                    response, "DownloadFile");
        } else {
            // Only "0" counts as success; a missing value leads to the Download.Denied branch.
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));

            // The sticker id comes back from the http values and is attached to both outcomes so
            // listeners can match the result to the sticker.
            String spid = (String) response.getHttpValue().get("spid");

            if (operResult) {
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170008 -> 下载单个表情
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 表情id
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_SINGLE_WHAT,
                        "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, spid);
            } else {
                /**
                 * 消息类型 9170008 -> 下载单个表情
                 * param1: 服务器Action类型
                 * param2: 表情id
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_SINGLE_WHAT,
                        "Download.Denied", spid);

            }
        }
    }

    /**
     * 处理表情包下载
     */
    private void handleDownloadStickerZipFileResult(NIMReqResponse response) {
        // Same error, success and denial layout as the single-sticker handler, but it notifies
        // with MSG_DOWNLOAD_STICKER_ZIP_WHAT.
        if (response.getResult() != null) {
            Print.d(TAG, "handleDownloadStickerZipFileResult：     " + response.getResult());

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_ZIP_WHAT,
                    response, "DownloadFile");
        } else {
            // Only the string "0" means success; anything else, including null, leads to the
            // denial notification.
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));

            String spid = (String) response.getHttpValue().get("spid");

            if (operResult) {
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170007 -> 商店下载表情包压缩包
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 表情包id
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_ZIP_WHAT,
                        "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, spid);
            } else {
                /**
                 * 消息类型 9170007 -> 商店下载表情包压缩包
                 * param1: 服务器Action类型
                 * param2: 表情包id
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_ZIP_WHAT,
                        "Download.Denied", spid);

            }
        }
    }

    /**
     * 处理 Moment 文件下载结果
     */
    private void handleDownloadFileForMomentResult(NIMReqResponse response) {
        // Moment attachment results are reported like general downloads but under
        // MSG_DOWNLOAD_FILE_FOR_MOMENT_WHAT, and without a file_type argument.
        if (response.getResult() != null) {
            Print.d(TAG, "handleDownloadFileForMomentResult：     " + response.getResult());

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_FILE_FOR_MOMENT_WHAT,
                    response, "DownloadFile");
        } else {
            // oper_result "0" means success; every other value, null included, sends
            // Download.Denied together with the identity.
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));
            String identify = (String) response.getHttpValue().get("identity");

            if (operResult) {
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170004 -> Moment 文件下载
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 下载文件的唯一标识
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_FILE_FOR_MOMENT_WHAT,
                        "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, identify);
            } else {
               /**
                 * 消息类型 9170004 -> Moment 文件下载
                 * param1: 服务器Action类型
                 * param2: 返回的参数：identity
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_FILE_FOR_MOMENT_WHAT,
                        "Download.Denied",identify);
            }
        }
    }

    /**
     * 处理 Moment 缩略图下载结果
     */
    private void handleDownloadMomentThumbnailResult(NIMReqResponse response) {
        // Same layout as the moment file handler, notifying with
        // MSG_DOWNLOAD_MOMENT_THUMBNAIL_WHAT.
        if (response.getResult() != null) {
            Print.d(TAG, "handleDownloadMomentThumbnailResult：     " + response.getResult());

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_MOMENT_THUMBNAIL_WHAT,
                    response, "DownloadFile");
        } else {
            // Success only when oper_result is exactly "0".
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));
            String identify = (String) response.getHttpValue().get("identity");

            if (operResult) {
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170009 -> Moment 缩略图下载
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 下载文件的唯一标识
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_MOMENT_THUMBNAIL_WHAT,
                        "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, identify);
            } else {
                /**
                 * 消息类型 9170009 -> Moment 缩略图下载
                 * param1: 服务器Action类型
                 * param2:  返回的参数：identity
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_MOMENT_THUMBNAIL_WHAT,
                        "Download.Denied", identify);
            }
        }
    }

    /**
     * 处理 Moment 图片下载结果
     */
    private void handleDownloadMomentImageResult(NIMReqResponse response) {
        // Unlike the other download handlers, this one logs nothing before reporting the error.
        if (response.getResult() != null) {

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_MOMENT_IMAGE_WHAT,
                    response, "DownloadFile");
        } else {
            // Success only when oper_result is exactly "0"; both outcomes carry the identity.
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));
            String identify = (String) response.getHttpValue().get("identity");

            if (operResult) {
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170011 Moment 图片下载
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 下载文件的唯一标识
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_MOMENT_IMAGE_WHAT,
                        "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, identify);
            } else {
                /**
                 * 消息类型 9170011 Moment 图片下载
                 * param1: 服务器Action类型
                 * param2:  返回的参数：identity
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_MOMENT_IMAGE_WHAT,
                        "Download.Denied", identify);
            }
        }
    }

    /**
     * 商店分享图下载回调
     */
    private void handleDownloadFileForStickerSnapshotResult(NIMReqResponse response) {
        // The spid here is the string tag built by downloadStickerSnapshot, for example
        // "cats_snapshot".
        if (response.getResult() != null) {
            Print.d(TAG, "handleDownloadFileForStickerSnapshotResult：     " + response.getResult());

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_SNAPSHOW_WHAT,
                    response, "DownloadFile");
        } else {
            // Success only when oper_result is exactly "0".
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));

            String spid = (String) response.getHttpValue().get("spid");

            if (operResult) {
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170005 -> 商店下载表情包截图
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 表情包id + "_snapshot"
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_SNAPSHOW_WHAT,
                        "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, spid);
            } else {
                /**
                 * 消息类型 9170005 -> 商店下载表情包截图
                 * param1: 服务器Action类型
                 * param2: 表情包id + "_snapshot"
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_SNAPSHOW_WHAT,
                        "Download.Denied", spid);

            }
        }
    }

    /**
     * 商店TOPIC图片下载回调
     */
    private void handleDownloadFileForStickerTopicResult(NIMReqResponse response) {
        // The spid here is the string tag built by downloadStickerTopic, for example "cats_topic".
        if (response.getResult() != null) {
            Print.d(TAG, "handleDownloadFileForStickerTopicResult：     " + response.getResult());

            /**
             * 错误处理
             */
            FilePushMessage.checkServerErrorAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_TOPIC_WHAT,
                    response, "DownloadFile");
        } else {
            // Success only when oper_result is exactly "0"; both branches pass the spid on.
            boolean operResult = TextUtils.equals("0",
                    (CharSequence) response.getHttpValue().get("oper_result"));

            String spid = (String) response.getHttpValue().get("spid");

            if (operResult) {
                String filePath = (String) response.getHttpValue().get("file_path");

                /**
                 * 消息类型 9170006 -> 商店下载表情包Topic
                 * param1: 服务器Action类型
                 * param2: 服务器返回的下载地址
                 * param3: 文件下载存储地址
                 * param4: 下载文件的唯一标识（表情PKG id + "_topic"）
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_TOPIC_WHAT,
                        "DownloadFile.Success",
                        (String) response.getHttpValue().get("url"), filePath, spid);
            } else {
                /**
                 * 消息类型 9170006 -> 商店下载表情包Topic
                 * param1: 服务器Action类型
                 * param2: 表情包对应的id + "_topic"
                 */
                FilePushMessage.createDataAndNotify(FilePushMessage.MSG_DOWNLOAD_STICKER_TOPIC_WHAT,
                        "Download.Denied", spid);

            }
        }
    }


    /**
     * 记录文件上传/下载的文件
     *
     * @param messageId 消息Id
     * @param requestId 请求的RequestId
     */
    public void addMsgDownloadTag(String messageId, int requestId) {
        // Keyed by request id, so registering the same request id again replaces the earlier
        // message id.
        fileDownloadIdentityMap.put(requestId, messageId);
    }


    /**
     * 删除消息文件上传/下载的消息
     *
     * @param requestId 请求的RequestId
     */
    public void removeMsgDownloadTag(int requestId) {
        // The key check leaves nothing else to do for unknown ids; HashMap.remove would also do
        // nothing for a missing key.
        if (!fileDownloadIdentityMap.containsKey(requestId)) {
            return;
        }
        fileDownloadIdentityMap.remove(requestId);
    }

	/**
	 * 通过下载的requestId获取下载标记
	 *
	 * @param requestId 请求的RequestId
	 * @return 消息Id
	 */
	public String getDownloadMsgIdWithTag(int requestId) {
		// Returns null when no message id was registered for this request id.
		return fileDownloadIdentityMap.get(requestId);
	}

	/**
	 * 通过消息ID获取对应的Tag
	 *
	 * @param messageId 消息Id
	 *
	 * @return  请求消息的RequestId
	 */
	public int getMsgTag(String messageId) {
		// Linear search by value. If several request ids map to the same message id, the one found
		// first in HashMap iteration order wins.
		for (Map.Entry<Integer, String> stringEntry : fileDownloadIdentityMap.entrySet()) {
			if (stringEntry.getValue().equals(messageId)) {
				int tag = stringEntry.getKey();
				/**
				 * 找到正确的tag，就删除掉
				 */
				removeMsgDownloadTag(tag);
				return tag;
			}
		}

		/**
		 * 默认返回为0
		 */
		return 0;
	}


	/**
	 * 设置取消下载/上传的文件
	 *
	 * @param requestId 请求的RequestId
	 *
	 * @return  requestId添加是否成功
	 */
    public boolean setCancel(int requestId) {
		// All three cancel methods lock on the set itself so they can be called from different
		// threads. Set.add returns false when the request id was already marked.
		synchronized (mCancelRequest) {
			return mCancelRequest.add(requestId);
		}
    }

    /**
     * requstId是否已被取消上传/下载
     */
    public boolean isCancel(int requestId) {
		// True from setCancel until removeCancelTag clears the same id.
		synchronized (mCancelRequest) {
			return mCancelRequest.contains(requestId);
		}
    }

    /**
     * 删除取消的上传/下载列表
     *
     * @param requestId 请求的RequestId
     */
    public void removeCancelTag(int requestId) {
		// The contains check and the removal sit under one lock, so no other cancel call can run
		// between them.
		synchronized (mCancelRequest) {
			if (mCancelRequest.contains(requestId)) {
				mCancelRequest.remove(requestId);
			}
		}
    }

    /**
     * 启动重编码
     */
    public void startReSampler(final String messageId, String originalPath, ExtractDecodeEditEncodeMux.ReSamplerCallback callback) {
        // originalPath is parsed as a Uri; its last path segment becomes the output file name.
        Uri orgUri = Uri.parse(originalPath);
        String desFileName = orgUri.getLastPathSegment();
        String desPath = "";
        try {
            // Percent-encodes the name so characters such as '?' or '#' are not read as query or
            // fragment when desPath is parsed back into a Uri. For example, "clip a.mp4" becomes
            // "clip+a.mp4".
            desFileName = URLEncoder.encode(desFileName, "UTF-8");
            // The output goes into the Video media directory under the encoded name. If encoding
            // throws, desPath stays the empty string.
            desPath = SDCardUtil.getMediaPathByMime("Video") + desFileName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Uri destUri = Uri.parse(desPath);

        // Target size comes from generateResolution, which scales the short side to 540 or 360.
        Resolution resolutionType = generateResolution(orgUri);

        // For portrait video the computed size is replaced by its rotate() result before encoding.
        if (MediaHelper.isVideoVertical(orgUri)) {
            resolutionType = resolutionType.rotate();
        }

        // The job is keyed by messageId, reads the source through SamplerClip, writes to destUri
        // and reports through the caller's callback.
        ExtractDecodeEditEncodeMux extractDecodeEditEncodeMux = new ExtractDecodeEditEncodeMux(messageId,
                resolutionType.getWidth(),
                resolutionType.getHeight(),
                new SamplerClip(orgUri),
                destUri,
                callback);

        // Registered before start so stopResampler can find the job even if start throws; the
        // entry stays until stopResampler removes it.
        mExtractDecodeEditEncodeMuxMap.put(messageId, extractDecodeEditEncodeMux);

        // Any Throwable from start is only printed, so the caller gets no error from this method
        // and learns the outcome only through the callback.
        try {
            extractDecodeEditEncodeMux.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stopResampler(String messageId) {
        // An unknown or already stopped message id does nothing.
        ExtractDecodeEditEncodeMux extractDecodeEditEncodeMux = mExtractDecodeEditEncodeMuxMap.get(messageId);
        if (extractDecodeEditEncodeMux != null) {
            try {
                extractDecodeEditEncodeMux.stop();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // The entry is removed even when stop throws, because the removal comes after the
            // catch.
            mExtractDecodeEditEncodeMuxMap.remove(messageId);
        }
    }

    private Resolution generateResolution(Uri originalPath) {
        // Width and height are read from the media first.
        int width = MediaHelper.GetWidth(originalPath);
        int height = MediaHelper.GetHeight(originalPath);
        // On KITKAT and lower, the size from GetMediaMetadataSize overrides the values read above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Point point = MediaHelper.GetMediaMetadataSize(originalPath);
            width = point.x;
            height = point.y;
        }

        Resolution result;
        // 分辨率类型 2 时短边缩放到 540，否则缩放到 360
        if (MediaHelper.AnalyzeResolutionType(originalPath) == 2) {
            // The shorter side is fixed and the longer side is scaled by the same ratio, then
            // truncated to int, so the aspect ratio is kept.
            if (width >= height) {
                // Example: 1920x1080 with type 2 gives 1920 × (540 / 1080) = 960, so 960x540.
                result = new Resolution((int) (width * (540d / (double) height)), 540);
            } else {
                // Example: 1080x1920 with type 2 gives 540 and 1920 × (540 / 1080) = 960, so
                // 540x960.
                result = new Resolution(540, (int) (height * (540d / (double) width)));
            }
        } else {
            if (width >= height) {
                // Example: 1280x720 with any other type gives 1280 × (360 / 720) = 640, so
                // 640x360. A square source takes this branch, since width >= height.
                result = new Resolution((int) (width * (360d / (double) height)), 360);
            } else {
                // Example: 720x1280 gives 360 and 1280 × (360 / 720) = 640, so 360x640.
                result = new Resolution(360, (int) (height * (360d / (double) width)));
            }
        }
        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells android.os.Handler the message was not consumed, so the Handler's
        // own handleMessage still runs.
        return false;
    }
}
