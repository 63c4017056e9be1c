/*
 * Shows the current profile's conversations, lets the user filter them by name, and offers
 * long-press actions to pin, rename, delete or leave a conversation. Loading runs on a private
 * HandlerThread: startQuery posts a query kind, the thread reads conversations from
 * MessageManager, copies them and posts CONV_REFRESH_VIEW through ConvListHandler to
 * processHandlerMsg. That step fills mAllData, rebuilds the filtered callAllData the adapter
 * shows, and queues a draft lookup. Events reaching handleMessage mostly re-run the full query.
 * The isWinOpen flag, set in onResume and cleared in onPause, makes both the query thread and the
 * UI handler drop work while the activity is not in front.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.callAgentWelcome.requestAgentWelcome;
import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.Draft;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.command.GetProfileMsgsCommands;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.ad.ConvAds.FreeppAdViewConv;
import com.elvefen.faces.android.ui.ad.OnAdLoadListener;
import com.elvefen.faces.android.ui.aibot.AiBotSetReplyActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.FriendSearchInviteActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.rtmp.RtmpActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zl.view.activity.CaptureActivity;

/**
 * Serves as the Handler.Callback passed to UiEventCenter.subscribe, as the long-press listener for
 * the list, as the ad listener that shows or hides the close button, and as the TextWatcher of the
 * search box.
 */
public class ConvListActivity extends BaseActivity implements Handler.Callback, AdapterView.OnItemLongClickListener, OnAdLoadListener, TextWatcher {

    private static final String TAG = "ConvListActivity";
    /**
     * Query kinds posted to QueryHandlerThread; each value is also the Message.what, so
     * hasMessages can collapse repeated requests of one kind. The thread's handler has branches
     * for ALL_CONVS, DRAFT and DISPLAYNAME_INFO; the other kinds reach its default branch and post
     * nothing back.
     */
    private static final int QUERY_TYPE_GET_ALL_CONVS = 0;
    private static final int QUERY_TYPE_GET_VCARDS_INFO = 2;
    private static final int QUERY_TYPE_GET_DISPLAYNAME_INFO = 3;
    private static final int QUERY_TYPE_GET_COMPARE_CONVS = 4;
    private static final int QUERY_TYPE_GET_DRAFT = 5;
    private static final int CONTEXT_MENU_CHANGE_CONVNAME = 1;
    private static final int CONTEXT_MENU_DELETE_CONV = 2;
    private static final int CONTEXT_MENU_QUIT_CONV = 3;
    private static final int CONTEXT_MENU_ADD_CONTACT = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so the
     * new-conversation picker and the new-admin picker need distinct values.
     */
    private static final int INTENT_RESULT_APPLY_CONV = 1;
    private static final int INTENT_RESULT_NEW_ADMIN = 2;
    /**
     * Request code passed to requestPermissions for the camera; onRequestPermissionsResult matches
     * it before opening the scanner.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 555;
    /**
     * When true, the next refreshView scrolls the list to the top and then clears it; event
     * branches that change conversations set it again so the refreshed list starts at the first
     * row.
     */
    private boolean isNeedLocationFirst = true;
    /**
     * Foreground flag, true between onResume and onPause. QueryHandlerThread skips queries and
     * ConvListHandler drops messages while it is false; the queries started in onResume bring the
     * list up to date again.
     */
    private boolean isWinOpen = false;
    /**
     * Long-press option dialog, kept so the rename, delete and add paths can dismiss it before
     * opening their own dialogs.
     */
    private AlertDialog m_LongClickDialog = null;
    private boolean show_dot_flag = false;
    private String m_profileID;
    private List<String> m_recordFreeID;
    private String m_requestId;
    private ImageButton mNewConvImgBtn;

    private ConvListHandler mUiHandler;

    private ListView mConvListView;
    private TextView mNoConvDataTV;
    private ImageView mNOconvImgIV;
    private ProgressBar mLoadingDataPB;
    private ProgressBar mLoadingSyncDatas;
    private ConvListAdapter mAdapter;

    /**
     * Static map refilled from the EventMsg bundle entry on each CONV_REFRESH_VIEW; clear then
     * putAll replaces its contents. init assigns a new instance each time an activity is created.
     */
    public static Map<String, String> m_EventMsg;

    private ImageButton mSearchImgBtn;

    /** 搜索框 */
    private SearchEditText m_searchEditText;
    /** 搜索框内的文字 */
    private String filter = "";
    /**
     * Background query thread, created lazily by startQuery and quit in onDestroy.
     */
    private QueryHandlerThread m_querThread;

    /**
     * Profile ids gathered in refreshView: the conversation id of each single chat plus the member
     * ids of every other conversation, each once. startQuery hands a copy to every query kind
     * except ALL_CONVS.
     */
    private List<String> mConvIds;
    /**
     * Full, unfiltered result of the last conversation query, replaced in refreshView. callAllData
     * is always rebuilt from it, so a search never loses entries.
     */
    private IndexedList mAllData;
    private Map<String, VcardUiEntity> mVcards;
    /**
     * Drafts keyed by conversation id; the adapter holds this same map, so it is cleared and
     * refilled in place rather than reassigned.
     */
    private Map<String, Draft> mDrafts;
    private HashMap<String, String> m_convListInfos;
    private HashMap<String, String> m_mmsListInfos;
    private Map<String, FriendProfile> m_friends;
    private Map<String, String> m_contacts;
    private NIMFriendManager m_friendManager;
    private MessageManager mMmsManager;
    private TextView mRedDot;

    private Button mCloseAdButton;
    private FreeppAdViewConv mFreeppAdView;
    private ImageButton mBtnMenu;
    // 显示发送/接收/扫描该图标
    private View mLlShowConv;
    // 发消息
    private LinearLayout mLlSendConv;
    // 添加朋友
    private LinearLayout mLlAddFriend;
    // 扫一扫
    private LinearLayout mLlQrcode;
    // ai助理
    private LinearLayout llAibot;
    private LinearLayout mLL;
    /**
     * Filtered list the adapter displays; item and long-click positions index this list, not
     * mAllData. The adapter received this reference in init, so the list is only ever refilled in
     * place.
     */
    IndexedList callAllData = new IndexedList();

