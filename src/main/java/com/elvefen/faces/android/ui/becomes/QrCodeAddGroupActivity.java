/*
 * Shows a scanned group's name and member count and lets the user join it, then opens the group
 * chat. Without a gtid, the join goes through GroupManager.requestJoin, and the outcome returns as
 * a MSG_JOIN_WHAT message on one of the UiEventCenter topics subscribed in onCreate. With a gtid,
 * the activity first checks whether a current group already carries that gtid; if none does, it
 * posts a CreateGroupByTemplate request. Both success paths end in requestGetGroupInfoQrCode,
 * whose reply adds the listed members after a delay and opens the conversation. The progress
 * dialog shown on tap is hidden in the reply handlers.
 */
package com.elvefen.faces.android.ui.becomes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.recommendgroup.bean.CreateGroupByTemplateBack;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class QrCodeAddGroupActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {
    public static final String TAG = QrCodeAddGroupActivity.class.getSimpleName();
    private ImageView mIvClose;
    private ImageView mIvGroupAvatar;
    private TextView mTvGroupName;
    private TextView mTvGroupMember;
    private ImageView mIvQrcodeAdd;
    /**
     * Member count text from the "number" extra; it may be overwritten by a MSG_GET_GROUPINFO_WHAT
     * message.
     */
    private String number;
    private String name;
    /**
     * Group id from the "result" extra; it is the target of requestJoin and of the group-info
     * request after a successful join.
     */
    private String groupId;
    /**
     * When true, a tap on the add button shows only a toast and sends nothing.
     */
    private boolean exist;
    /**
     * Template id from the "gtid" extra; when empty the tap joins groupId directly, otherwise it
     * creates a group from this template unless the user already has one.
     */
    private String gtid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_add_group);
        // The four topics are subscribed before the views exist and dropped only in onDestroy, so
        // join and group results still reach handleMessage while the screen is paused.
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        number = intent.getStringExtra("number");
        name = intent.getStringExtra("name");
        groupId = intent.getStringExtra("result");
        gtid = intent.getStringExtra("gtid");
        exist = intent.getBooleanExtra("exist", false);
        String count = String.format(getString(R.string.STRID_081_050), number);
        mTvGroupName.setText(name);
        // The member count from the intent is formatted with STRID_081_050 and shown in
        // parentheses, unlike initViewData, which shows the raw value.
        mTvGroupMember.setText("(" + count + ")");
    }

    private void initView() {
        findViewById(R.id.rl_bg).setBackgroundColor(ThemeUtils.getColorByIndex());
        mIvClose = (ImageView) findViewById(R.id.iv_close);
        mIvGroupAvatar = (ImageView) findViewById(R.id.iv_group_avatar);
        mTvGroupName = (TextView) findViewById(R.id.tv_group_name);
        mTvGroupMember = (TextView) findViewById(R.id.tv_group_member);
        mIvQrcodeAdd = (ImageView) findViewById(R.id.iv_qrcode_add);
        mIvQrcodeAdd.setOnClickListener(this);
        mIvClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_qrcode_add:
                // Connectivity is checked first; with no network nothing is sent and
                // handleNoNetworkState handles the feedback.
                if (HttpUtil.isInternetAvailable()) {
                    if (exist) {
                        Print.toast(getString(R.string.STRID_081_056));
                    } else {
                        showProDlg(null);
                        if (TextUtils.isEmpty(gtid)) {
                            // The result of this join comes back later as MSG_JOIN_WHAT in
                            // handleMessage, and the dialog stays visible until then.
                            GroupManager.getInstance().requestJoin(groupId);
                        } else {
                            showProDlg(null);
                            //判断模板中的群是否已经加入
                            List<String> gtids = new ArrayList<>();
                            gtids.clear();
                            // Collects the non-empty gtid of each group the user is already in.
                            // Inside the loop the local gtid hides the field, but the contains
                            // check after the loop compares against the field, that is, the
                            // scanned template id.
                            Collection<Group> groups = GroupManager.getInstance().getCurrentGroups().values();
                            for (Group group : groups) {
                                String gtid = group.getGtid();
                                if (!TextUtils.isEmpty(gtid)){
                                    gtids.add(gtid);
                                }
                            }

                            // A match means a group from this template already exists for the
                            // user, so the dialog is closed and no request is sent.
                            if (gtids.contains(gtid)){
                                hideProDlg();
                                Print.toast(getString(R.string.STRID_081_056));
                            }else {
                                CreateGroupByTemplate();
                            }
                        }
                    }
                } else {
                    handleNoNetworkState();
                }
                break;
        }
    }
    /**
     * Builds a nested body: uid and tok at the top, then req of type PFL, whose value carries cid,
     * tag, pid and cmd, and cmd of type CreateGroupByTemplate with locale and gtid. The body is
     * then posted. Any exception while building is printed, and no request goes out.
     */
    public void CreateGroupByTemplate() {
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            requestParams.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject params = new JSONObject();
            // The language code is lowercased before it is sent.
            params.put("locale", SystemInfo.getLanguageCodes().toLowerCase());
            params.put("gtid", gtid);

            JSONObject value3 = new JSONObject();
            value3.put("type", "CreateGroupByTemplate");
            value3.put("value", params);


            JSONObject value2 = new JSONObject();
            value2.put("cid", Util.getClientID(Freepp.context));
            // The tag comes from generateNextTag, whereas the group-info request sends the fixed
            // tag 1.
            value2.put("tag", generateNextTag());
            value2.put("pid", Util.getCurrentProfileId());
            value2.put("cmd", value3);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", value2);

            requestParams.put("req", req);
            requestCreateGroupByTemplate(requestParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 通过gtid创建群组
     */
    private void requestCreateGroupByTemplate(String json) {
        // Posted through OkGo with this activity as the request tag, which lets requests be
        // cancelled by that tag; the root URL first passes through convertUrlByForceUseHttp.
        PostRequest request = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(json);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                BaseActivity.hideProDlg();
                Gson gson = new Gson();
                // A body containing the malformed-request text is treated as a failure before any
                // parsing, so Gson never runs on it.
                if (response.body().contains("The request content was malformed")) {
                    Toast.makeText(QrCodeAddGroupActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "CreateGroupByTemplate异常:  " + response.getException());
                } else {
                    CreateGroupByTemplateBack back = gson.fromJson(response.body(), CreateGroupByTemplateBack.class);

                    // Only a PFL response is acted on; any other type just closes the dialog,
                    // which was hidden above.
                    String type3 = back.getRsp().getType();
                    if (type3.equals("PFL")) {
                        // On CreateGroupByTemplate.Success, the new group's gid is read from
                        // rlt.value and passed to the same group-info request used after a direct
                        // join; any other result type shows the generic error toast.
                        if("CreateGroupByTemplate.Success".equals(back.getRsp().getValue().getRlt().getType())){
                            String groupId = back.getRsp().getValue().getRlt().getValue().getGid();
                            requestGetGroupInfoQrCode(Util.getCurrentProfileId(), groupId, false);
                        }else{
                            Toast.makeText(QrCodeAddGroupActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "CreateGroupByTemplate异常2:  " + response.getException());
                        }
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                BaseActivity.hideProDlg();
                // Transport or HTTP failures show the same toast as a rejected template request.
                Toast.makeText(QrCodeAddGroupActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "CreateGroupByTemplate失败:  " + response.getException());
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case GroupUiMessage.MSG_JOIN_WHAT:
                // Only the exact code "Join.Success" counts as joined; the group details are then
                // fetched for groupId, so the dialog stays open until that reply hides it.
                if (msg.getData().getString("key.request.code").equals("Join.Success")) {
                    requestGetGroupInfoQrCode(Util.getCurrentProfileId(), groupId, false);
                } else {
                    hideProDlg();
                    Print.toast(getString(R.string.STRID_999_097));
                }
                break;
            case GroupUiMessage.MSG_GET_GROUPINFO_WHAT:
                hideProDlg();
                String value = msg.getData().getString("key.request.code");
                // The bundle's group data replaces the values taken from the intent.
                this.number = bundle.getString("key.group.number");
                this.name = bundle.getString("key.group.name");
                this.groupId = bundle.getString("key.group.id");
                this.exist = bundle.getBoolean("key.group.exist");
                // The labels are redrawn only when the code is not
                // GetGroupInfoWithMembers.Success, and then show the raw number without the
                // formatting applied in initData.
                if (!TextUtils.equals("GetGroupInfoWithMembers.Success", value)) {
                    initViewData(number, name);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void initViewData(String number, String name) {
        mTvGroupName.setText(name);
        mTvGroupMember.setText(number);
    }

    /**
     * 扫码加群：获取群组详情
     */
    public void requestGetGroupInfoQrCode(String pid, String groupId, boolean IsSearchForCreate) {
        // Builds the same envelope as CreateGroupByTemplate but with the command
        // GetGroupInfoWithMembers for gid, the given pid and tag 1, then hands the JSON and the
        // group id to request.
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            requestParams.put("tok", Freepp.getConfig().getString("key.token", ""));


            JSONObject params = new JSONObject();
            params.put("gid", groupId);

            JSONObject value3 = new JSONObject();
            value3.put("type", "GetGroupInfoWithMembers");
            value3.put("value", params);


            JSONObject value2 = new JSONObject();
            value2.put("cid", Util.getClientID(Freepp.context));
            value2.put("tag", 1);
            value2.put("pid", pid);
            value2.put("cmd", value3);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", value2);

            requestParams.put("req", req);
            request(requestParams.toString(),groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * groupID is passed in separately because the delayed runnable needs it to add members and
     * open the chat.
     */
    private void request(String json, final String groupID) {
        PostRequest request = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(json);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                BaseActivity.hideProDlg();
                Gson gson = new Gson();
                // The body is parsed into GetGroupInfoWithMemberQrcode; the code continues only
                // when rsp.type is PFL and rlt.type is GetGroupInfoWithMembers.Success.
                GetGroupInfoWithMemberQrcode back = gson.fromJson(response.body(), GetGroupInfoWithMemberQrcode.class);

                String type3 = back.getRsp().getType();
                if ("PFL".equals(type3)) {
                    String rlttype = back.getRsp().getValue().getRlt().getType();
                    if (rlttype.equals("GetGroupInfoWithMembers.Success")) {
                        String groupnumber = back.getRsp().getValue().getRlt().getValue().getNumber();
                        List<String> memberPidList = back.getRsp().getValue().getRlt().getValue().getInfo().getMemberPidList();
                        // 稍作延时后再添加群成员
                        // Posted to run two seconds later, so the screen's thread is not held meanwhile.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each member id is classified with Util.getIDType: types 5 and 23
                                // are added as members, type 13 is added as a robot, and any other
                                // type is skipped. For example, three ids typed 5, 13 and 7 add
                                // one member and one robot.
                                for (int i = 0; i < memberPidList.size(); i++) {
                                    String id = memberPidList.get(i);
                                    int idType = Util.getIDType(id);
                                    if (idType == 5 || idType == 23) {
                                        String userId = Util.getCurrentProfileId();
                                        GroupManager.getInstance().searchAndAddGroupMember(userId, id, groupID);
                                    } else if (idType == 13) {
                                        String userId = Util.getCurrentProfileId();
                                        GroupManager.getInstance().searchAndAddGroupRobot(userId, id, groupID);
                                    }
                                }
                                // After the loop, the success type is handed to MessageManager for
                                // this group, then the chat for groupID is opened; this activity
                                // is not finished here.
                                MessageManager.getInstance().handleGetGroupMemberResponse(rlttype, groupID,
                                        Util.getCurrentProfileId());
                                Navigator.navigateToMessage(QrCodeAddGroupActivity.this, groupID, false);
                            }
                        }, 2000);
                    } else {
                        // A non-success result type shows a toast, while a non-PFL rsp type shows
                        // nothing.
                        Toast.makeText(QrCodeAddGroupActivity.this, R.string.STRID_999_099, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                BaseActivity.hideProDlg();
                Toast.makeText(QrCodeAddGroupActivity.this, R.string.STRID_999_099, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
