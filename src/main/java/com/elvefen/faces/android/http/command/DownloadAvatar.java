/*
 * Downloads an avatar the same way DownloadFile does, but on the avatar thread type and reported
 * as TYPE_DOWNLOAD_AVATAR.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;

import java.util.Map;

public class DownloadAvatar extends DownloadFile {

    public DownloadAvatar(String urlStr, String filePath, Map<String, Object> extra, int requestId) {
        super(urlStr, filePath, extra, requestId);
    }

    @Override
    public String getType() {
        return DownloadAvatar.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // Any operation httpKit already holds under this command's tag is cancelled before the new
        // download starts, and the tag is returned as the result.
        Freepp.httpKit.cancelOperation(this.getTag());
        Freepp.httpKit.doCommand(urlStr, filePath, this.getTag(), requestId, extra, HttpKit.THREAD_TYPE_AVATAR);

        return getTag();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DOWNLOAD_AVATAR;
    }

}
