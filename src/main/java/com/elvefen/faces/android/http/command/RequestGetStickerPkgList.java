/*
 * Pages through the sticker package list, 10 entries per request from offset 0, and merges each
 * entry into StickerManager's package records before starting their image downloads. A full page
 * queues the next request with the offset moved on. A failure type marks the run failed and drops
 * the queued commands. At completion one UI event reports the result.
 */
package com.elvefen.faces.android.http.command;

import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.utility.Print;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestGetStickerPkgList extends SequenceCommands
{

    /**
     * Offset of the page being requested; it grows by limit only when a page comes back full.
     */
    private int           start  = 0;

    private int           limit  = 10;

    /**
     * Set by any non-Success reply; a thrown exception leaves it unchanged.
     */
    private boolean       isFail = false;

    public RequestGetStickerPkgList()
    {
        addCommand(new GetStickerPkgList(limit, start));
    }

    @Override
    public int getApiType()
    {
        return API_TYPE_REQUEST_GET_STICKER_PKG_LIST;
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response)
    {
        // Replies for commands other than the current one are ignored.
        if (response.getTag() != getCurrentCommand().getTag())
            return false;
        int requestID = Integer.valueOf(response.getRequestId());
        switch (requestID)
        {
            // Request id 987 is handled exactly like TYPE_GET_STICKER_PKG_LIST.
            case 987:
                handleGetStickerPkgList(response);
                break;
            case HttpUiMessage.TYPE_GET_STICKER_PKG_LIST:
                handleGetStickerPkgList(response);
                break;
        }
        return false;
    }

    @Override
    protected void beforeCompleteCommand()
    {
        super.beforeCompleteCommand();
        // The base class completes first, then the event is posted. arg1 is -1 only when a failure
        // came while start was still 0, so an error on the first page reports -1. An error after
        // one full page (start 10) reports 0.
        sendHandlerMsg(StickerUiMessage.MSG_GET_STICKER_PKG_LIST, isFail && start == 0 ? -1 : 0);
    }

    /**
     * Each entry's localized fields are read under its "prefer" key, falling back to
     * Locale.US.toString(), which is "en_US"; optString gives an empty string when that key is
     * missing. The queue advances even when the page throws.
     */
    private void handleGetStickerPkgList(NIMReqResponse respons)
    {
        try
        {
            String responseType = respons.getResult().getType();
            switch (responseType)
            {
                case "GetStickerPkgList.Success":
                    JSONObject jobj = new JSONObject(respons.getResult()
                            .getValue());
                    Print.e(TAG, "SendMsg.Success :" + jobj.toString());
                    JSONArray infos = jobj.optJSONArray("infoList");
                    for (int i = 0; i < infos.length(); i++)
                    {
                        StickerPackage pkg = new StickerPackage();
                        JSONObject info = infos.optJSONObject(i);
                        String prefer = info.optString("prefer");
                        if (TextUtils.isEmpty(prefer))
                            prefer = Locale.US.toString();
                        pkg.topicImgUrl = info.optString("topicURL");
                        pkg.snapShortUrl = info.optString("previewURL");
                        pkg.pkgName = info.optString("spid");
                        JSONObject detailInfo = info
                                .optJSONObject("detaildesc");
                        JSONObject briefInfo = info.optJSONObject("briefdesc");
                        JSONObject titleInfo = info.optJSONObject("title");
                        JSONObject authorInfo = info.optJSONObject("author");
                        if (titleInfo != null)
                            pkg.pkgLabel = titleInfo.optString(prefer);
                        if (briefInfo != null)
                            pkg.pkgSimpleSummary = briefInfo.optString(prefer);
                        if (detailInfo != null)
                            pkg.pkgDetailSummary = detailInfo
                                    .optString(prefer);
                        if (authorInfo != null)
                            pkg.author = authorInfo.optString(prefer);
                        // A package already in the downloaded list gets pkgStatus 2.
                        if (StickerManager.getInstance()
                                .queryDownloadStickerPackage(pkg.pkgName) != null)
                            pkg.pkgStatus = 2;
                        // A known package keeps its locally held snapshot, icon and topic image
                        // and is updated; a new one is added.
                        StickerPackage oldPkg = StickerManager.getInstance()
                                .queryStickerPackage(pkg.pkgName);
                        if (oldPkg != null)
                        {
                            pkg.snapShort = oldPkg.snapShort;
                            pkg.pkgIcon = oldPkg.pkgIcon;
                            pkg.topicImg = oldPkg.topicImg;
                            StickerManager.getInstance().updateStickerPkgInfo(
                                    pkg);
                        }
                        else
                            StickerManager.getInstance().addStickerPkgInfo(pkg);
                        // 下载表情组和topic图片
                        StickerManager.getInstance()
                                .checkAndDownloadPackageImage(pkg);
                    }
                    // A page with at least limit entries may have more behind it. For example, 10
                    // entries move start from 0 to 10 and queue another request, while 7 entries
                    // end paging.
                    if (infos.length() >= limit)
                    {
                        start += limit;
                        addCommand(new GetStickerPkgList(limit, start));
                    }
                    break;
                // Every type other than Success lands here, the named ones included; removing the
                // queued commands stops further pages.
                case "GetStickerPkgList.Denied":
                case "GetStickerPkgList.LimitError":
                case "GetStickerPkgList.IndexOutOfRange":
                default:
                    Print.toastForHttpCallback(responseType,
                            "GetStickerPkgList");
                    isFail = true;
                    removeAllCommands();
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        doNextCommand();
    }

    /**
     * Wraps the event and value in a pooled Message and posts it to UiEventCenter under the
     * sticker key.
     */
    protected void sendHandlerMsg(int event, int returnvalue)
    {
        Message lMsg = Message.obtain();
        lMsg.what = event;
        lMsg.arg1 = returnvalue;
        UiEventCenter.post("STICKER_IN_EVENT_CENTER", lMsg);
    }

}
