/*
 * Requests the list of promoted rules (applets) from JscManager and shows them in a RecyclerView
 * through RuleAdapter. It then shares the chosen rules to groups. Replies arrive as Handler
 * messages on the "NIM_JSC_TOPIC" and "NIM_DEVICE_TOPIC" topics of UiEventCenter and are handled
 * in handleMessage. Those subscriptions last from onCreate to onDestroy. The source-type extra
 * decides both which list request is made and how target groups are found: either picked in
 * ShareActivity and returned to onActivityResult, or taken from the group ID extra. A SHARED reply
 * shows a toast and closes the screen.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Rule;
import com.elvefen.faces.android.http.command.jsc.JscCommand;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.message.nim.JscPushMessage;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.ui.mms.RuleAdapter;
import com.elvefen.faces.android.ui.mms.share.ShareActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists promoted rules, which can be selected and shared to groups.
 *
 */
public class RecommendRuleActivity extends BaseActivity implements View.OnClickListener, RuleAdapter.OnRecyclerViewItemClickListener, Handler.Callback {
    private static final String TAG = "RecommendRuleActivity";
    private static final String FROM_ME = "KEYme";
    private static final String FROM_GROUP = "group";
    private RecyclerView mRvRule;
    private RuleAdapter mRuleAdapter;
    private List<Rule> mRuleList = new ArrayList<>();
    /**
     * The rule whose checkbox was tapped last; it is the one rule shared after groups are picked
     * in ShareActivity. It is reset to an empty string whenever the adapter is rebuilt.
     */
    private String mRuleId;
    /**
     * Compared with "key.is.from.me", "key.is.from.msg" and "key.is.from.group". Null or any other
     * value takes the default branches.
     */
    private String mSourceType;
    private String mGroupId;
    private String mServiceId;
    public static final String KEY_SOURCE_TYPE = "key.source.type";
    /**
     * Request code that onActivityResult matches to route the ShareActivity result.
     */
    private static final int REQUEST_RULE_ADD_GROUP = 0;




    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed before the list is requested below, so the reply can be delivered to
        // handleMessage.
        UiEventCenter.subscribe("NIM_JSC_TOPIC", this);
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC",this);
        setContentView(R.layout.activity_rule_list);
        // Must run before the branch below, because it reads mSourceType and the IDs from the
        // intent.
        initUI();
        // Hidden when GET_APPLET_LIST arrives.
        showProDlg(null);
        // From "me" no group is passed; from a message a null group and the service ID are passed;
        // otherwise the group ID is passed.
        if ("key.is.from.me".equals(mSourceType)) {
            JscManager.getInstance().requestAppletList(JscCommand.PARAM_CRITERION_PROMOTION, Util.getCurrentProfileId());
        } else if("key.is.from.msg".equals(mSourceType)){
            JscManager.getInstance().requestAppletList(JscCommand.PARAM_CRITERION_PROMOTION, Util.getCurrentProfileId(), null,mServiceId);
        } else
            JscManager.getInstance().requestAppletList(JscCommand.PARAM_CRITERION_PROMOTION, Util.getCurrentProfileId(), mGroupId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiEventCenter.unSubscribe("NIM_JSC_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC",this);
    }

