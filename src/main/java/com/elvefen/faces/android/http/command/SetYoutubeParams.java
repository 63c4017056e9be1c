/*
 * Sends streaming parameters to the given ip rather than through the uid/token envelope.
 * buildCommand returns a flat object holding five of the values, and doCommand hands that object,
 * together with ip, tag and api type, to the shared http kit.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;

import org.json.JSONObject;

public class SetYoutubeParams extends CgiCommand {
    private String ip;
    private String act;
    private String url;
    private String chunkSize;
    private String bitRate;
    private String state;

    @Override
    public String getType() {
        return SetYoutubeParams.class.getSimpleName();
    }

    public SetYoutubeParams(String ip, String act, String url, String chunkSize, String bitRate, String state) {
        this.ip = ip;
        this.act = act;
        this.url = url;
        this.chunkSize = chunkSize;
        this.bitRate = bitRate;
        this.state = state;
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_YOUTUBE_PARAMS;
    }

    @Override
    public JSONObject buildCommand() {

        try {
            // No uid, token or tag goes into the body. ip is kept out of it and is used only as
            // the target in doCommand.
            JSONObject params = new JSONObject();
            params.put("act", act);
            params.put("url", url);
            params.put("chunk_size", chunkSize);
            params.put("bitrate", bitRate);
            params.put("state", state);

            return params;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected int doCommand() {
        // If building fails, the null result is still passed on. The tag returned is the same one
        // sent with the request.
        JSONObject request = buildCommand();
        Freepp.httpKit
                .doCommand(ip, getTag(), getApiType(),
                        apiHost, request);
        return getTag();
    }

}