    /**
     * The profile topic stays subscribed from creation to destruction, while the other topics are
     * subscribed only while resumed. init must run before setListeners because the listeners
     * attach to views that init looks up.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mms_conv_list);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        init();
        setListeners();
        Print.d(TAG, "[Cache]" + getExternalCacheDir());
        Print.d(TAG, "[FileDir]" + getExternalFilesDir(null));
    }

    /**
     * Resets the add button icon because onPause hides the menu panel, then subscribes to the
     * remaining topics. isWinOpen is set before checkIsFriendListExpired so the queries it starts
     * are not dropped by the query thread. The sync spinner is hidden here only when
     * SyncMessageManager holds no reconnect lock; otherwise RECONNECT_FINISH in handleMessage
     * hides it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mNewConvImgBtn.setBackgroundResource(R.drawable.navbar_btn_add_n);
        hideProDlg();
        isWinOpen = true;
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
        UiEventCenter.subscribe("NIM_RECONNECT_TOPIC", this);

        if (!SyncMessageManager.getInstance().isReconnectLock()) {
            mLoadingSyncDatas.setVisibility(View.GONE);
        }
        check_red_dot();
        checkIsFriendListExpired();


    }

    /**
     * Builds the nested CallAgentWelcome request: the outer object carries the token and user id
     * from the config, its PFL request wraps a value with the client id, the current profile id
     * and a fresh tag, and that value wraps a command whose own value bean is left empty. The tree
     * is serialised with Gson and posted by request. Both callers in this class set the config key
     * callAgent to 1 right after calling, so it is sent once while that stored flag stays 1.
     */
    public void RequestCallAgentWelcome() {
        requestAgentWelcome requestAgentWelcome = new requestAgentWelcome();
        requestAgentWelcome.ReqBean reqBean = new requestAgentWelcome.ReqBean();
        requestAgentWelcome.ReqBean.ValueBeanX valueBeanX = new requestAgentWelcome.ReqBean.ValueBeanX();
        requestAgentWelcome.ReqBean.ValueBeanX.CmdBean cmdBean = new requestAgentWelcome.ReqBean.ValueBeanX.CmdBean();
        requestAgentWelcome.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new requestAgentWelcome.ReqBean.ValueBeanX.CmdBean.ValueBean();

        requestAgentWelcome.setReq(reqBean);
        requestAgentWelcome.setTok(Freepp.getConfig().getString("key.token", ""));
        requestAgentWelcome.setUid(Freepp.getConfig().getString("key.user.id", ""));
        reqBean.setType("PFL");
        reqBean.setValue(valueBeanX);
        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setPid(Util.getCurrentProfileId());
        valueBeanX.setTag(generateNextTag());

        cmdBean.setType("CallAgentWelcome");
        cmdBean.setValue(valueBean);

        request(new Gson().toJson(requestAgentWelcome));


    }


