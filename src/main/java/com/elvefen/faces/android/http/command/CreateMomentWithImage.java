/*
 * Builds and sends a "CreateMoment" request that uploads a tar archive of moment images to the
 * upload endpoint. The constructor copies the recipients and attachments, stamps the moment and
 * every attachment with this command's tag as its moment id, and stores the moment as the
 * command's object. doCommand builds the JSON, requires at least one recipient and an existing tar
 * file, then passes the JSON and the file to the shared HTTP kit and returns the tag. The JSON
 * carries only the attachment file names, while the image bytes travel inside the tar.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateMomentWithImage extends MomentCommand<Moment> {
    private String msg;
    private Set<String> pids;
    private String type;
    private boolean isPublic;
    private String tarPath;
    private String publicType;
    private List<Attachment> attachList;

    /**
     * moment and attachList must be non-null, since both are read directly. pids is copied into a
     * fresh HashSet, so duplicate ids collapse to one and later changes to the caller's set do not
     * reach this command.
     */
    public CreateMomentWithImage(Set<String> pids, boolean isPublic, Moment moment, String type,
            String tarPath, List<Attachment> attachList) {
        this.isPublic = isPublic;
        this.msg = moment.getMsg();
        this.type = type;
        this.pids = new HashSet<String>();
        this.pids.addAll(pids);
        this.tarPath = tarPath;
        apiHost = "/rest/usr/upload";
        this.publicType = moment.getPublicType();
        // The tag becomes a string id, so tag 42 gives "42" on each attachment and on the moment,
        // tying them to this request.
        for (Attachment attachment : attachList) {
            attachment.setMomentId(String.valueOf(getTag()));
        }
        moment.setAttachList(attachList);
        // The attachment count is stored, so three attachments give 3 and an empty list gives 0.
        moment.setHasAttach(attachList.size());
        this.attachList = new ArrayList<Attachment>();
        this.attachList.addAll(attachList);
        moment.setMomentId(String.valueOf(getTag()));
        setObject(moment);
    }

    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject reqDataObj = new JSONObject();

            // A missing user id or token is sent as an empty string, not left out.
            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONArray fileNames = new JSONArray();
            // Only the name after the last slash is sent, so "/sdcard/pics/a.jpg" becomes "a.jpg".
            // A path with no slash gives lastIndexOf -1, so the start index is 0 and the whole
            // path is kept. getPathLocal must not return null.
            for (Attachment attachmentItem : attachList) {
                String file = attachmentItem.getPathLocal();
                fileNames.put(file.substring(file.lastIndexOf("/") + 1, file.length()));
            }

            JSONObject value1 = new JSONObject();
            value1.put("filename", fileNames);
            JSONObject attachment = new JSONObject();
            attachment.put("type", "tar");
            attachment.put("value", value1);

            JSONObject content = new JSONObject();
            content.put("msg", msg);
            content.put("attachment", attachment);

            JSONObject moment = new JSONObject();
            moment.put("content", content);

            // The pids array follows HashSet iteration order, not the order the caller gave.
            JSONArray pidsArray = new JSONArray();
            for (String pid : pids) {
                pidsArray.put(pid);
                pids.add(pid);
            }

            JSONObject value = new JSONObject();
            value.put("pids", pidsArray);
            value.put("public", isPublic);
            value.put("publicType", publicType);
            value.put("moment", moment);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "CreateMoment");
            cmd.put("value", value);

            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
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
        return CreateMomentWithImage.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // The JSON is built before the recipient check, so a build failure is reported even when
        // pids is empty.
        JSONObject reqObj = buildCommand();
        if (reqObj == null) {
            return Command.COMMAND_ERROR_JSON_FORMAT;
        }
        // if this command has valid parameters, will execute, or return error code
        if (pids != null && pids.size() != 0) {
            // The tar is checked when the command runs, not when it is built. A file deleted in
            // between gives COMMAND_ERROR_ATTACH_NOT_EXIST.
            File tarFile = new File(tarPath);
            if (tarFile.exists() == false) {
                return Command.COMMAND_ERROR_ATTACH_NOT_EXIST;
            }

            // On success the tag is returned in place of an error code, letting the caller match
            // the later response.
            Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, reqObj, tarFile);
            return getTag();
        } else {
            Print.w(TAG, "pids is empty, so CreateMoment do nothing.");
            return Command.COMMAND_ERROR_WRONG_PID;
        }
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_CREATE_MNT_WITH_IMAGE;
    }
}
