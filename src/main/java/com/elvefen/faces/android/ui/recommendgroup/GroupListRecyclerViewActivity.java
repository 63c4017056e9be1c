/*
 * Shows recommended group templates that the user is not already in, and lets the user create a
 * group from one. onCreate reads the intent extras, sets up the title and swipe-to-refresh, shows
 * a progress dialog and sends a GetRecommendGroup request; pulling to refresh sends it again. Both
 * requests wrap a command in one JSON envelope and post it to the same endpoint through OkGo. The
 * reply is parsed with Gson, filtered against GroupManager's current groups and put in a new
 * adapter over the shared data list, which a successful template creation later shortens by one
 * entry.
 */
package com.elvefen.faces.android.ui.recommendgroup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.RobotListActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.recommendfriend.recyclerview.RecyclerViewScrollListener;
import com.elvefen.faces.android.ui.recommendgroup.bean.CreateGroupByTemplateBack;
import com.elvefen.faces.android.ui.recommendgroup.bean.GetRecommendGroupback;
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
import java.util.Map;

import org.json.JSONObject;

public class GroupListRecyclerViewActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        Handler.Callback, RecyclerViewScrollListener.OnLoadListener {

    @SuppressWarnings("unused")
    private static final String TAG = RobotListActivity.class.getSimpleName();

    public static final String KEY_IS_FROM_FRIEND = "key.is.from.friend";
    public static final int PAGE_SIZE = 10;

    /**
     * 是否是从好友列表中进入的
     */
    private boolean isFromFriendList = false;

    /**
     * Holds the most recently created instance; each onCreate replaces it.
     */
    public static GroupListRecyclerViewActivity instance = null;

    private List<IItem> mRecommendedItems;

    private List<IItem> mDisplayItems;

    private String mGroupId;

    /**
     * 下拉刷新组件
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * 已推荐群组 recyclerview
     */
    private RecyclerView mGrGroup;

    private TextView mTvTitle;