    /**
     * Posts the JSON to the root request URL through OkGo, tagged with this activity. A success
     * response body is not read; success only pushes a message-pull command through
     * CommandManager, and a failure is logged with its exception.
     */
    private void request(final String json) {
        PostRequest<String> request = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this);
        request.upJson(json).execute(new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {

                // The end time is five seconds before now: with the clock at 20,000 ms the command
                // gets DateUtil's time text for 15,000 ms. The command also carries the current
                // profile id and the SyncMessageManager current time as topID.
                Long l = System.currentTimeMillis();
                long startTime = SyncMessageManager.getInstance().getOnlyAfterTimeStamp();
                long GroupStartTime = SyncMessageManager.getInstance().getOnlyAfterTimeStampForHistories();
                String profileId = Util.getCurrentProfileId();
                String topID = SyncMessageManager.getInstance().getCurrentTime();
                String endTime = DateUtil.convertTimestampToTime(l - 5 * 1000);
                GetProfileMsgsCommands getProfileMsgsCommands = new GetProfileMsgsCommands(profileId, null, topID, 100, endTime);
                CommandManager.getInstance().pushCommand(getProfileMsgsCommands);
            }

            @Override
            public void onError(Response<String> response) {
                FileLog.log(TAG, "CallAgentWelcome失败: " + " " + response.getException());

            }
        });
    }

    /**
     * Clears isWinOpen first so queued queries and UI messages are discarded from here on, then
     * removes exactly the topics onResume added, keeping each resume and pause pair balanced. The
     * menu panel is hidden so the screen returns with it closed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isWinOpen = false;
        closeContextMenu();
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_RECONNECT_TOPIC", this);
        hideProDlg();
        mLlShowConv.setVisibility(View.GONE);
    }

    /**
     * quit stops the query thread's looper and discards its queued queries; nulling the field
     * means a later startQuery would build a new thread. The ad receiver is unregistered only when
     * the ad view exists, which init arranges only when ads are enabled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        if (m_querThread != null) {
            m_querThread.quit();
            m_querThread = null;
        }
        if (mFreeppAdView != null) {
            mFreeppAdView.unregistReceiver();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Print.d(TAG, "finalize -- executed.");
        super.finalize();
    }

    /**
     * Builds an option list for the pressed conversation, read from the filtered callAllData at
     * that position, and shows it as a single-choice dialog. The order entries are added per type
     * is the which index in the click handler: type 1 gets pin or unpin then delete; type 2 gets
     * pin or unpin, rename, delete and, when the group exists for this profile, leave; type 3 gets
     * delete only. Returns true so no normal item click follows.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // Nothing to act on when no data is loaded; the press is still consumed.
        if (mAllData == null || mAllData.size() == 0) {
            return true;
        }
        final Conversation convObj = (Conversation) callAllData.get(position);
        final Group group = GroupManager.getInstance().getCurrentGroups().get(convObj.getConvId());
        final String adminPid = null == group ? null : group.getAdminPid();
        // isAdmin and groupMemberNumber are captured now and decide later whether leaving needs a
        // new admin first. A missing group gives adminPid null, and missing member settings give a
        // count of 0.
        Map groupMemberSettings = GroupManager.getInstance().getCurrentGroupMemberSettingsByGid(convObj.getConvId());
        final int groupMemberNumber = null == groupMemberSettings ? 0 : groupMemberSettings.size();
        final boolean isAdmin = TextUtils.equals(Util.getCurrentProfileId(), adminPid);
        final boolean groupExist = GroupManager.getInstance().isGroupExist(convObj.getConvId(), convObj.getMyProfileId());
        String dialogTitle = null;
        final List<String> contents = new ArrayList<String>();

        // 1: 单聊, 2: 群聊, 3: 直播
        if (convObj.getConvType() == 1) {
            // A top time of 0 means not pinned, so the first entry offers pinning; any other value
            // offers unpinning.
            if (convObj.getTopConversationTime() == 0) {
                contents.add(getString(R.string.STRID_050_140));
            } else {
                contents.add(getString(R.string.STRID_050_141));
            }
            contents.add(getString(R.string.STRID_050_087));
            if (Util.getIDType(convObj.getConvId()) != 13) {
                dialogTitle = m_profileID;

            }
            dialogTitle = Util.getNameOrAlias(convObj.getConvId(), convObj.getMyProfileId());
        } else if (convObj.getConvType() == 2) {
            dialogTitle = null == group ? convObj.getConvName() : group.getGroupName();

            if (convObj.getTopConversationTime() == 0) {
                contents.add(getString(R.string.STRID_050_140));
            } else {
                contents.add(getString(R.string.STRID_050_141));
            }
            contents.add(getString(R.string.STRID_051_003));
            contents.add(getString(R.string.STRID_050_087));
            if (groupExist) {
                contents.add(getString(R.string.STRID_050_062));
            }
        } else if (convObj.getConvType() == 3) {
            dialogTitle = convObj.getConvName();
            contents.add(getString(R.string.STRID_050_087));
        }

        m_LongClickDialog = DialogFactory.createSingleChoiceDialog(this, dialogTitle, contents.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The group is looked up again at click time so rename and delete get the current
                // group name; without a group the conversation's own name is used.
                Group newGroup = GroupManager.getInstance().getCurrentGroups().get(convObj.getConvId());

                String convName;
                if (null == newGroup) {
                    convName = convObj.getConvName();
                } else {
                    convName = newGroup.getGroupName();
                }
                String convId = convObj.getConvId();
                if (convObj.getConvType() == 1) {
                    switch (which) {
                        // 置顶状态作修改
                        case 0:
                            // Toggling the pin: an unpinned conversation gets the current time in
                            // whole seconds (5,250 ms gives 5), a pinned one gets 0. The stored
                            // row and MessageManager's current conversation object are both
                            // updated, then a full requery redraws the list.
                            long l = 0;
                            if (convObj.getTopConversationTime() == 0) {
                                l = System.currentTimeMillis() / 1000;
                            }
                            MessageManager.getInstance().getConversationDao().updateConvTopConversationTime(convId, Util.getCurrentProfileId(), l);
                            ((Conversation) MessageManager.getInstance().getCurrentConversations(Util.getCurrentProfileId()).get(convId)).setTopConversationTime(l);
                            startQuery(QUERY_TYPE_GET_ALL_CONVS);
                            break;
                        case 1: // 删除对话
                            delConv(convObj, convName, false);
                            break;
                        case 2: // 添加至联系人
                            if (null != m_LongClickDialog) {
                                m_LongClickDialog.dismiss();
                            }
                            if (TextUtils.isEmpty(m_profileID)) {
                                return;
                            }
                            addFriend(m_profileID, convName, convId);
                            break;
                    }
                } else if (convObj.getConvType() == 2) {
                    switch (which) {
                        case 0:
                            long l = 0;
                            if (convObj.getTopConversationTime() == 0) {
                                l = System.currentTimeMillis() / 1000;
                            }
                            MessageManager.getInstance().getConversationDao().updateConvTopConversationTime(convId, Util.getCurrentProfileId(), l);
                            ((Conversation) MessageManager.getInstance().getCurrentConversations(Util.getCurrentProfileId()).get(convId)).setTopConversationTime(l);
                            startQuery(QUERY_TYPE_GET_ALL_CONVS);

                            break;
                        case 1: // 改群名
                            modidyConvName(convId, convName);
                            break;
                        case 2: // 删除对话
                            delConv(convObj, convName, false);
                            break;
                        // Leaving as admin while the member settings map holds more than one entry
                        // first opens the member picker to hand over admin, and the leave is sent
                        // from onActivityResult. Otherwise the conversation is deleted with quit
                        // set, which sends the leave request before deleting.
                        case 3: // 退群
                            if (isAdmin && groupMemberNumber > 1) {
                                selectNewAdmin(convObj, convId);
                            } else {
                                delConv(convObj, convName, true);
                            }
                            break;
                    }
                } else if (convObj.getConvType() == 3) {
                    switch (which) {
                        case 0:
                            delConv(convObj, convName, false);

                            break;
                    }
                }
                contents.get(which);
            }
        });
        m_LongClickDialog.setCanceledOnTouchOutside(true);
        m_LongClickDialog.show();
        return true;
    }


    /**
     * When the server friend list has changed and the network is up, only the friend list is
     * requested; the conversation query then starts when MSG_GET_FRIENDLIST_WHAT reaches
     * handleMessage. Offline, it reports the state and queries anyway; with no change it hides the
     * progress dialog and queries at once.
     */
    private void checkIsFriendListExpired() {
        if (m_friendManager.isServerFriendListChange(Util.getCurrentProfileId())) {
            if (HttpUtil.isInternetAvailable()) {
                m_friendManager.requestGetFriendList(Util.getCurrentProfileId());
            } else {
                handleNoNetworkState();
                queryConvData();
            }
        } else {
            hideProDlg();
            queryConvData();
        }
    }

    /**
     * True when the current profile's display-name map has an entry for the given id.
     */
    private boolean isContact(String profileID) {
        return m_friendManager.queryDisplayName(Util.getCurrentProfileId()).get(profileID) != null;
    }


    /**
     * Every handled result reads the returned Intent, so a null one ends here. Both branches read
     * the picked ids from the selected_user_freeppids extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null == data) {
            Print.w(TAG, "onActivityResult: Data is null. ");
            return;
        }

        switch (requestCode) {
            case INTENT_RESULT_APPLY_CONV:
                String selectedFreeppIds = data.getStringExtra("selected_user_freeppids");
                if (TextUtils.isEmpty(selectedFreeppIds)) {
                    Print.w(TAG, "onActivityResult: Selected numbers are empty. ");
                    return;
                }
                // One parsed id opens a single chat whose conversation id is the raw selected
                // string; more than one starts group creation, which needs the network and a group
                // name.
                final List<String> profileIdList = ConvMsgUtil.parseProfileIds(selectedFreeppIds);
                if (profileIdList.size() == 1) {
                    Conversation conv = new Conversation();
                    conv.setConvId(selectedFreeppIds);
                    conv.setConvType(1);
                    enterMsgListActivity(conv.getConvId());
                } else if (profileIdList.size() > 1) {
                    if (!HttpUtil.isInternetAvailable()) {
                        handleNoNetworkState();
                        return;
                    }

                    final View dialogView = LayoutInflater.from(this).inflate(R.layout.mms_edit_txt_layout, null);
                    final EditText edit = (EditText) dialogView.findViewById(R.id.edit_txt);
                    edit.setHint(R.string.STRID_051_013);
                    // Group names are capped at 20 characters by the input filter.
                    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                    edit.setCursorVisible(true);
                    edit.setSelected(true);
                    edit.setSelection(edit.getText().toString().trim().length());
                    final AlertDialog dialog = DialogFactory.createAlertDialog(this);
                    dialog.setTitle(R.string.STRID_051_013);
                    dialog.setView(dialogView);
                    // 取消
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.STRID_000_002), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });

                    // 确定
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.STRID_000_001), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProDlg(R.string.STRID_050_006, null);
                            // createConv runs on the local executor, off the UI thread. The
                            // progress dialog shown first stays until a handleMessage branch that
                            // calls hideProDlg runs, such as CONV_APPLY, which also opens the
                            // conversation when arg1 is 0.
                            ExecutorUtil.getLocalExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    mMmsManager.createConv(profileIdList, edit.getText().toString().trim());
                                }
                            });
                        }
                    });

                    dialog.setCancelable(false);
                    dialog.show();

                    // Attached after show because AlertDialog.getButton returns the button only
                    // once the dialog has been created; each edit enables OK only while the
                    // trimmed text is non-empty.
                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
                break;
            case INTENT_RESULT_NEW_ADMIN: // 变更管理员
                String newAdminPids = data.getStringExtra("selected_user_freeppids");
                String groupId = data.getStringExtra("group_id");
                // An empty pick sends nothing; otherwise the leave request for the group from the
                // group_id extra carries the chosen ids.
                if (!TextUtils.isEmpty(newAdminPids)) {
                    GroupManager.getInstance().requestLeave(groupId, newAdminPids);
                }
                break;
        }
    }


    /**
     * Looks up the views, takes the manager instances and creates every collection, then binds the
     * adapter. Later callbacks read these fields, so it must run before setListeners and onResume.
     */
    private void init() {
        ((RelativeLayout) findViewById(R.id.rl_title_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        mBtnMenu = (ImageButton) findViewById(R.id.btn_title_menu);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openDrawer();
            }
        });
        mRedDot = (TextView) findViewById(R.id.menu_red_dot);
        mLL = (LinearLayout) findViewById(R.id.linearLayout2);
        llAibot = (LinearLayout) findViewById(R.id.ll_aibot);
        updateUIByAiBotProfile();
        llAibot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用于AI自动回复 ai助理设置
                Intent intent = new Intent(ConvListActivity.this, AiBotSetReplyActivity.class);
                startActivity(intent);
            }
        });
        m_searchEditText = (SearchEditText) findViewById(R.id.searchview_edittext);
        m_searchEditText.addTextChangedListener(this);
        m_searchEditText.clearFocus();

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.STRID_030_001));
        mNewConvImgBtn = (ImageButton) findViewById(R.id.imgbnt);
        mNewConvImgBtn.setVisibility(View.VISIBLE);
        mSearchImgBtn = (ImageButton) findViewById(R.id.btn_title_search);
        mSearchImgBtn.setBackgroundResource(R.drawable.navbar_ico_search);
        mConvListView = (ListView) findViewById(R.id.list_conv);
        mNoConvDataTV = (TextView) findViewById(R.id.txt_no_conv);
        mNOconvImgIV = (ImageView) findViewById(R.id.img_no_cov);
        mNOconvImgIV = (ImageView) findViewById(R.id.img_no_cov);
        mLoadingDataPB = (ProgressBar) findViewById(R.id.loading_convs_progress_bar);
        mLoadingSyncDatas = (ProgressBar) findViewById(R.id.title_loading);
        // The title spinner shows while a reconnect sync holds its lock and syncInitFlag is not 1;
        // onResume and RECONNECT_FINISH hide it.
        if (SyncMessageManager.getInstance().isReconnectLock() && SyncMessageManager.getInstance().syncInitFlag != 1) {
            mLoadingSyncDatas.setVisibility(View.VISIBLE);
        }
        registerForContextMenu(mConvListView);

        mMmsManager = MessageManager.getInstance();
        m_friendManager = NIMFriendManager.getInstance();
        mAllData = new IndexedList();
        mVcards = new HashMap<String, VcardUiEntity>();
        mConvIds = new ArrayList<String>();
        m_friends = new HashMap<String, FriendProfile>();
        m_contacts = new HashMap<String, String>();
        m_recordFreeID = new ArrayList<String>();
        mUiHandler = new ConvListHandler(this);
        m_EventMsg = new HashMap<String, String>();
        m_convListInfos = new HashMap<String, String>();
        mDrafts = new HashMap<String, Draft>();
        // The adapter keeps these two references, which is why refreshView, refreshList and the
        // draft branch mutate callAllData and mDrafts in place.
        mAdapter = new ConvListAdapter(ConvListActivity.this, callAllData, mDrafts);
        mConvListView.setAdapter(mAdapter);
        mConvListView.setOnItemLongClickListener(this);

        // Ad views are looked up only when AdMob is enabled, so mCloseAdButton and mFreeppAdView
        // stay null otherwise. The close button gets its listener only when isDeviceXDpi is false.
        if (FreeppAdViewConv.isEnableAdmob()) {
            mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
            mFreeppAdView = (FreeppAdViewConv) findViewById(R.id.mms_freepp_ad_view);
            mFreeppAdView.registReceiver();
            mFreeppAdView.loadAd();
            if (!mFreeppAdView.isDeviceXDpi()) {
                mCloseAdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFreeppAdView.closeAdView();
                        mCloseAdButton.setVisibility(View.GONE);
                    }
                });
            }
        }

        mLlShowConv = findViewById(R.id.root_shou_conv);
        mLlShowConv.setVisibility(View.GONE);
        // 发送消息
        mLlSendConv = (LinearLayout) findViewById(R.id.ll_send_conv);
        // 扫一扫
        mLlQrcode = (LinearLayout) findViewById(R.id.ll_qrcode);
        // 添加朋友
        mLlAddFriend = (LinearLayout) findViewById(R.id.ll_add_friend);
        ((LinearLayout) findViewById(R.id.ll_show)).setBackgroundColor(ThemeUtils.getColorByIndex());
        // This button is hidden, but it still gets a click listener that opens RtmpActivity.
        findViewById(R.id.btn).setVisibility(View.GONE);
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConvListActivity.this, RtmpActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setListeners() {

        // Toggles the new-conversation panel and swaps the title icon between add and close; each
        // panel entry hides the panel before acting.
        mNewConvImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLlShowConv.getVisibility() == View.GONE) {

                    mLlShowConv.setVisibility(View.VISIBLE);
                    mNewConvImgBtn.setBackgroundResource(R.drawable.navbar_btn_close_n);

                } else {
                    mLlShowConv.setVisibility(View.GONE);

                    mNewConvImgBtn.setBackgroundResource(R.drawable.navbar_btn_add_n);
                }
            }
        });
        mConvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bound check uses mAllData, while the row is read from the filtered
                // callAllData at the same position.
                if (mAllData == null || position >= mAllData.size()) {
                    return;
                }

                Conversation convObj = (Conversation) callAllData.get(position);
                enterMsgListActivity(convObj.getConvId());
            }
        });

        mLlSendConv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlShowConv.setVisibility(View.GONE);
                // The contact picker opens with key.new.conv set and an empty group_id; its result
                // is handled under INTENT_RESULT_APPLY_CONV.
                Intent i = new Intent(ConvListActivity.this, SelectContactListActivity.class);
                i.putExtra("key.new.conv", true);
                i.putExtra("group_id", "");
                startActivityForResult(i, INTENT_RESULT_APPLY_CONV);
            }
        });

        mLlQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlShowConv.setVisibility(View.GONE);
                // From API 23 the camera permission is checked at runtime: missing permissions are
                // requested with READ_PERMISSION_FROM_CAMERA and the scanner opens from
                // onRequestPermissionsResult. When already granted, or on older versions, the
                // scanner opens after a 200 ms delay.
                if (android.os.Build.VERSION.SDK_INT >= 23) { // android 6.0
                    List<String> permissions = PermissionUtil.checkPermission(ConvListActivity.this, "android.permission.CAMERA");
                    if (permissions.size() != 0) {
                        ConvListActivity.this.requestPermissions(
                                permissions.toArray(new String[permissions.size()]), READ_PERMISSION_FROM_CAMERA);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                startActivity(new Intent(ConvListActivity.this, CaptureActivity.class)); // 跳转到扫描界面
                            }
                        }, 200);
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startActivity(new Intent(ConvListActivity.this, CaptureActivity.class)); // 跳转到扫描界面
                        }
                    }, 200);
                }
            }
        });

        mLlAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlShowConv.setVisibility(View.GONE);
                Intent intent = new Intent(ConvListActivity.this, FriendSearchInviteActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * An empty grant array is ignored. Only the first result is checked since the camera request
     * names a single permission; a denial shows a dialog pointing to the settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0) {
            return;
        }

        if (requestCode == READ_PERMISSION_FROM_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, CaptureActivity.class)); // 跳转到扫描界面
            } else {
                showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
            }
        }
    }

    /**
     * Edits a group name in a dialog capped at 20 characters, prefilled and fully selected. OK
     * with blank text shows a toast, and OK with the unchanged name does nothing. Otherwise the
     * name is set on the matching conversation and, when the stored group exists for that profile,
     * on the group, which is sent with requestSetGroup; a SetGroup.Success result in handleMessage
     * redraws the list.
     */
    private void modidyConvName(final String convid, final String convName) {
        if (null != m_LongClickDialog) {
            m_LongClickDialog.dismiss();
        }
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.mms_edit_txt_layout, null);
        final EditText edit = (EditText) dialogView.findViewById(R.id.edit_txt);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        edit.setText(convName);
        edit.selectAll();

        final AlertDialog dialog = DialogFactory.createAlertDialog(this);
        dialog.setTitle(R.string.STRID_051_003);
        dialog.setView(dialogView);
        // 取消
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.STRID_000_002), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        // 确定
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.STRID_000_001), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = edit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Print.toast(ConvListActivity.this.getString(R.string.STRID_051_004));
                    return;
                }
                if (name.equals(convName)) {
                    return;
                }

                // Looked up by id in callAllData, the filtered list; a null result skips both the
                // local rename and the group request.
                Conversation conv = (Conversation) callAllData.get(convid);
                if (conv != null) {
                    conv.setConvName(name);
                    Group m_group = GroupManager.getInstance().getGroupDao().getGroup(conv.getMyProfileId(), convid);
                    if (m_group != null) {
                        m_group.setGroupName(name);
                        GroupManager.getInstance().requestSetGroup(m_group);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation, titled with the conversation name when Util.getIDType gives 7 and
     * with the name or alias otherwise. On confirm with a network, a progress dialog shows and a
     * new thread either leaves the group and then deletes (quit) or only deletes; without a
     * network nothing is sent. The delete and leave branches of handleMessage call hideProDlg and
     * requery.
     */
    private void delConv(final Conversation convObj, final String convName, final boolean quit) {
        if (null != m_LongClickDialog) {
            m_LongClickDialog.dismiss();
        }
        String title = Util.getIDType(convObj.getConvId()) == 7 ? convObj.getConvName() : Util.getNameOrAlias(convObj.getConvId(), convObj.getMyProfileId());
        showAlertDialogWithOKAndCancel(title, getString(R.string.STRID_051_012), getString(R.string.STRID_050_060), getString(R.string.STRID_050_061), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (HttpUtil.isInternetAvailable()) {
                    showProDlg(R.string.STRID_050_087, null);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (quit) {
                                GroupManager.getInstance().requestLeave(convObj.getConvId(), null);
                                mMmsManager.deleteConv(convObj.getConvId(), convObj.getMyProfileId());
                            } else {
                                mMmsManager.deleteConv(convObj.getConvId(), convObj.getMyProfileId());
                            }
                        }
                    }).start();
                } else {
                    handleNoNetworkState();
                }
            }
        }, null);
    }

    /**
     * Opens the member picker in new-admin mode; max_user_nums is 0 for a missing or single-chat
     * conversation and 2 for any other type. The pick returns under INTENT_RESULT_NEW_ADMIN, where
     * the leave request is sent.
     */
    private void selectNewAdmin(Conversation convObj, String groupId) {
        Intent i = new Intent(this, SelectGroupMemberListActivity.class);
        int maxNum = 0;
        if (convObj == null || convObj.getConvType() == 1) {
            maxNum = 0;
        } else {
            maxNum = 2;
        }

        i.putExtra("group_id", groupId);
        i.putExtra("max_user_nums", maxNum);
        i.putExtra("select_new_admin_flag", true);
        startActivityForResult(i, INTENT_RESULT_NEW_ADMIN);
    }

    /**
     * The thread is started before its startQuery runs, because that method calls getLooper, which
     * waits for a started thread's looper.
     */
    private void startQuery(int qureType) {
        if (m_querThread == null) {
            m_querThread = new QueryHandlerThread("QueryConvListActivityThread");
            m_querThread.start();
        }
        m_querThread.startQuery(qureType);
    }

    /**
     * Ad listener callbacks; both use mCloseAdButton, which init sets only when ads are enabled.
     */
    @Override
    public void showAdButton() {
        mCloseAdButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeAdButton() {
        mCloseAdButton.setVisibility(View.GONE);
    }

    /**
     * Redraws one row in place by handing its current child view back to the adapter's getView.
     * Child indexes count from the first visible row: with rows 10 to 15 visible, position 12 maps
     * to child 2; positions outside that range are skipped since they have no child view.
     */
    private void updateItem(int position) {
        int firstVisiblePosition = mConvListView.getFirstVisiblePosition();
        int lastVisiblePosition = mConvListView.getLastVisiblePosition();

        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            View convertView = mConvListView.getChildAt(position - firstVisiblePosition);
            mAdapter.getView(position, convertView, mConvListView);
        }
    }

    /**
     * Returns the first difference found, checked in this order: 1 for another id, 2 for another
     * last message id, 3 for another unread count, 0 when none differ. An id change therefore
     * hides any other change.
     */
    private int checkConversationItem(Conversation newConv, Conversation oldConv) {
        if (!newConv.getConvId().equals(oldConv.getConvId())) {
            return 1;
        }
        if (newConv.getLastMsgId() != oldConv.getLastMsgId()) {
            return 2;
        }
        if (newConv.getUnReadMsgCnt() != oldConv.getUnReadMsgCnt()) {
            return 3;
        }

        return 0;
    }

    /**
     * Replaces mAllData, callAllData and mConvIds with the new result, shows either the list or
     * the empty state, and notifies the adapter. A non-empty result also queues the draft query,
     * which copies the new mConvIds. The caller runs refreshList right after, which rebuilds
     * callAllData with the search filter applied.
     */
    private void refreshView(IndexedList indexConvs) {
        mAllData.clear();
        mConvIds.clear();
        callAllData.clear();
        if (indexConvs != null && indexConvs.size() > 0) {
            mAllData.addAll(indexConvs);
            callAllData.addAll(indexConvs);
            mNoConvDataTV.setVisibility(View.GONE);
            mNOconvImgIV.setVisibility(View.GONE);
            mConvListView.setVisibility(View.VISIBLE);
            mLL.setVisibility(View.VISIBLE);

            for (Indexable entity : indexConvs) {
                Conversation conv = (Conversation) entity;

                // Single chats add their conversation id once; other types add their member ids,
                // removed first and then appended so each appears once. Example: mConvIds [a, b]
                // and members [b, c] give [a] after removeAll and [a, b, c] after addAll.
                if (conv.getConvType() == 1) {
                    if (!mConvIds.contains(conv.getConvId())) {
                        mConvIds.add(conv.getConvId());
                    }
                } else { // 群或系统conv
                    mConvIds.removeAll(conv.getConvUserPids());
                    mConvIds.addAll(conv.getConvUserPids());
                }
            }
            startQuery(QUERY_TYPE_GET_DRAFT);
        } else {
            mNoConvDataTV.setVisibility(View.VISIBLE);
            mNOconvImgIV.setVisibility(View.VISIBLE);
            mConvListView.setVisibility(View.GONE);
            mLL.setVisibility(View.GONE);
            // With no conversations the welcome request is sent once; storing callAgent as 1 stops
            // later empty lists and RECONNECT_FINISH from sending it again.
            if (Freepp.getConfig().getInt("callAgent", 0) == 0) {
                RequestCallAgentWelcome();
                Freepp.getConfig().put("callAgent", 1);
            }
        }
        mAdapter.notifyDataSetChanged();
        // The scroll is posted through mUiHandler, so it runs after refreshList and the adapter
        // update in the current message, and it is dropped if the activity is paused by then.
        if (isNeedLocationFirst) {
            // 滚动到列表顶部
            mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);
            isNeedLocationFirst = false;
        }

    }



    /**
     * Runs on the UI thread for messages ConvListHandler lets through, the query results posted by
     * QueryHandlerThread among them. Whatever the message, the loading spinner is hidden at the
     * end.
     */
    void processHandlerMsg(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case MmsUiMessage.CONV_GET_CONTACTS_FINISHED:
                m_friends.clear();
                Map<String, FriendProfile> friendMap = (Map<String, FriendProfile>) msg.obj;
                if (null != friendMap && friendMap.size() > 0) {
                    m_friends.putAll(friendMap);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case MmsUiMessage.CONV_GET_VCARDS_FINISHED:
                mVcards.clear();
                Map<String, VcardUiEntity> m = (Map<String, VcardUiEntity>) msg.obj;
                if (null != m && m.size() > 0) {
                    mVcards.putAll(m);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mConvListView.setSelection(0);
                break;
            // Query results: the EventMsg map replaces m_EventMsg, refreshView loads the full
            // list, and refreshList reapplies the current search text so a refresh keeps the
            // filter.
            case MessageUiMessage.CONV_REFRESH_VIEW:
                IndexedList indexConvs = (IndexedList) msg.obj;
                HashMap<String, String> EventMsg = (HashMap<String, String>) msg.getData().getSerializable("EventMsg");
                m_EventMsg.clear();
                if (null != EventMsg) {
                    m_EventMsg.putAll(EventMsg);
                }
                Print.e(TAG, "processHandlerMsg: 刷新会话列表");
                refreshView(indexConvs);
                refreshList(filter);
                break;
            case MessageUiMessage.CONV_GET_DISPLAYNAME_FINISHED:
                mAdapter.notifyDataSetChanged();
                break;
            // Collects ids of every loaded conversation, not only the filtered ones, and reads
            // their drafts here on the UI thread. An empty mAllData leaves the previous drafts
            // untouched.
            case MessageUiMessage.CONV_GET_DRAFT:
                if (mAllData != null && mAllData.size() > 0) {
                    List<String> convIds = new ArrayList<String>();
                    for (int i = 0; i < mAllData.size(); i++) {
                        Conversation conv = (Conversation) mAllData.get(i);
                        if (conv != null) {
                            convIds.add(conv.getConvId());
                        }
                    }

                    mDrafts.clear();
                    Map<String, Draft> drafts = mMmsManager.getDraftMsg(convIds);
                    if (drafts != null && drafts.size() > 0) {
                        mDrafts.putAll(drafts);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

        mLoadingDataPB.setVisibility(View.GONE);
    }

    /**
     * Shows the AI assistant entry only when the current profile has an AI bot profile with auto
     * reply on; a missing profile hides it.
     */
    private void updateUIByAiBotProfile() {
        AiBotProfile mAiBotProfile = AiBotProfileManager.getInstance().queryAiBotProfileByPid(Util.getCurrentProfileId());
        if (mAiBotProfile != null && mAiBotProfile.isIsAutoReply()) {
            llAibot.setVisibility(View.VISIBLE);
        } else {

            llAibot.setVisibility(View.GONE);
        }
    }


    /**
     * Opens the message screen with the conversation id in the conv_id extra.
     */
    private void enterMsgListActivity(String convId) {

        Intent i = new Intent(ConvListActivity.this, MsgListActivity.class);
        i.putExtra("conv_id", convId);

        startActivity(i);
    }

    /**
     * Read by ConvListHandler, which reaches the activity only through its weak reference.
     */
    private boolean isWinOpen() {
        return this.isWinOpen;
    }

    /**
     * convId comes from the key.conversation.id bundle entry and is null when the message has no
     * bundle. Most branches end in a full conversation query, and every path returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String convId = (null == bundle) ? null : bundle.getString("key.conversation.id");
        switch (msg.what) {
            case ContactUiMessage.CONTACT_DATA_CHANGED:
                startQuery(QUERY_TYPE_GET_DISPLAYNAME_INFO);
                break;
            case MmsUiMessage.SPEC_GET_INFO:
            case MmsUiMessage.SPEC_GET_HEADER_IMG:
                mAdapter.notifyDataSetChanged();
                break;
            // Deletion and kick-out events: CONV_DELETE_ALL passes null to cancelNotify instead of
            // the bundle's id, then the unread total is updated and the list requeried.
            case MmsUiMessage.CONV_DELETE_ALL:
            case MmsUiMessage.CONV_KICK_OUT:
            case MessageUiMessage.CONV_DELETE_SINGLE: {
                if (msg.what == MmsUiMessage.CONV_DELETE_ALL) {
                    convId = null;
                }
                hideProDlg();
                mMmsManager.cancelNotify(convId);
                mMmsManager.notifyUpdateAllUnreadMsgCount();

                startQuery(QUERY_TYPE_GET_ALL_CONVS);
            }
            break;
            // A received message refreshes only when the shown list is out of date: if the
            // conversation in callAllData and MessageManager's current one both exist and agree on
            // unread count and last message id, the method returns early. Otherwise control falls
            // through to the cases below, which set isNeedLocationFirst and requery. A
            // conversation hidden by the search filter is absent from callAllData, so it always
            // falls through.
            case MessageUiMessage.MSG_RECEIVE_MMS: {
                BaseMessage receivedMsg = (BaseMessage) msg.obj;
                Conversation oldConversation = (Conversation) callAllData.get(receivedMsg.getConvId());
                Conversation loadingConversation = (Conversation) MessageManager.getInstance().getCurrentConversations(Util.getCurrentProfileId()).get(receivedMsg.getConvId());
                boolean newMsgConv = (
                        (loadingConversation != null && oldConversation != null) &&
                                (loadingConversation.getUnReadMsgCnt() == oldConversation.getUnReadMsgCnt()) &&
                                (loadingConversation.getLastMsgId() == oldConversation.getLastMsgId()));
                if (newMsgConv) {
                    return false;
                }
            }
            // 会话有变化时继续刷新列表
            case MmsUiMessage.CONV_JOIN_USER:
            case MmsUiMessage.CONV_LEAVE_USER:
            case MmsUiMessage.PROCESS_BATCH_MMS_AND_MMG:
            case MessageUiMessage.CONV_GET_INFO:
            case MessageUiMessage.CONV_MEMBER_JOINED:
            case MessageUiMessage.CONV_MEMBER_LEFT:
            case MessageUiMessage.MEETING_STOP:
            case MessageUiMessage.CONV_SETTING_GROUP:
                isNeedLocationFirst = true;
                startQuery(QUERY_TYPE_GET_ALL_CONVS);
                break;
            case MmsUiMessage.CONV_GET_CONTACTS_FINISHED:
                mAdapter.notifyDataSetChanged();
                break;
            case MmsUiMessage.CONV_GET_VCARDS_FINISHED:
                mVcards.clear();
                Map<String, VcardUiEntity> m = (Map<String, VcardUiEntity>) msg.obj;
                if (null != m && m.size() > 0) {
                    mVcards.putAll(m);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:
                startQuery(QUERY_TYPE_GET_ALL_CONVS);
                break;
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mConvListView.setSelection(0);
                break;
            case NIMProfileUiMessage.MSG_UN_READ_RED_DOT_WHAT:
                check_red_dot();
                break;
            case NIMProfileUiMessage.MSG_AI_BOT_PROFILE_CHANGE_WHAT:
                updateUIByAiBotProfile();
                break;
            case NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT:
                queryConvData();
                break;
            case GroupUiMessage.MSG_SET_GROUP_WHAT:
                // Only a SetGroup.Success code redraws; other results leave the list as it is.
                if (null != bundle && "SetGroup.Success".equals(bundle.getString("key.request.code"))) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            // A Leave.NeedCandidate code is shown as a toast and the list is kept; any other code
            // clears the conversation's notification and requeries.
            case GroupUiMessage.MSG_LEAVE_WHAT:
                hideProDlg();
                String code = msg.getData().getString("key.request.code");
                if (TextUtils.equals(code, "Leave.NeedCandidate")) {
                    Print.toastForHttpCallback(code, "Leave");
                } else {
                    mMmsManager.cancelNotify(convId);
                    startQuery(QUERY_TYPE_GET_ALL_CONVS);
                }
                break;
            //查询conv完成,刷新
            case MessageUiMessage.CONV_REFRESH_VIEW:
                // Same handling as the matching branch of processHandlerMsg: replace m_EventMsg,
                // reload, then reapply the search text.
                IndexedList indexConvs = (IndexedList) msg.obj;
                HashMap<String, String> EventMsg = (HashMap<String, String>) msg.getData().getSerializable("EventMsg");
                m_EventMsg.clear();
                if (null != EventMsg) {
                    m_EventMsg.putAll(EventMsg);
                }
                refreshView(indexConvs);
                refreshList(filter);
                Print.e(TAG, "handleMessage:     刷新列表");
                break;
            // Results of creating or adding a conversation: arg1 of 0 opens the conversation named
            // in the bundle.
            case MessageUiMessage.CONV_APPLY:
            case MessageUiMessage.FRIEND_ADD: {
                hideProDlg();
                if (msg.arg1 == 0) {
                    enterMsgListActivity(convId);
                }
            }
            break;
            // The reconnect sync is done, so the title spinner is hidden; the one-time welcome
            // request follows the same callAgent flag as refreshView.
            case MessageUiMessage.RECONNECT_FINISH:
                mLoadingSyncDatas.setVisibility(View.GONE);
                if (Freepp.getConfig().getInt("callAgent", 0) == 0) {
                    RequestCallAgentWelcome();
                    Freepp.getConfig().put("callAgent", 1);
                }
                break;
            // For this message code the avatar of profile key.id is redrawn in place: the
            // ImageView is found by its tag, which equals the avatar thumbnail path, and filled
            // from the friend profile. A row that is not on screen has no view and is skipped.
            case 9170010:
                String pid = msg.getData().getString("key.id");
                File mFile = new File(AvatarManager.getAvatarThumbPath(pid));
                View view = mConvListView.findViewWithTag(AvatarManager.getAvatarThumbPath(pid));
                if (view != null) {
                    if (view instanceof ImageView) {
                        ImageView mAvatarThumb = (ImageView) view;
                        BaseProfile profile = (BaseProfile) NIMFriendManager.getInstance().getCurrentFriendProfiles(Util.getCurrentProfileId()).get(pid);
                        ImageUtil.showOrDownloadAvatar(TAG, mAvatarThumb, profile);
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }


    // 查询数据
    private void queryConvData() {
        // Queues the full query and the compare query; a kind already waiting in the thread's
        // queue is not queued twice.
        startQuery(QUERY_TYPE_GET_ALL_CONVS);
        startQuery(QUERY_TYPE_GET_COMPARE_CONVS);
    }

    /**
     * Reads the un.read.red.dot flag from the config; INVISIBLE rather than GONE keeps the dot's
     * space in the layout.
     */
    private void check_red_dot() {
        show_dot_flag = Freepp.getConfig().getBoolean("un.read.red.dot", false);
        if (show_dot_flag) {
            mRedDot.setVisibility(View.VISIBLE);
        } else {
            mRedDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each edit stores the text as filter and refilters at once; the refresh branches reuse filter
     * so new results stay filtered.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filter = s.toString();

        refreshList(filter);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Rebuilds callAllData from mAllData, then removes each conversation whose display name does
     * not contain the condition, ignoring case. An empty condition keeps everything, and a
     * conversation with an empty display name is kept too. Example: condition "AN" keeps "Diana"
     * and removes "Bob". The adapter is then given callAllData and notified.
     */
    private void refreshList(String condtion) {
        callAllData.clear();
        for (int i = 0; i < mAllData.size(); i++) {
            callAllData.add(mAllData.get(i));
        }
        String showName = null;
        for (int i = 0; i < mAllData.size(); i++) {
            Conversation conversation = (Conversation) mAllData.get(i);
            // Display names by type: single chats use the name or alias, with the STRID_050_067
            // text swapped for STRID_050_066; groups use the group name with member count; type 3
            // uses the stored conversation name.
            if (conversation.getConvType() == 1) {
                String pid = conversation.getConvId();
                BaseProfile bp = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(pid);
                showName = Util.getNameOrAlias(conversation.getConvId(), conversation.getMyProfileId());
                if (TextUtils.equals(showName, Freepp.context.getString(R.string.STRID_050_067))) {
                    showName = Freepp.context.getString(R.string.STRID_050_066);
                } else if (null != bp) {
                    DeviceManager.getInstance().getRobotName(bp.getPid(), showName);
                }
            } else if (conversation.getConvType() == 2) {
                showName = GroupManager.getInstance().getGroupConvNameWithMemberNum(conversation.getConvId(), conversation);
            } else if (conversation.getConvType() == 3) {
                showName = conversation.getConvName();
            }

            if (TextUtils.isEmpty(showName)) {
                continue;
            }

            // Matching names stay; the others fall through to removal from callAllData.
            if (showName.toLowerCase().contains(condtion.toLowerCase())) {
                continue;
            }
            callAllData.remove(conversation);
        }
        mAdapter.RefreshList(callAllData);
        mAdapter.notifyDataSetChanged();
        // A non-empty result shows the list and hides the empty views; an empty one shows the
        // empty image.
        if (callAllData != null && callAllData.size() > 0) {

            mNoConvDataTV.setVisibility(View.GONE);
            mNOconvImgIV.setVisibility(View.GONE);
            mConvListView.setVisibility(View.VISIBLE);
        } else {
            mNOconvImgIV.setVisibility(View.VISIBLE);
        }
    }

    private void addFriend(String pId, String None, String Device) {
    }

    private void makeFriendHttpRequest(String pId, String None, String Device) {
    }


    /**
     * Static nested handler holding the activity weakly, so queued messages do not keep a
     * destroyed activity reachable. Messages are dropped when the activity is gone or isWinOpen is
     * false; the rest go to processHandlerMsg on the thread that built the handler, which is the
     * one running init.
     */
    static class ConvListHandler extends Handler {
        private final WeakReference<ConvListActivity> m_context;

        public ConvListHandler(ConvListActivity pActivity) {
            m_context = new WeakReference<ConvListActivity>(pActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ConvListActivity pActivity = m_context.get();
            if (null == pActivity) {
                return;
            }

            if (!pActivity.isWinOpen()) {
                return;
            }

            pActivity.processHandlerMsg(msg);
        }
    }


    /**
     * Inner HandlerThread that runs conversation queries off the UI thread and posts results to
     * mUiHandler. It reads the activity's fields directly, including isWinOpen, mConvIds,
     * mMmsManager and mUiHandler.
     */
    private class QueryHandlerThread extends HandlerThread implements Handler.Callback {

        private Handler mQuerHandler;

        public QueryHandlerThread(String name) {
            super(name);
        }

        /**
         * The handler is built on first use. A kind already waiting in the queue is not queued
         * again, so several ALL_CONVS requests arriving while one runs add just one more run. For
         * every kind but ALL_CONVS, mConvIds is copied on the caller's thread so the query works
         * on a snapshot.
         */
        public void startQuery(int what) {
            if (mQuerHandler == null) {
                mQuerHandler = new Handler(getLooper(), this);
            }

            if (!mQuerHandler.hasMessages(what)) {
                Message msg = mQuerHandler.obtainMessage();
                msg.what = what;
                if (what != QUERY_TYPE_GET_ALL_CONVS) {
                    List<String> convIds = new ArrayList<String>();
                    for (String convId : mConvIds) {
                        convIds.add(convId);
                    }
                    msg.obj = convIds;
                }
                msg.sendToTarget();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Skips work while paused; returning true marks the message handled either way.
            if (!isWinOpen) {
                return true;
            }
            long order = System.currentTimeMillis();
            int what = msg.what;
            switch (what) {
                case QUERY_TYPE_GET_ALL_CONVS:
                    // Each conversation is copied field by field into a new Conversation, so the
                    // UI list holds different objects from those MessageManager returned; fields
                    // not copied keep their defaults.
                    IndexedList indexConvs = mMmsManager.queryConvList(Util.getCurrentProfileId());
                    // 复制一份会话数据交给界面使用
                    IndexedList convList = new IndexedList();
                    for (Indexable i : indexConvs) {
                        Conversation convTemp = (Conversation) i;
                        Conversation conver = new Conversation();
                        conver.setUnReadMsgCnt(convTemp.getUnReadMsgCnt());
                        conver.setLastReadedMsg(convTemp.getLastReadedMsg());
                        conver.setConvId(convTemp.getConvId());
                        conver.setConvName(convTemp.getConvName());
                        conver.setConvType(convTemp.getConvType());
                        conver.setConvUserPids(convTemp.getConvUserPids());
                        conver.setLastMsgId(convTemp.getLastMsgId());
                        conver.setLastMsgTime(convTemp.getLastMsgTime());

                        conver.setTopConversationTime(convTemp.getTopConversationTime());

                        conver.setLastMsg(convTemp.getLastMsg());
                        conver.setId(convTemp.getId());
                        conver.setIsRemind(convTemp.getIsRemind());
                        conver.setCreateTime(convTemp.getCreateTime());
                        conver.setMyProfileId(convTemp.getMyProfileId());
                        convList.add(conver);
                    }

                    // EventMsg is sent empty, so a refresh from this branch leaves m_EventMsg
                    // empty.
                    HashMap<String, String> EventMsg = new HashMap<>();
                    Print.d(TAG, String.format(Locale.getDefault(), "startQuery -- query all convs, size=%d, time=%dms",
                            indexConvs.size(), System.currentTimeMillis() - order));

                    Message newMsg = mUiHandler.obtainMessage();
                    newMsg.what = MessageUiMessage.CONV_REFRESH_VIEW;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EventMsg", EventMsg);
                    newMsg.setData(bundle);
                    newMsg.obj = convList;
                    newMsg.sendToTarget();
                    break;

                // These kinds only post a message back; the draft lookup itself runs on the UI
                // thread in processHandlerMsg.
                case QUERY_TYPE_GET_DRAFT:

                    Message uimsg3 = mUiHandler.obtainMessage();
                    uimsg3.what = MessageUiMessage.CONV_GET_DRAFT;
                    uimsg3.sendToTarget();
                    break;
                case QUERY_TYPE_GET_DISPLAYNAME_INFO:
                    Message uimsg2 = mUiHandler.obtainMessage();
                    uimsg2.what = MessageUiMessage.CONV_GET_DISPLAYNAME_FINISHED;
                    uimsg2.sendToTarget();
                    break;
                default:
                    break;
            }

            return true;
        }


    }


}
