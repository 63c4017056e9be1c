/*
 * Shows a profile summary screen with an avatar, name, profile id, sex, age and a QR code, and
 * routes taps on its rows. Views are looked up once in findViews, then initViewData fills them,
 * and it runs again on every onResume so the QR code follows whatever profile id is current at
 * that moment. The activity subscribes to "NIM_PROFILE_TOPIC" in onCreate and unsubscribes in
 * onDestroy. While subscribed, handleMessage only logs the profiles from a successful search and
 * changes nothing on screen.
 */
package com.elvefen.faces.android.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.QRCodeUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;

public class MePrivacyActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    public static final String TAG = MePrivacyActivity.class.getSimpleName();
    private View m_mainView;

    private ImageView mAvatar;
	private TextView mUserName;
	private TextView mProfileId;
	private TextView mSex;
	private TextView mAge;
	private TextView mPrivcyCnt;
	private ImageView mQrCode;
	private CheckBox mAlertCheckBox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent and tinted with the theme color before it becomes
        // the content view, so the whole root carries the theme background.
        m_mainView = getLayoutInflater().inflate(R.layout.main_tab_me, null);
        m_mainView.setBackgroundColor(ThemeUtils.getColorByIndex());
        setContentView(m_mainView);
        // findViews must run before initViewData, because initViewData writes into the view fields
        // that findViews assigns and would hit null references otherwise.
        findViews();
        initViewData();
        // Registers this activity as the callback for profile events; the matching unSubscribe in
        // onDestroy keeps the event center from calling a destroyed activity.
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
       
        
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume regenerates the QR bitmap from the current profile id, so a profile
        // switch made on another screen shows up when returning here.
        initViewData();
        Log.i(TAG, "onResume");
    }

    /**
     * Only the avatar and the three row layouts get this activity as click listener, and every tap
     * on them is resolved by view id in onClick.
     */
    public void findViews() {
    	
    	mAvatar = (ImageView)findViewById(R.id.prof_detail_headview);
    	mAvatar.setOnClickListener(this);
    	mUserName = (TextView)findViewById(R.id.prof_detail_name);
    	mProfileId = (TextView)findViewById(R.id.prof_detail_pid);

        mSex = (TextView)findViewById(R.id.prof_detail_sex);
        mAge = (TextView)findViewById(R.id.prof_detail_age);
        mQrCode = (ImageView)findViewById(R.id.iv_qrcode);
        mPrivcyCnt = (TextView)findViewById(R.id.tv_priv_cnt);
        
        RelativeLayout rlQr = (RelativeLayout)findViewById(R.id.rl_qr_item);
        rlQr.setOnClickListener(this);
        RelativeLayout rlDel = (RelativeLayout)findViewById(R.id.rl_priv_item);
        rlDel.setOnClickListener(this);
        RelativeLayout rlDl = (RelativeLayout)findViewById(R.id.rl_dl_item);
        rlDl.setOnClickListener(this);
        
        initViewData();
    	
    }
	
	/**
	 * Name, pid, sex and age come from local values set here, not from a profile object. They are
	 * logged and then pushed into the views.
	 */
	private void initViewData() {

        String m_name = "name1";
        String m_pid = "pid1";
        int m_sex = 1;
        int m_age = 18;

    	
		StringBuilder sb = new StringBuilder();
		sb.append("initViewData [name : ").append(m_name)
		   .append(" pid: ").append(m_pid)
		   .append(" sex : ").append(m_sex)
		   .append(" age: ").append(m_age) 
		   .append("]");
		Print.d(TAG, sb.toString());
		
        mAvatar.setImageResource(R.drawable.sidebar_avatar_individual_default);
        mUserName.setText(m_name);
        mProfileId.setText(m_pid);
        
        String age = Integer.toString(m_age);
        mAge.setText(age);
        int sex = m_sex;
        // The sex code picks a string resource: 1 gives STRID_061_012, 2 gives STRID_061_013, and
        // any other value, for example 0, falls to STRID_061_014.
        switch (sex) {
        case 1:
        	mSex.setText(R.string.STRID_061_012);
        	break;
       
        case 2:
        	mSex.setText(R.string.STRID_061_013);
        	break;
        default:
        	mSex.setText(R.string.STRID_061_014);
        	break;
        }
        
        // The QR code is built from Util.getCurrentProfileId(), so it does not depend on the pid
        // text shown above it.
        Bitmap qbitmap = QRCodeUtil.createQRCBitmapByPid(Util.getCurrentProfileId());
        mQrCode.setImageDrawable(new BitmapDrawable(getResources(), qbitmap));
    
	}

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	/**
	 * Only the QR row acts: it opens QRCodeShowActivity with the current profile id as the "pid"
	 * extra. Taps on the avatar, privacy row and download row fall through with no effect.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

        switch (id) {
        case R.id.prof_detail_headview:
        case R.id.rl_priv_item:
            break;
        case R.id.rl_qr_item:
            Intent mShowIntent = new Intent(v.getContext(), QRCodeShowActivity.class);
            mShowIntent.putExtra("pid",Util.getCurrentProfileId());
            startActivity(mShowIntent);
            break;
        case R.id.rl_dl_item:
        	break;
        }
		
		
	}
	
	/**
	 * The message id is compared first, so the request-code string is read only for search-profile
	 * messages. On "SearchProfile.Success" each profile's pid, name and nickname is logged.
	 * Returning false leaves the message marked as not handled by this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		
		Bundle data = msg.getData();
		if (msg.what == NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT
				&& data.getString("key.request.code").equals("SearchProfile.Success")) {
			ArrayList<MyProfile> searchProfileList = data.getParcelableArrayList("key.data");
			for (int i = 0; i < searchProfileList.size(); i++) {
				Print.d(TAG, "pid : " + searchProfileList.get(i).getPid());
				Print.d(TAG, "name : " + searchProfileList.get(i).getName());
				Print.d(TAG, "nickname : " + searchProfileList.get(i).getNickname());
				}
		}

		return false;
	}

}
