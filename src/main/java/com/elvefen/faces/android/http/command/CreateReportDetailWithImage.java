/*
 * Sends a "Report" about another user, message or moment to the upload endpoint, together with a
 * tar of images. The constructor copies the message-id and image lists, treating null as empty.
 * buildCommand nests reason, info, all message ids, a typed "peer" and the image file names inside
 * a PFL request. doCommand sends only when the JSON was built and the tar file exists, then hands
 * both to the HTTP kit and returns the tag.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateReportDetailWithImage extends Command {
    private String pid;
    private String type;
    private String reportedPid;
    private String reason;
    private String info;
    private List<String> msgIdList;
    private String momentId;
    private String tarPath;
    private List<String> imagePathList;

    public CreateReportDetailWithImage(String pid, String type, String reportedPid,
            String reason,
            String info, List<String> mids, String momentId, String tarPath,
            List<String> imagePathList) {
        this.pid = pid;
        this.type = type;
        this.reportedPid = reportedPid;
        this.reason = reason;
        this.info = info;
        // Null mids become an empty list, so the later loops and the size check run without a null
        // test.
        this.msgIdList = new ArrayList<String>();
        if (mids != null) {
            this.msgIdList.addAll(mids);
        }
        this.momentId = momentId;
        this.tarPath = tarPath;
        this.imagePathList = new ArrayList<String>();
        if (imagePathList != null) {
            this.imagePathList.addAll(imagePathList);
        }
        // Reports with images go to the upload path, not the default host.
        apiHost = "/rest/usr/upload";
    }

    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject reqDataObj = new JSONObject();

            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONObject report = new JSONObject();
            report.put("reason", reason);
            report.put("info", info);

            // Every message id goes into msgIds, but at most the first is also named in the peer.
            JSONArray msgIds = new JSONArray();
            for (String msgId : msgIdList) {
                msgIds.put(msgId);
            }
            report.put("msgIds", msgIds);

            JSONObject value0 = new JSONObject();
            value0.put("pid", reportedPid);
            // type must be non-null and is compared case-sensitively. Type "Message" with ids
            // ["m1","m2"] adds mid "m1". Other types, such as a plain user report, carry only the
            // reported pid.
            if (type.equals("Message") && msgIdList != null && msgIdList.size() > 0) {
                value0.put("mid", msgIdList.get(0));
            }
            // A "Moment" report with a null or empty momentId is sent without mtid.
            if (type.equals("Moment") && !TextUtils.isEmpty(momentId)) {
                value0.put("mtid", momentId);
            }
            JSONObject peer = new JSONObject();
            peer.put("value", value0);
            peer.put("type", type);

            report.put("peer", peer);

            JSONArray fileNames = new JSONArray();
            // Each path is cut to the text after its last slash, so "/x/y/shot.png" gives
            // "shot.png". No images gives an empty filename array.
            for (String imagePath : imagePathList) {
                fileNames.put(imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length()));
            }
            JSONObject value1 = new JSONObject();
            value1.put("filename", fileNames);
            JSONObject attachment = new JSONObject();
            attachment.put("type", "tar");
            attachment.put("value", value1);
            report.put("attachment", attachment);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "Report");
            cmd.put("value", report);

            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            // The acting profile goes at packet level, while the reported profile sits inside the
            // peer value.
            validPacket.put("pid", pid);
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", validPacket);

            reqDataObj.put("req", req);

            return reqDataObj;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return CreateReportDetailWithImage.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        JSONObject reqObj = buildCommand();
        if (reqObj == null) {
            return Command.COMMAND_ERROR_JSON_FORMAT;
        }

        // There is no recipient check here, only the presence of the tar. tarPath must be
        // non-null, because new File(null) throws.
        File tarFile = new File(tarPath);
        if (tarFile.exists() == false) {
            return Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
        }

        // The tag is returned on success so the caller can tell it apart from the negative-free
        // error codes it might otherwise get.
        Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, reqObj, tarFile);
        return getTag();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_CREATE_REPORT_WITH_IMAGE;
    }
}
