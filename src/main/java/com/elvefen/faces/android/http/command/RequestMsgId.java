/*
 * Builds the request that asks the server for num message IDs for one pid. The body carries uid
 * and tok from config, and under "req" an "MSG" envelope with client id, tag and pid whose command
 * is "RequestMsgIds" with {"num": num}. Any exception while building yields null instead of a
 * partial object.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class RequestMsgId extends Command
{
    /**
     * The constructor always overwrites this initial 1.
     */
    private int num = 1;
    private String pid;


    public RequestMsgId( String pid, int num)
    {  

        this.num = num;
        this.pid = pid;


    }

    @Override
    public JSONObject buildCommand()
    {
        JSONObject jsonObject = null;
        

        try
        {
            jsonObject = new JSONObject();
            // A missing config entry sends an empty string rather than failing the build.
            jsonObject.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jsonObject.put("tok", Freepp.getConfig().getString("key.token", ""));

            
            JSONObject jsonObject3 = new JSONObject();
            jsonObject3.put("num", num);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("type", "RequestMsgIds");
            jsonObject2.put("value", jsonObject3);

           
            
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cid", Util.getClientID(Freepp.context));
            // The tag lets the reply be matched back to this command.
            jsonObject1.put("tag", getTag());
            jsonObject1.put("pid", pid);
            jsonObject1.put("cmd", jsonObject2);
            
            
            JSONObject jsonObject4 = new JSONObject();
            jsonObject4.put("type", "MSG");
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
        // Gives the class's simple name, "RequestMsgId".
        return RequestMsgId.class.getSimpleName();
    }

    @Override
    public int getApiType()
    {
        return HttpUiMessage.TYPE_REQUEST_MSG_IDS;
    }

}
