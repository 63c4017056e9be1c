/*
 * Shows the details of one recommended group, built entirely from the extras that
 * GroupReccommondAdapter puts in its intent: avatar, name, a scrollable description and the member
 * count. The QR-code row forwards the group id, name and avatar URL to
 * QrcodeRecommondGroupActivity. The add row hands the saved list position back to
 * GroupReccommondAdapter.click and then closes the screen. While resumed, it subscribes to three
 * UiEventCenter topics and unsubscribes from them again in onPause.
 */
package com.elvefen.faces.android.ui.recommendgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.becomes.QrcodeRecommondGroupActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.squareup.picasso.Picasso;

/**
 * 推荐群详情
 */
public class GroupRecommondActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

    private TextView mTvTitle;
    private RelativeLayout mRll;
    private TextView mTvIntro;
    private ImageView mIvGroupAv;
    private TextView mTvGroupName;
    private RelativeLayout mRlQrcode;
    private RelativeLayout mRlGroupAdd;
    private String gtid;
    private String name;
    private ImageView mIvGroupAdd;
    private TextView mTvGroupNumber;
    private String auatar;
    /**
     * Static, so the most recently opened detail screen sets the position that the add button
     * passes back to the adapter.
     */
    private static int position;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_recommond);
        RelativeLayout rll = (RelativeLayout) findViewById(R.id.action_bar);
        rll.setBackgroundColor(ThemeUtils.getColorByIndex());
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText(R.string.STRID_081_081);

        mRll = (RelativeLayout) findViewById(R.id.rll);
        mRll.setBackgroundColor(ThemeUtils.getColorByIndex());

        mTvIntro = (TextView) findViewById(R.id.tv_intro);
        // Lets a description longer than the view's height scroll inside the TextView.
        mTvIntro.setMovementMethod(ScrollingMovementMethod.getInstance());
        //推荐群组头像
        mIvGroupAv = (ImageView) findViewById(R.id.iv_group_av);
        //推荐群组名称
        mTvGroupName = (TextView) findViewById(R.id.tv_group_name);
        //推荐群组成员数量
        mTvGroupNumber = (TextView) findViewById(R.id.tv_name_number);
        //扫码
        mRlQrcode = (RelativeLayout) findViewById(R.id.rl_code);
        mRlQrcode.setOnClickListener(this);
        //推荐群约请
        mRlGroupAdd = (RelativeLayout) findViewById(R.id.rl_group_add);
        mRlGroupAdd.setOnClickListener(this);
        //约请
        mIvGroupAdd = (ImageView) findViewById(R.id.iv_group_add);
        // Tints the add icon with the same theme colour used for the action bar and header.
        mIvGroupAdd.setColorFilter(ThemeUtils.getColorByIndex());
        ImageButton mImageButton = (ImageButton) findViewById(R.id.btn_back);
        mImageButton.setOnClickListener(this);
        gtid = getIntent().getStringExtra("gtid");
        name = getIntent().getStringExtra("name");
        String description = getIntent().getStringExtra("description");
        auatar = getIntent().getStringExtra("auatar");
        // Defaults to 0 if the extra is missing, which would make the add button act on the first
        // list entry.
        position = getIntent().getIntExtra("position", 0);
        // This is a member count (the sender puts the size of the agids list), not a list of ids.
        int agids = getIntent().getIntExtra("agids", 0);
        if (!TextUtils.isEmpty(auatar)) {
            Picasso.with(this).load(auatar).transform(new ImageUtil.CircleTransform())
                    .error(R.drawable.message_list_avatar_recommendation_group_default).into(mIvGroupAv);
        } else {
            // With no URL, the default drawable is loaded through Picasso without the circle
            // transform.
            Picasso.with(this).load(R.drawable.message_list_avatar_recommendation_group_default).into(mIvGroupAv);
        }


        mTvIntro.setText(description);
        mTvGroupName.setText(name);
        // The string resource holds a single placeholder for the member count.
        String memberNumber = String.format(getString(R.string.STRID_081_050),agids);
        mTvGroupNumber.setText("(" + memberNumber + ")");

    }



    @Override
    protected void onResume() {
        super.onResume();

        // Subscribing here and unsubscribing in onPause keeps callbacks limited to the time this
        // screen is in the foreground.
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
        hideProDlg();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.rl_code:
                Intent intent = new Intent(GroupRecommondActivity.this, QrcodeRecommondGroupActivity.class);
                intent.putExtra("gtid", gtid);
                intent.putExtra("name", name);
                intent.putExtra("auatar", auatar);
                startActivity(intent);
                break;
            case R.id.rl_group_add:
                // The adapter's static list must still hold this group at the same index, because
                // click looks the entry up by position only.
                GroupReccommondAdapter.click(position);
                finish();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false reports each received message as not handled.
        return false;
    }

}