    /**
     * recommend group 数据集合
     */
    private GroupReccommondAdapter adapter;
    /**
     * Filtered recommendation list shown by the adapter; replaced on each successful
     * GetRecommendGroup reply and shortened in place after a successful template creation.
     */
    private List<GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list_recycler_view);
        getBundle();
        instance = this;
        ((RelativeLayout) findViewById(R.id.action_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        mTvTitle = ((TextView) findViewById(R.id.tv_title));
        mTvTitle.setText(getString(R.string.STRID_081_074));

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);

        // initView must run before the request below, because both response callbacks use
        // mSwipeRefreshLayout and mGrGroup.
        initView();

        // This dialog is hidden by whichever request callback fires, or by onPause.
        showProDlg(null);

        requestGetRecommendGroup();

    }

    /**
     * GetRecommendGroup的请求
     */
    private void requestGetRecommendGroup() {
        // Builds {uid, tok, req:{type:PFL, value:{cid, tag, pid, cmd:{type:GetRecommendGroup,
        // value:{locale}}}}} from stored config and device info, with missing config keys sent as
        // empty strings. If building throws, the exception is only printed and no request is sent.
        try {
            JSONObject body = new JSONObject();
            String chatId = Freepp.getConfig().getString("key.user.id", "");
            String token = Freepp.getConfig().getString("key.token", "");
            body.put("uid", chatId);
            body.put("tok", token);

            //Value
            JSONObject value = new JSONObject();
            value.put("locale", SystemInfo.getLanguageCodes().toLowerCase());

            //Cmd
            JSONObject cmd = new JSONObject();
            cmd.put("type", "GetRecommendGroup");
            cmd.put("value", value);

            //pfl
            JSONObject pfl = new JSONObject();
            String clientId = Util.getClientID(Freepp.context);
            // Each request carries a new tag from generateNextTag.
            String tag = String.valueOf(generateNextTag());
            String cpid = Util.getCurrentProfileId();
            pfl.put("cid", clientId);
            pfl.put("tag", tag);
            pfl.put("pid", cpid);
            pfl.put("cmd", cmd);

            //req
            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", pfl);

            body.put("req", req);

            request(body.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送 GetRecommendGroup 请求
     * @param body 请求内容
     */
    private void request(String body) {
        // Requests are tagged with this activity, so OkGo can cancel them as a group by that tag.
        OkGo.
                <String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(body)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The spinner is stopped and the dialog hidden before any branch runs,
                        // which covers both the first load and a later refresh.
                        mSwipeRefreshLayout.setRefreshing(false);
                        hideProDlg();
                        String body = response.body();
                        String type;
                        String rltType;
                        Gson gson = new Gson();
                        // The reply is routed by substring checks on the raw text: a
                        // malformed-request message gives an error toast, text containing gtid is
                        // parsed as a recommendation reply, and any other text also gives an error
                        // toast.
                        if (body.contains("The request content was malformed")) {
                            Toast.makeText(GroupListRecyclerViewActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "GetRecommendGroup异常:  " + response.getException());

                        }else if(body.contains("gtid")){

                            GetRecommendGroupback body1 = gson.fromJson(body, GetRecommendGroupback.class);
                            type = body1.getRsp().getType();
                            if ("PFL".equals(type)) {

                                GetRecommendGroupback.RspBean.ValueBeanX value = body1.getRsp().getValue();

                                rltType = value.getRlt().getType();

                                // Only a GetRecommendGroup.Success result updates the list; a
                                // reply that contains gtid but has another type leaves the list as
                                // shown, with no toast.
                                if (rltType.equals("GetRecommendGroup.Success")) {

                                    data = value.getRlt().getValue().getData();

                                    // Collects the template ids of the groups the user is already
                                    // in, skipping groups whose gtid is empty.
                                    List<String> in = new ArrayList<>();
                                    in.clear();
                                    Map<String, Group> currentGroups = GroupManager.getInstance().getCurrentGroups();
                                    Collection<Group> values = currentGroups.values();
                                    for (Group group : values) {
                                        String gtid = group.getGtid();
                                        if (!TextUtils.isEmpty(gtid)) {
                                            in.add(gtid);
                                        }
                                    }

                                    //筛选群列表
                                    List<GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> dateList = new ArrayList<>();
                                    dateList.clear();

                                    GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean rltBean;

                                    // Keeps the recommendations whose gtid is not in that list.
                                    // For example, current groups with gtids A and B and
                                    // recommendations A, C, D leave C and D.
                                    for (int i = 0; i < data.size(); i++) {

                                        rltBean = data.get(i);

                                        if (!in.contains(rltBean.getGtid())) {

                                            dateList.add(rltBean);
                                        }
                                    }

                                    // The parsed list is refilled in place, so the field data
                                    // holds exactly the filtered entries handed to the adapter.
                                    data.clear();
                                    data.addAll(dateList);
                                    // Each successful reply builds a new layout manager and
                                    // adapter instead of updating the existing ones.
                                    initRecyclerView(data);
                                    return;
                                }
                            }
                        }else {

                            mSwipeRefreshLayout.setRefreshing(false);
                            hideProDlg();
                            Toast.makeText(GroupListRecyclerViewActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "GetRecommendGroup异常2:  " + response.getException());


                        }
                    }

                    // Transport or HTTP failures follow the same cleanup path: the spinner is
                    // stopped, the dialog hidden and an error toast shown, and the response body
                    // is logged.
                    @Override
                    public void onError(Response<String> response) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        hideProDlg();
                        Toast.makeText(GroupListRecyclerViewActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "GetRecommendGroup失败:  " + response.body());
                    }
                });
    }

    /**
     * 显示列表
     * @param data 数据
     */
    private void initRecyclerView(List<GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> data) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mGrGroup.setLayoutManager(layoutManager);
        adapter = new GroupReccommondAdapter(this, data);
        mGrGroup.setAdapter(adapter);
    }

    /**
     * The two IItem lists are allocated here. This activity is registered as the swipe layout's
     * refresh listener.
     */
    private void initView() {
        mDisplayItems = new ArrayList<>();
        mRecommendedItems = new ArrayList<>();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_view);
        mGrGroup = (RecyclerView) findViewById(R.id.rv_group_list);

        mSwipeRefreshLayout.setEnabled(true);

        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscriptions are active only between onResume and onPause, and each subscribe here is
        // matched by an unSubscribe there.
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);

    }

    @Override
    protected void onPause() {
        super.onPause();


        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
        // Clears the dialog if the activity leaves the foreground while a request is still
        // pending.
        hideProDlg();
    }

    /**
     * Expects the launching intent to carry extras. When the keys are absent, KEY_IS_FROM_FRIEND
     * reads as false and key.group.id as null.
     */
    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        isFromFriendList = bundle.getBoolean(KEY_IS_FROM_FRIEND);
        mGroupId = bundle.getString("key.group.id");
        Print.d(TAG, "Group id : " +  mGroupId);
    }


    /**
     * Always returns false, so messages delivered to this callback are not consumed here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onLoad() {

    }

    /**
     * Repeats the full GetRecommendGroup request without the progress dialog; the swipe layout
     * shows its own spinner until a callback clears it.
     */
    @Override
    public void onRefresh() {

        requestGetRecommendGroup();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * 按模板创建群组
     *
     * @param gtid     推荐群组数据
     * @param position 集合中的位置
     */
    public void CreateGroupByTemplate(GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean gtid, int position) {

        // Builds the same envelope as requestGetRecommendGroup, but with cmd type
        // CreateGroupByTemplate and the chosen item's gtid added to value. position is the item's
        // index in data; it is passed through so the reply can remove that item. The dialog shown
        // first is hidden by the response callbacks.
        showProDlg(null);

        try {

            JSONObject body = new JSONObject();
            String chatId = Freepp.getConfig().getString("key.user.id", "");
            String token = Freepp.getConfig().getString("key.token", "");
            body.put("uid", chatId);
            body.put("tok", token);


            //Value
            JSONObject value = new JSONObject();
            value.put("locale", SystemInfo.getLanguageCodes().toLowerCase());
            value.put("gtid", gtid.getGtid());


            //Cmd
            JSONObject cmd = new JSONObject();
            cmd.put("type", "CreateGroupByTemplate");
            cmd.put("value", value);

            //pfl
            JSONObject pfl = new JSONObject();
            String clientId = Util.getClientID(Freepp.context);
            String tag = String.valueOf(generateNextTag());
            String cpid = Util.getCurrentProfileId();
            pfl.put("cid", clientId);
            pfl.put("tag", tag);
            pfl.put("pid", cpid);
            pfl.put("cmd", cmd);

            //req
            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", pfl);

            body.put("req", req);


            requestCreateGroupByTemplate(body.toString(), gtid.getGtid(), position);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * On success, the item at position is removed only if the reply's gtid equals the requested
     * one; the adapter is then given the list again and redrawn.
     */
    private void requestCreateGroupByTemplate(String body, String gtid, int position) {
        OkGo.
                <String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(body)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                        hideProDlg();

                        Gson gson = new Gson();


                        // Any exception while reading the reply, such as a null link in the chain
                        // of getters, ends in the create-failure toast and a log entry.
                        try {
                        CreateGroupByTemplateBack body = gson.fromJson(response.body(), CreateGroupByTemplateBack.class);


                        if (body.getRsp().getType().equals("PFL")) {
                            String type = body.getRsp().getValue().getRlt().getType();

                            if ("CreateGroupByTemplate.Success".equals(type)) {
                                // For example, requesting gtid X at position 2 and getting a reply
                                // that carries X removes data[2]; a reply that names another gtid
                                // leaves the list unchanged.
                                if (body.getRsp().getValue().getRlt().getValue().getInfo().getGtid().equals(gtid)) {

                                    data.remove(position);
                                    adapter.setList(data);
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }
                        } catch (Exception e) {
                            Toast.makeText(GroupListRecyclerViewActivity.this, R.string.STRID_999_099, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "CreateGroupByTemplate(GroupListRecyclerViewActivity)异常:  " + e);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {

                        // Transport failures hide the dialog and show the same create-failure
                        // toast as a parse failure.
                        hideProDlg();
                        Toast.makeText(GroupListRecyclerViewActivity.this, R.string.STRID_999_099, Toast.LENGTH_SHORT).show();

                        FileLog.log(TAG, "CreateGroupByTemplate(GroupListRecyclerViewActivity)失败:  " + response.getException());
                    }
                });
    }
}
