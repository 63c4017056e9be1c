/*
 * Receives parsed push messages from ProcessGetMessageResults, either one at a time or as a list
 * grouped under one key.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.push.message.PushMessage;

import java.util.List;

public interface ProcessMessageListener {
    public void processMsg(String profileId, PushMessage pushMessage);

    public void processMsgs(String profileId, List<PushMessage> pushMessage);
}
