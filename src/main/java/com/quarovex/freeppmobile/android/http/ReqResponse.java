/*
 * Carries one HTTP response: its request type and id, a map of object values, response fields as a
 * string map, and an optional JSON body. getResultCode reads the oper_result code from whichever
 * body form is present.
 */
package com.quarovex.freeppmobile.android.http;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqResponse{
    
    public static final String OPER_RESULT = "oper_result";
    
    private int type;
    
    private String requestId;
    
    private Map<String, Object> transmissionValue; 
    
    private Map<String, String> httpValue;
    
    private String jsonValue;
    
    public ReqResponse(int type, String requestId){
    	// Starts with empty maps, so the getters return non-null maps until a setter replaces
    	// them.
    	this(type,requestId,new HashMap<String, Object>(),new HashMap<String, String>());
    }
    
    public ReqResponse(int type, String requestId, Map<String, Object> transmissionValue, Map<String, String> httpValue) {
        super();
        this.type = type;
        this.requestId = requestId;
        this.transmissionValue = transmissionValue;
        this.httpValue = httpValue;
    }
    
    public void setTransmissionValue(Map<String, Object> transmissionValue) {
        this.transmissionValue = transmissionValue;
    }

    public void setHttpValue(Map<String, String> httpValue) {
        this.httpValue = httpValue;
    }

    public void setJsonValue(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    public int getType() {
        return type;
    }
    
    public String getRequestId() {
        return requestId;
    }

    public Map<String, Object> getTransmissionValue(){
        return transmissionValue;
    }
    
    public Map<String, String> getHttpValue(){
        return httpValue;
    }
    
    public String getJsonValue(){
        return jsonValue;
    }
    
    /**
     * A non-empty JSON body wins over the string map, and -404 is returned when the code can't be
     * read. For example, {"oper_result":1019} gives 1019, while a missing key gives -404, as does
     * "abc" in the map.
     */
    public int getResultCode(){
        int value = -404;
        if(!TextUtils.isEmpty(jsonValue)){
            try {
                value = new JSONObject(jsonValue).getInt(OPER_RESULT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            String code = httpValue.get(OPER_RESULT);
            try {
                value = Integer.parseInt(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
