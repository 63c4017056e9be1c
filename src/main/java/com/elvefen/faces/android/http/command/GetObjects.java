/*
 * Builds one "MNT" request that fetches several objects at once, under the user id and token. Each
 * object is sent as an [oid, uid] pair, along with a list of remarks and the limits on comments
 * and remarks. doCommand refuses to send when either list is empty. buildCommand empties both
 * lists after use, so each instance carries only one batch.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetObjects extends Command {
    private String pid;
    /**
     * Each inner list must have at least two elements; the first two are sent as the pair.
     */
    private List<List<String>> oids;
    private Set<String> remarks;
    private int commentLimit;
    private int remarkLimit;

    public GetObjects(String pid, 
                      List<List<String>> oids, 
                      Set<String> remarks,
                      int commentLimit,
                      int remarkLimit) {
        this.pid = pid;
        // The outer list and the set are copied into new containers, so later changes to the
        // caller's collections do not reach this command; the inner lists are still shared.
        this.oids = new ArrayList<List<String>>();
        this.oids.addAll(oids);
        this.remarks = new HashSet<String>();
        this.remarks.addAll(remarks);
        this.commentLimit = commentLimit;
        this.remarkLimit = remarkLimit;
    }

    @Override
    public JSONObject buildCommand() {
        JSONObject apiJson = null;
        try {
            apiJson = new JSONObject();
            apiJson.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            apiJson.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONArray oidsJsonArray = new JSONArray();
            JSONArray remarksJsonArray = new JSONArray();
            Iterator<String> iter   = null;
            String itemString       = null;
            // For example, [["a","u1"],["b","u2"]] becomes the JSON array [["a","u1"],["b","u2"]].
            // An inner list shorter than two throws, and the catch below then returns null.
            for (int i = 0; i < oids.size(); i++) {
                JSONArray oid_uid = new JSONArray();
                oid_uid.put(oids.get(i).get(0));
                oid_uid.put(oids.get(i).get(1));
                oidsJsonArray.put(oid_uid);
            }
            
            iter = remarks.iterator();
            // Remarks come out in the set's iteration order, which HashSet does not define.
            while (iter.hasNext()) {
                itemString = (String)iter.next();
                remarksJsonArray.put(itemString);
                remarks.add(itemString);
            }
            
            // req-value-value
            JSONObject reqValueValueJson = new JSONObject();
            reqValueValueJson.put("oids", oidsJsonArray);
            reqValueValueJson.put("remarks", remarksJsonArray);
            reqValueValueJson.put("commentLimit", commentLimit);
            reqValueValueJson.put("remarkLimit", remarkLimit);

            // release oids and remarks
            remarks.clear();
            oids.clear();

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetObjects");
            reqValueJson.put("value", reqValueValueJson);

            // req
            JSONObject reqJson = new JSONObject();
            reqJson.put("cid", Util.getClientID(Freepp.context));
            reqJson.put("tag", getTag());
            reqJson.put("pid", pid);
            reqJson.put("cmd", reqValueJson);

            // req-version
            JSONObject reqVersionJson = new JSONObject();
            reqVersionJson.put("type", "MNT");
            reqVersionJson.put("value", reqJson);

            // apiJson-req
            apiJson.put("req", reqVersionJson);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return apiJson;
    }

    @Override
    public String getType() {
        return GetObjects.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // oids is checked before remarks, so an instance with both empty reports
        // COMMAND_ERROR_OID_NOT_EXIST.
        if(oids==null||oids.size()==0){
            Print.w(TAG, "oids is empty, so GetObjectsInTimeline do nothing.");
            return Command.COMMAND_ERROR_OID_NOT_EXIST;
        }
        if(remarks==null||remarks.size()==0){
            Print.w(TAG, "remarks is empty, so GetObjectsInTimeline do nothing.");
            return Command.COMMAND_ERROR_REMARK_EMPTY;
        }
        return super.doCommand();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_OBJS;
    }

    @Override
    public int getPriority() {
        // Overrides the base priority with a fixed value of 1.
        return 1;
    }
}
