/*
 * Shared helpers for group commands that report results to the UI: each helper packs a request
 * code plus the relevant group, profile or member ids into a Bundle, wraps it in a Message with
 * the given what code, and posts it on the "NIM_GROUP_TOPIC" channel of UiEventCenter. Every
 * helper funnels through notifyProfileSynResult and then sendMessage, so overriding sendMessage
 * redirects all of them. checkServerErrorAndSendMessage handles failed replies by notifying first
 * and then showing the error.
 */
package com.elvefen.faces.android.http.command;

import android.os.Bundle;
import android.os.Message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.UiEventCenter;

public abstract class GroupCommands extends SequenceCommands {

  /**
   * Five consecutive public codes, 65792 through 65796.
   */
  public static final int COMMANDS_GET_ALL_GROUP_ENTRIES = 65792;

  public static final int COMMANDS_GET_GROUP_INFO = 65793;

  public static final int COMMANDS_GET_GROUP_MEMBERS = 65794;

  public static final int REQUEST_SEARCH_GROUP_MEMBER = 65795;

  public static final int REQUEST_GET_GROUP = 65796;

  protected void createBundleAndNotifyForCreateGroup(int what, String cmdType, String gid) {
    Bundle bundle = new Bundle();
    // Every bundle built in this class carries the command type under "key.request.code"; only the
    // id keys vary by helper.
    bundle.putString("key.request.code", cmdType);
    bundle.putString("key.group.id", gid);
    notifyProfileSynResult(what, bundle);
  }

  protected void createBundleAndNotifyForInvite(int what, String cmdType, String gid, String guestPid) {
    Bundle bundle = new Bundle();
    bundle.putString("key.request.code", cmdType);
    bundle.putString("key.group.id", gid);
    bundle.putString("key.member.id", guestPid);
    notifyProfileSynResult(what, bundle);
  }

  protected void createBundleAndNotifyForDismiss(int what, String cmdType, String gid,
          String candidatePid) {
    Bundle bundle = new Bundle();
    bundle.putString("key.request.code", cmdType);
    bundle.putString("key.group.id", gid);
    bundle.putString("key.member.id", candidatePid);
    notifyProfileSynResult(what, bundle);
  }

  protected void createBundleAndNotifyForSearch(int what, String cmdType, String gid, String pid) {
    Bundle bundle = new Bundle();
    bundle.putString("key.request.code", cmdType);
    bundle.putString("key.group.id", gid);
    bundle.putString("key.profile.id", pid);
    notifyProfileSynResult(what, bundle);
  }

  protected void createBundleAndNotifyForMemberJoined(int what, String cmdType, String gid,
          String pid, String mid, String proposerPid) {
    Bundle bundle = new Bundle();
    bundle.putString("key.request.code", cmdType);
    bundle.putString("key.group.id", gid);
    bundle.putString("key.profile.id", pid);
    bundle.putString("key.member.id", mid);
    // The proposer id is sent alongside the joined member so both are available on one message.
    bundle.putString("key.proposer.id", proposerPid);
    notifyProfileSynResult(what, bundle);
  }

  protected void createBundleAndNotifyForGetGroupMember(int what, String cmdType, String from,
          String pid) {
    Bundle bundle = new Bundle();
    bundle.putString("key.request.code", cmdType);
    bundle.putString("key.profile.id", from);
    bundle.putString("key.group.id", pid);
    notifyProfileSynResult(what, bundle);
  }

  protected void createBundleAndNotifyForLeaveNeedCandidate(int what, String cmdType, String gid) {
    Bundle bundle = new Bundle();
    bundle.putString("key.group.id", gid);
    bundle.putString("key.request.code", cmdType);
    notifyProfileSynResult(what, bundle);
  }

  protected void createSyncResultBundleAndNotify(int what, String cmdType) {
    Bundle bundle = new Bundle();
    bundle.putString("key.request.code", cmdType);
    notifyProfileSynResult(what, bundle);
  }

  protected void notifyProfileSynResult(int what, Bundle bundle) {
    // Message.obtain reuses a pooled Message rather than allocating; what and the bundle are set
    // before it is posted.
    Message msg = Message.obtain();
    msg.what = what;
    msg.setData(bundle);
    sendMessage(msg);
  }

  protected void checkServerErrorAndSendMessage(int what, NIMReqResponse.Result resultObj, String weNeedPid) {
    // A null result is reported as "Parsing Error"; otherwise the server result type becomes the
    // request code.
    if (resultObj == null) {
      createSyncResultBundleAndNotify(what, "Parsing Error");
    } else {
      createSyncResultBundleAndNotify(what, resultObj.getType());
    }
    // showError runs after the notification is posted, and also runs for a null result.
    HttpUtil.showError(resultObj, weNeedPid);
  }

  protected void sendMessage(Message msg) {
    // Protected so a subclass can post elsewhere; all notify helpers route through here.
    UiEventCenter.post("NIM_GROUP_TOPIC", msg);
  }

}
