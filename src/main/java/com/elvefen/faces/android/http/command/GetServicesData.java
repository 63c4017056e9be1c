/*
 * Loads recommended service profiles as a command sequence that grows while it runs. It starts
 * with a RecommendService request, and each service id in that reply whose ID type is 5 queues a
 * SearchProfile lookup. Each SearchProfile.Success reply adds the built profiles to a pid-keyed
 * map, and that same map is set as the response's transmission value, so later replies add to
 * earlier ones. handleCommandResponse skips replies not tagged for the current command and
 * otherwise advances, so the queued searches run one after another. Error codes of zero or below
 * clear the remaining commands and mark the response as failed.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.jsc.JscConsts;
import com.elvefen.faces.android.http.command.jsc.RecommendService;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServicesData extends SequenceCommands {

    private static final String TAG = GetServicesData.class.getSimpleName();
    /**
     * Holds profiles from every search reply; a repeated pid overwrites the earlier entry because
     * HashMap.put replaces by key.
     */
    private Map<String, Object> data = new HashMap<String, Object>();
    private String mPid;
    /**
     * Error type put on the response when the sequence is aborted.
     */
    private static final String GET_SERVICES_DATA_FAIL = "GetServicesData.Fail";

    public GetServicesData(String serviceListAgid, String pid) {
        super();
        
        mPid = pid;        
        addCommand(new RecommendService(serviceListAgid, pid));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        if (response.getTag() != getCurrentCommand().getTag())
            return false;

        int api = response.getRequestId();
        Print.d(TAG, "apiType:" + api);
        switch (api) {
        case JscConsts.ApiType.COMMAND_TYPE_RECOMMEND_SERVICE:
            handleGetServiceListResponse(response);
            break;
        case HttpUiMessage.TYPE_SEARCH_PROFILE:          
            handleSearchProfileResponse(response);
            break;
        default:
            break;
        }
        // Advancing after the list reply starts the searches that handleGetServiceListResponse has
        // just queued.
        doNextCommand();
        return false;
    }

    @Override
    public String getType() {
        return GetServicesData.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return API_TYPE_GET_SERVICES_DATA;
    }

    @Override
    protected void handleCommandError(int resultCode) {
        // The base handling runs for every code; only codes of zero or below go on to drop the
        // queued commands and set the failure type, so a positive code leaves the sequence intact.
        super.handleCommandError(resultCode);
        if(resultCode > 0){
            return;
        }
        removeAllCommands();
        reqResponse.setErrorType(GET_SERVICES_DATA_FAIL);
    }

    
    private void handleGetServiceListResponse(NIMReqResponse response) {
        Print.d(TAG, "handleGetServiceListResponse");

        try {
            // Expects a JSON object holding a services array, each entry with an id. A missing key
            // or wrong type throws JSONException, which is reported through handleCommandError. An
            // empty array queues no searches.
            JSONObject services = new JSONObject(response.getResult().getValue());
            JSONArray  serviceList = services.getJSONArray("services");

            for (int i = 0; i < serviceList.length(); i++) {
                
                JSONObject serviceItem = serviceList.getJSONObject(i);
                String serviceId = serviceItem.getString("id");
                
                Print.d(TAG, "serviceId : " + serviceId);
                // The check and the queued search use serviceId, so each list
                // entry queues a search for its own service.
                if(Util.getIDType(serviceId) == 5){
                    addCommand(new SearchProfile(mPid, 1, 0, "pid", serviceId));
                } else {
                    Util.getIDType(serviceId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handleCommandError(Command.COMMAND_ERROR_GET_SERVICES_DATA);
        }
    }

    private void handleSearchProfileResponse(NIMReqResponse response) {
        try {
            JSONObject results = new JSONObject(response.getResult().getValue());
            // The reply's type string decides the branch; apart from success, the listed outcomes
            // are only logged or ignored and add nothing to the map.
            String errorType = response.getResult().getType();
            switch (errorType) {
            case "SearchProfile.Success":
                if (results.has("result")) {
                    JSONArray resultArray = results.getJSONArray("result");
                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject JsonObj = resultArray.getJSONObject(i);
                        MyProfile tempProfile = NIMProfileManager.getInstance().buildBasicInfoProfile(JsonObj);
                        // Entries the profile manager can't build come back null and are skipped.
                        if (tempProfile != null) {
                            data.put(tempProfile.getPid(), tempProfile);
                            Print.d(TAG, "Service name:" + tempProfile.getName());
                        }
                    }
                    // Re-set on each success with the same map, so the value callers see holds
                    // every profile gathered so far.
                    reqResponse.setTransmissionValue(data);
                }
                break;
            case "SearchProfile.Denied":
                break;
            case "SearchProfile.ProfileNotFound":
                break;
            case "SearchProfile.SuccessFoundId":
                String sid;
                sid = results.getString("sid");
                Print.d(TAG, "sid : " + sid);
                break;
            case "SearchProfile.IndexOutOfRange":
                int total;
                total = results.getInt("total");
                Print.d(TAG, "total : " + total);
                break;
            default:
                break;
            }
            return;

        } catch (Exception e) {
            // Parsing failures here are only logged; unlike the list step, a bad search reply
            // raises no command error and the sequence still advances.
            e.printStackTrace();
        }
    }

}
