/*
 * SendMsg turns one chat message into a nested JSON send request and hands it to Freepp.httpKit.
 * Image, audio, any-file and video messages go to the upload host with a file attached, and other
 * messages are sent as JSON alone. doCommand picks one of three routes: a plain send, a type 6
 * message whose video may first be compressed on a background thread, or a file copied to an
 * encoded temp path before upload. As a ReSamplerCallback, it forwards progress and sends the
 * resampled file after a media scan, or marks the message failed. buildCommand runs again at send
 * time in the scan callback, so it must only read the shared baseMessage.
 */
package com.elvefen.faces.android.http.command;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.db.nimdao.MessageDao;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MessageOfAnyFile;
import com.elvefen.faces.android.entity.nim.MessageOfAudio;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfVideo;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.message.nim.ProgressUpdateUiMessage;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.moments.MomentPostTextActivity;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.Util;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.roryhool.commonvideolibrary.ExtractDecodeEditEncodeMux;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class SendMsg extends Command implements ExtractDecodeEditEncodeMux.ReSamplerCallback
{

    private static final String TAG = SendMsg.class.getSimpleName();
    /**
     * The message being sent. Most members read it, and the compression thread rewrites its local
     * file path.
     */
    BaseMessage baseMessage;
    private String mid = null;

    public SendMsg(BaseMessage baseMessage)
    {
        super();

        this.baseMessage = baseMessage;
        // This check must come after the assignment above because getApiType reads baseMessage.
        // File messages switch apiHost to the upload path, and the rest leave it unchanged.
        if (getApiType() == HttpUiMessage.TYPE_SEND_MSG_WITH_FILE) {
            this.apiHost = "/rest/usr/upload";
        }
    }

    /**
     * Builds credentials (uid and tok from config, empty if unset) wrapped around req → {type MSG,
     * value: {cid, tag, pid, cmd: {type SendMsg, value: {peer, body, mid}}}}. Any exception is
     * swallowed and yields null, which callers turn into COMMAND_ERROR_JSON_FORMAT.
     */
    @Override
    public JSONObject buildCommand()
    {
        try {
            JSONObject reqVal = new JSONObject();
            reqVal.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            reqVal.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject body = new JSONObject();
            body.put("type", baseMessage.getMime());
            if (baseMessage.getMime().equals("Text")) {
                body.put("value", baseMessage.getContent());
            } else if (baseMessage.getMime().equals("Audio")) {
                // The duration is split into two-digit minutes and seconds, so 125 gives "02:05".
                // Values of 6000 or more give three-digit minutes, such as "100:00".
                body.put("duration", String.format("%02d", baseMessage.getDuration() / 60) + ":" + String.format("%02d", baseMessage.getDuration() % 60));
            } else if (baseMessage.getMime().equals("Video")) {
                body.put("duration", String.format("%02d", baseMessage.getDuration() / 60) + ":" + String.format("%02d", baseMessage.getDuration() % 60));
            } else if (baseMessage.getMime().equals("Sticker")) {
                // Content is read as "id,type". Content without a comma throws
                // ArrayIndexOutOfBoundsException here, which the catch turns into a null return.
                String[] strings = baseMessage.getContent().split(",");
                body.put("stktype", strings[1]);
                body.put("stkid", strings[0]);
            }

            JSONObject req = new JSONObject();
            req.put("peer", baseMessage.getAnotherProfileId());
            req.put("body", body);
            req.put("mid", baseMessage.getMsgSerialNum());

            JSONObject value = new JSONObject();
            value.put("type", "SendMsg");
            value.put("value", req);

            JSONObject cmd = new JSONObject();
            cmd.put("cid", Util.getClientID(Freepp.context));
            cmd.put("tag", getTag());
            cmd.put("pid", baseMessage.getMyProfileId());
            cmd.put("cmd", value);

            JSONObject reqObj = new JSONObject();
            reqObj.put("type", "MSG");
            reqObj.put("value", cmd);

            reqVal.put("req", reqObj);

            Print.e(TAG, "buildCommand: " + reqVal);

            return reqVal;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType()
    {
        return SendMsg.class.getSimpleName();
    }

    /**
     * The non-short-circuit | evaluates all four instanceof tests, but the result is the same as
     * with ||.
     */
    @Override
    public int getApiType()
    {
        // file-carrying messages go through the upload API
        return baseMessage instanceof MessageOfImage | baseMessage instanceof MessageOfAudio | baseMessage instanceof MessageOfAnyFile | baseMessage instanceof MessageOfVideo ?
                HttpUiMessage.TYPE_SEND_MSG_WITH_FILE : HttpUiMessage.TYPE_SEND_MSG;
    }

    /**
     * Returns getTag() once the send is dispatched or scheduled, or an error code when building
     * fails or the attachment is missing. On the compression route, failures found later are
     * reported through handleCommandError rather than this return value.
     */
    @Override
    protected int doCommand()
    {
        JSONObject object = buildCommand();
        if (object == null) {
            return Command.COMMAND_ERROR_JSON_FORMAT; // ERR_BUILD_COMMAND
        }

        if (getApiType() == HttpUiMessage.TYPE_SEND_MSG_WITH_FILE) {
            File fileToSend = new File(baseMessage.getFileLocal());
            if (!fileToSend.exists()) {
                return Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
            }

            // Only type 6 messages go through the compression check. All other file types take the
            // temp-copy route below.
            if (baseMessage.getType() == 6) {
                final String videoPath = baseMessage.getFileLocal();
                boolean needCompressVideo = MomentPostTextActivity.needCompressVideo(videoPath, false, false);
                if (needCompressVideo) {
                    // Compression runs off the calling thread, so doCommand returns the tag before
                    // the upload starts. The thread reuses the JSON built above rather than
                    // rebuilding it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileLog.log(TAG, "视频压缩...");
                            String compressVideoPath = MomentPostTextActivity.compressVideo(false, VideoRecoder2Activity.VIDEO_DIRECTOR, videoPath,
                                    new onVideoEditorProgressListener() {
                                        @Override
                                        public void onProgress(VideoEditor v, int percent) {
                                            // Progress is keyed by the message id that FileManager
                                            // maps to this command's tag, the same key
                                            // OnReportProgress uses.
                                            ProgressUpdateUiMessage.sendResampleProgressUpdateMessage(ProgressUpdateUiMessage.RESAMPLER_PROGRESS, FileManager.getInstance().getDownloadMsgIdWithTag(SendMsg.this.getTag()), percent);
                                        }
                                    });
                            FileLog.log(TAG, "视频压缩完成:compressVideoPath=" + compressVideoPath);
                            // An empty result from compressVideo falls back to the original file,
                            // so the video is still sent uncompressed.
                            if (TextUtils.isEmpty(compressVideoPath)) {
                                compressVideoPath = videoPath;
                            }

                            File fileToSend = new File(compressVideoPath);
                            if (!fileToSend.exists()) {
                                handleCommandError(Command.COMMAND_ERROR_ATTACH_NOT_EXIST); // ERR_FILE_NOT_EXIST
                                return;
                            }

                            // This re-reads the field. If it is null, the thread stops without
                            // sending and without reporting an error.
                            BaseMessage baseMessage = SendMsg.this.baseMessage;
                            if (baseMessage == null) {
                                return;
                            }
                            // The stored message is pointed at the compressed file, so its record
                            // names the file that is actually uploaded.
                            baseMessage.setFileLocal(compressVideoPath);
                            MessageManager.getInstance().getMessageDao();
                            MessageDao.updateMsg(baseMessage);

                            Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, object, fileToSend);
                        }
                    }).start();
                } else {
                    FileLog.log(TAG, "视频不需要压缩");
                    Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, object, fileToSend);
                }
            } else {
                File tempfileToSend = null;
                // If the encoded temp path equals the source path, the source is sent directly.
                // Otherwise any stale temp file is deleted and replaced by a fresh copy.
                File encodeTempFile = SDCardUtil.getTempFileWithEncode(fileToSend.getName(), baseMessage.getMime());
                if (fileToSend.getAbsolutePath().equals(encodeTempFile.getAbsolutePath())) {
                    tempfileToSend = null;
                } else {
                    if (encodeTempFile.exists()) {
                        FileUtil.deleteFile(encodeTempFile);
                    }

                    try {
                        // The encoded temp file is chosen only once the copy is complete; a failed
                        // copy is logged and the source file is sent as is.
                        FileUtil.fileCopy(fileToSend, encodeTempFile);
                        tempfileToSend = encodeTempFile;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    FileUtil.scanMediaFile(Freepp.context, Uri.parse(encodeTempFile.getAbsolutePath()));
                }

                // tempfileToSend stays null when the paths match or the copy failed, and in both
                // cases the original file goes out.
                File file = tempfileToSend != null ? tempfileToSend : fileToSend;
                Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, object, file);
            }
        } else {
            // Messages with no attachment, such as text and sticker, take this route.
            Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, object);
        }


        return getTag();
    }

    public BaseMessage getMessage() {
        return baseMessage;
    }

    /**
     * The Uri's string form is used directly as a file path. A missing file reports
     * COMMAND_ERROR_ATTACH_NOT_EXIST, and an existing one is scanned and then uploaded.
     */
    @Override
    public void OnSuccess(Uri vieoUri) {
        Print.d(TAG, "OnSuccess Uri: " + vieoUri.toString());
        File file = new File(vieoUri.toString());
        if (!file.exists()) {
            handleCommandError(Command.COMMAND_ERROR_ATTACH_NOT_EXIST); // ERR_FILE_NOT_EXIST
            return;
        }
        mediaScanAndSend(file);
    }

    /**
     * Reports the failure, then stores sender status 5 on the message.
     */
    @Override
    public void OnError(int errorCode) {
        Print.d(TAG, "OnError");
        handleCommandError(Command.COMMAND_ERROR_KNOWN_ERROR);

        // update msg status
        final BaseMessage msg = getMessage();
        if (msg == null) {
            return;
        }
        msg.setSenderStatus(5);

        MessageDao dao = MessageManager.getInstance().getMessageDao();
        long ret = dao.updateMsg(msg);

        // The UI is notified only if updateMsg reported a positive result. A failed or zero update
        // leaves the UI unaware of the new status.
        if (ret > 0) {
            sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msg.getConvId(), msg.getMsgSerialNum(), msg, msg.getMyProfileId());
        }
    }

    @Override
    public void OnReportProgress(long progress) {
        Print.d(TAG, "OnReportVideoProgress: " + progress);
        // Forwards resampler progress under the same message-id key as video compression progress.
        ProgressUpdateUiMessage.sendResampleProgressUpdateMessage(ProgressUpdateUiMessage.RESAMPLER_PROGRESS, FileManager.getInstance().getDownloadMsgIdWithTag(getTag()), progress);

    }

    /**
     * The scan is asynchronous, so this method returns before anything is sent. The upload happens
     * inside onScanCompleted.
     */
    public void mediaScanAndSend(File file) {
        // Tell the media scanner about the new file, then send it
        MediaScannerConnection.scanFile(Freepp.context,
                new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Print.v("MediaScanWork", "file " + path
                                + " was scanned successfully: " + uri);

                        // The request is rebuilt at callback time, so it reflects the message as
                        // it is then. A null build is reported instead of sent.
                        JSONObject reqObject = SendMsg.this.buildCommand();
                        if (reqObject == null) {
                            SendMsg.this.handleCommandError(Command.COMMAND_ERROR_JSON_FORMAT);
                            return;
                        }
                        // It uploads the path reported by the scanner, not the File that was
                        // passed in.
                        Freepp.httpKit.doCommand(SendMsg.this.getTag(), SendMsg.this.getApiType(), apiHost, reqObject, new File(path));
                    }
                });
    }

    /**
     * Wraps the ids in a Bundle under fixed key names and publishes the Message on
     * NIM_MESSAGE_TOPIC through UiEventCenter, so listeners read them by those keys.
     */
    private void sendHandlerMsg(int what, int arg1, String conversationId, String messageId, Object obj, String peerProfileId, String peerMemberId) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        Bundle data = new Bundle();
        data.putString("key.message.id", messageId);
        data.putString("key.conversation.id", conversationId);
        data.putString("key.profile.id", peerProfileId);
        data.putString("key.member.id", peerMemberId);
        msg.setData(data);
        UiEventCenter.post("NIM_MESSAGE_TOPIC", msg);
    }

    /**
     * A convenience overload that leaves the member id null.
     */
    private void sendHandlerMsg(int what, int arg1, String conversationId, String messageId, Object obj, String peerProfileId) {
        sendHandlerMsg(what, arg1, conversationId, messageId, obj, peerProfileId, null);
    }

    /**
     * Decodes the image against a 1920 by 1920 bound, saves it as a JPEG, copies it to the encoded
     * temp path when that path differs, and uploads the result. If decoding fails, it returns
     * without sending or reporting anything.
     */
    private void startImageReSampler(File fileToSend, JSONObject reqObject) {
        Bitmap resizeBitmap = null;
        try {
            resizeBitmap = ImageUtil.decodeThumbBitmapForFile(fileToSend.getAbsolutePath(), 1920, 1920);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resizeBitmap == null) {
            return;
        }

        FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
        // Saved names look like IMAGE_PATH + "tempimage_<millis>.jpg". The millisecond timestamp
        // keeps successive resamples apart.
        String imageFilename = String.format(Locale.US, "%stempimage_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
        File resizedImageFile = null;
        try {
            resizedImageFile = ImageUtil.saveBitmap(resizeBitmap, imageFilename);
        } catch (IOException e) {
            Print.w(TAG, "Save resize image failed. info=" + e.getMessage());
        }
        // The bitmap's pixel memory is released once it has been written. Nothing reads the bitmap
        // after this point.
        resizeBitmap.recycle();
        File tempfileToSend = null;
        File encodeTempFile = SDCardUtil.getTempFileWithEncode(resizedImageFile.getName(), baseMessage.getMime());
        if (resizedImageFile.getAbsolutePath().equals(encodeTempFile.getAbsolutePath())) {
            tempfileToSend = null;
        } else {
            if (encodeTempFile.exists()) {
                FileUtil.deleteFile(encodeTempFile);
            }

            try {
                FileUtil.fileCopy(resizedImageFile, encodeTempFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileUtil.scanMediaFile(Freepp.context, Uri.parse(encodeTempFile.getAbsolutePath()));
            tempfileToSend = encodeTempFile;
        }

        // The encoded temp copy is preferred. The resized file itself is sent only when the two
        // paths are the same.
        File file = tempfileToSend != null ? tempfileToSend : resizedImageFile;
        Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, reqObject, file);
    }
}