    private void initUI() {
        Intent intent = getIntent();
        // Any of these extras may be null if the starter did not set it.
        mSourceType = intent.getStringExtra(KEY_SOURCE_TYPE);
        mGroupId = intent.getStringExtra("key.group.id");
        mServiceId = intent.getStringExtra("key.service.id");
        /*title*/
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rl.setBackgroundColor(ThemeUtils.getColorByIndex());
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.STRID_056_005));
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        ImageView addRuleBtn = (ImageView) findViewById(R.id.add_rule_btn);
        addRuleBtn.setOnClickListener(this);
        mRvRule = (RecyclerView) findViewById(R.id.rv_rule_list);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        mRvRule.setLayoutManager(ll);
        mRvRule.setItemAnimator(new DefaultItemAnimator());
        ImageView filterBtn = (ImageView) findViewById(R.id.filter_rule_btn);
        filterBtn.setVisibility(View.GONE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case JscPushMessage.SHARED:
                hideProDlg();
                // The screen finishes after either toast, so a failed share also closes it.
                boolean isEnabled = bundle.getBoolean("key.result");
                if (isEnabled) {
                    Print.toast(this, getString(R.string.STRID_056_012));
                } else {
                    Print.toast(this, getString(R.string.STRID_999_000));
                }
                finish();
                break;
            case DevicePushMessage.GET_AGENT_INFO:
                // mRuleAdapter is null until the list result arrives, so it is skipped before then.
                if (mRuleAdapter != null) {
                    mRuleAdapter.notifyDataSetChanged();
                }
                break;
            case JscPushMessage.GET_APPLET_LIST: {
                hideProDlg();
                mRuleList.clear();
                // Replaces the list with the one from the reply; a null result shows an alert and
                // leaves any earlier adapter in place.
                mRuleList = bundle.getParcelableArrayList("key.result");
                if (mRuleList != null) {
                    for (Rule rule : mRuleList) {
                        Print.d(TAG, "triggerId : " + rule.getTriggerId()
                                + "actionId : " + rule.getActionId() + " description : "
                                + rule.getDescription() + " appletId : " + rule.getId());
                        // Every rule starts unchecked whenever a fresh list arrives.
                        rule.setChecked(false);
                    }
                    initRuleAdapter();
                } else {
                    showAlertDialogWithOK("", getString(R.string.STRID_999_101), null);
                }
                break;
            }
            case JscPushMessage.GET_URL: {
                String url = bundle.getString("key.result");
                String data = bundle.getString("key.data");
                // An empty URL opens nothing; otherwise the web view gets the title from
                // "key.data" and the request headers.
                if (!TextUtils.isEmpty(url)) {
                    Intent intent  = new Intent(RecommendRuleActivity.this, MsgRuleWebViewActivity.class);
                    intent.putExtra("key.title", data);
                    intent.putExtra("key.web.url", url);
                    intent.putExtra("key.headers",bundle.getSerializable("key.headers"));
                    startActivity(intent);
                }
            }
            break;
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.add_rule_btn:
                /*add rules to groups*/
                if (mRuleAdapter == null) {
                    // Until the rule list has arrived there is nothing to add, so only a toast is
                    // shown.
                    Print.toast(this, getString(R.string.STRID_053_002));
                    return;
                }

                List<String> ruleIds = mRuleAdapter.getSelectedRules();
                if (null != ruleIds && ruleIds.size() > 0) {
                    // Opened from "me" or from a message, the screen has no group to add to, so
                    // the groups are picked.
                    if ("key.is.from.me".equals(mSourceType) || "key.is.from.msg".equals(mSourceType)) {
                        /*start ShareActivity for result*/
                        startShareActivity();
                    }else if("key.is.from.group".equals(mSourceType)){
                        // Opened from a group, only that one group receives the selected rules.
                        List<String> groupIds = new ArrayList<>();
                        groupIds.add(mGroupId);
                        addRulesInGroups(groupIds, ruleIds);
                    }else{
                        // Otherwise the group ID extra may hold several IDs separated by spaces;
                        // for example, "g1 g2" shares to two groups.
                        List<String> groupIds = Arrays.asList(mGroupId.split(" "));
                        addRulesInGroups(groupIds, ruleIds);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position matches mRuleList because the adapter was built on this same list after it
        // was sorted in place.
        Rule rule = mRuleList.get(position);
        switch (view.getId()) {
            case R.id.iv_edit: {
                // Only the owner may edit; the edit URL is fetched through JscManager and comes
                // back as a GET_URL message.
                if (!Util.getCurrentProfileId().equals(rule.getOwnerId())) {
                    Print.toast(this, "The rule does't belong on you.");
                    break;
                }
                String url = JscManager.getRuleActionUrl(rule.getId(), "edit");
                JscManager.getInstance().requestGetUrl(url, getString(R.string.STRID_056_006));
            }
            break;

            case R.id.iv_recommended_checkbox:
                /*only check one*/
                mRuleId = rule.getId();
                break;

            case R.id.iv_share: {
                startShareActivity();
            }
            break;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        switch (view.getId()) {
            case R.id.rl_rule:
                Print.d(TAG, "onItemLongClick");
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemChecked(View view, int position, boolean isChecked) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == REQUEST_RULE_ADD_GROUP) {
            handleRequestRuleAddGroup(resultCode, data);
        }
    }

    private void startShareActivity() {
		/* start ShareActivity for result */
        Intent intent = new Intent(RecommendRuleActivity.this, ShareActivity.class);
        // The picker's result comes back to onActivityResult under REQUEST_RULE_ADD_GROUP.
        intent.putExtra("com.elvefen.faces.func_type", 5);
        intent.putExtra("key.title", getString(R.string.STRID_051_027));
        intent.putExtra("com.elvefen.faces.robot_id","");
        startActivityForResult(intent, REQUEST_RULE_ADD_GROUP);
    }


    /**
     * mRuleId is reset because the adapter is rebuilt. Rules are sorted by their natural order.
     * The last argument is 1 for adding to a group and 0 when started from "me" or from a
     * message, where the one rule tapped last goes to the groups picked.
     */
    private void initRuleAdapter() {
        mRuleId = "";
        boolean isAdd;
        isAdd = !"key.is.from.me".equals(mSourceType) && !"key.is.from.msg".equals(mSourceType);
        // Needs Rule to be Comparable; sorting in place keeps adapter positions aligned with
        // mRuleList.
        Collections.sort(mRuleList);
        mRuleAdapter = new RuleAdapter(mRuleList, this, true, false, isAdd ? 1 : 0);
        mRvRule.setAdapter(mRuleAdapter);
    }

    private void handleRequestRuleAddGroup(int resultCode, Intent data) {
        Print.d(TAG, "handleRequestRuleAddGroup");
        // A cancelled picker or an empty selection returns before any progress dialog is shown.
        if (resultCode != RESULT_OK) return;
        String choosedArrayString = data.getStringExtra("com.elvefen.faces.selected_conv_group");
        if (TextUtils.isEmpty(choosedArrayString)) return;
        Print.d(TAG, "handleRequestRuleAddGroup----" + choosedArrayString);
        // The picker returns group IDs separated by spaces; for example, "g1 g2" gives two groups.
        String[] choosedGroupIds = choosedArrayString.split(" ");
        showProDlg(null);
        List<String> groupIds = Arrays.asList(choosedGroupIds);
        List<String> ruleIds = new ArrayList<>();
        // Only one rule is shared, and it is an empty string if no checkbox was tapped since the
        // list was built.
        ruleIds.add(mRuleId);
        addRulesInGroups(groupIds, ruleIds);
    }

    private void addRulesInGroups(List<String> groupIds, List<String> ruleIds) {
        showProDlg(null);
        // The reply arrives as a SHARED message, which hides the dialog, shows a toast and
        // finishes the screen.
        JscManager.getInstance().requestShared(Util.getCurrentProfileId(), groupIds, 18, ruleIds);
    }
}
