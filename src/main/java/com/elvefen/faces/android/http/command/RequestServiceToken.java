/*
 * Builds a request for "MultiMedia" service tokens for one or more pids, sent inside a "USR"
 * envelope with uid and tok from config. doCommand builds the body, returns
 * COMMAND_ERROR_JSON_FORMAT when building fails, and otherwise hands it to Freepp.httpKit on the
 * single-thread type and returns the tag. The command also reports priority 1 and asks for a token
 * check.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestServiceToken extends Command
{
    /**
     * Used both as the "type" inside the command value and as getType's result.
     */
    private String	TYPE	= "MultiMedia";
    private List<String>	pids;

    /**
     * A single pid is wrapped in a one-element list so both constructors give buildCommand the
     * same shape.
     */
    public RequestServiceToken( String pid)
    {
        List<String> listpids = new LinkedList<>();
    	listpids.add(pid);
    	this.pids = listpids;
    }
    
    /**
     * Copies the caller's list, so later changes to it do not alter the request.
     */
    public RequestServiceToken(List<String> pids)
    {
    	List<String> listpids= new LinkedList<>(pids);
    	this.pids = listpids;
    }


    @Override
    public JSONObject buildCommand()
    {
        JSONObject jsonObject = null;

        try
        {
            jsonObject = new JSONObject();
            jsonObject.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jsonObject.put("tok", Freepp.getConfig().getString("key.token", ""));

            // The pids go out as a JSON array in list order; duplicates are kept.
            JSONArray jsonArray = new JSONArray(pids);
            JSONObject jsonObject3 = new JSONObject();
            jsonObject3.put("type", TYPE);
            jsonObject3.put("pids", jsonArray);
            
            
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("type", "RequestServiceToken");
            jsonObject2.put("value", jsonObject3);
            // Unlike RequestMsgId, the envelope has no pid field; the target pids travel only in
            // the value.
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cid", Util.getClientID(Freepp.context));
            jsonObject1.put("tag", getTag());
            jsonObject1.put("cmd", jsonObject2);
            
            JSONObject jsonObject4 = new JSONObject();
    		jsonObject4.put("type", "USR");
    		jsonObject4.put("value", jsonObject1);
    		jsonObject.put("req", jsonObject4);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }



    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public int getPriority()
    {
        return 1;
    }

    /**
     * The result is either the error constant or this command's tag, and the send happens only
     * when the body was built.
     */
    @Override
    protected int doCommand()
    {
        JSONObject jsonParams = buildCommand();
        if (jsonParams == null)
        {
            return Command.COMMAND_ERROR_JSON_FORMAT;
        }
        else
        {
        	Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, jsonParams, HttpKit.THREAD_TYPE_SINGLE);
            return getTag();
        }
    }

    @Override
    public int getApiType()
    {
        return HttpUiMessage.TYPE_REQUEST_SERVICE_TOKEN;
    }

    @Override
    protected boolean needTokenCheck()
    {
        return true;
    }

}
