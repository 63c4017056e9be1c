/*
 * Downloads the file at urlStr to filePath by handing the job to the shared httpKit rather than
 * posting a JSON body, so buildCommand has nothing to build. The fields are protected so
 * DownloadAvatar can reuse them with another thread type.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;

import java.util.Map;

import org.json.JSONObject;

public class DownloadFile extends Command {
    protected String urlStr;
    protected String filePath;
    protected Map<String, Object> extra;
    protected int requestId;


    public DownloadFile(String urlStr, String filePath, Map<String, Object> extra, int requestId) {
        this.urlStr = urlStr;
        this.filePath = filePath;
        this.extra = extra;
        this.requestId = requestId;
    }

    @Override
    protected int doCommand() {
        // Passes the tag, requestId and extra map along with the URL and path, then returns the
        // tag so the caller can identify this download.
        Freepp.httpKit.doCommand(urlStr, filePath, this.getTag(), requestId, extra, HttpKit.THREAD_TYPE_DOWNLOAD);

        return getTag();
    }

    @Override
    public JSONObject buildCommand() {
        return null;
    }

    @Override
    public String getType() {
        return DownloadFile.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DOWNLOAD_FILE;
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }

}
