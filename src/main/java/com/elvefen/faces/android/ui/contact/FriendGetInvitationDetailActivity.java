/*
 * Shows one received friend invitation and lets the user accept or reject it. onCreate looks the
 * invitation up in InvitationManager's current received-invitation map, using the key passed under
 * INTENT_PROFILE. findViews must then run before initViewData, because initViewData writes into
 * the views that findViews binds. Accept and reject taps send requests through InvitationManager,
 * and the answers come back later as messages that handleMessage turns into toasts, setting
 * changes and navigation. The subscriptions to the invitation and avatar topics last from onCreate
 * to onDestroy, so answers still arrive while the activity is paused.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

public class FriendGetInvitationDetailActivity extends BaseActivity implements Handler.Callback, View.OnClickListener
{
	/**
	 * Passed as the tag to every ImageUtil avatar load in this activity.
	 */
	public static final String TAG = FriendGetInvitationDetailActivity.class.getSimpleName();
	/**
	 * Intent extra holding the map key of the invitation to show, not a parcelled profile.
	 */
	public static final String INTENT_PROFILE = "Profile";

	private LinearLayout llBack;
	private RelativeLayout rlTitleBar;
	private TextView tvProfileName;
	private ImageView ivAvatar;
	private TextView tvProfileMessage;
	private Button btnAccept;
	private Button btnReject;

	private RelativeLayout rlMoment;
	private RelativeLayout rlMoreInfo;
	private View m_mainView;
	/**
	 * Null when the key is absent from the manager's map; initViewData and showMoreInfoItem then
	 * fall back to defaults.
	 */
	private InvitationReceivedProfile invitationReceivedProfile;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_mainView = getLayoutInflater().inflate(R.layout.activity_friend_get_invitation_detail, null);
		setContentView(m_mainView);

		UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);

		String invitationKey = getIntent().getStringExtra(INTENT_PROFILE);
		// The map is read once here, so later changes to the manager's map are not seen unless a
		// handler message triggers a reload.
		invitationReceivedProfile = (InvitationReceivedProfile) InvitationManager.getInstance().getCurrentInvitationReceivedProfiles().get(invitationKey);

		findViews();
		initViewData();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
	}

	public void findViews()
	{
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
		// The title bar takes its colour from the current theme index rather than from the layout.
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

		tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
		ivAvatar = (ImageView) findViewById(R.id.prof_detail_headview);
		tvProfileMessage = (TextView) findViewById(R.id.tv_profile_message);
		btnAccept = (Button) findViewById(R.id.ButtonConfirm);
		btnAccept.setOnClickListener(this);
		btnReject = (Button) findViewById(R.id.ButtonReject);
		btnReject.setOnClickListener(this);
		rlMoment = (RelativeLayout) findViewById(R.id.rl_moment_item);
		rlMoment.setOnClickListener(this);
		rlMoreInfo = (RelativeLayout) findViewById(R.id.rl_more_info);
		rlMoreInfo.setOnClickListener(this);
	}

	private void initViewData()
	{
		// Both null and empty avatar URLs fall through to the default sidebar drawable, which is
		// used as both placeholder and error image.
		if (invitationReceivedProfile != null && (invitationReceivedProfile.getAvatarUrl() != null && !invitationReceivedProfile.getAvatarUrl().isEmpty()))
		{
			ImageUtil.imageLoaderAvatar(TAG, ivAvatar, invitationReceivedProfile);
		}
		else
		{
			ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageUtil.imageLoaderDisplayDrawble(TAG, ivAvatar, R.drawable.sidebar_avatar_individual_default,
					R.drawable.sidebar_avatar_individual_default);
		}

		if (invitationReceivedProfile != null && !TextUtils.isEmpty(invitationReceivedProfile.getName()))
		{
			tvProfileName.setText(invitationReceivedProfile.getName());
		}
		else
		{
			// Shown when there is no profile or its name is empty.
			tvProfileName.setText(R.string.STRID_050_067);
		}

		if (invitationReceivedProfile != null)
		{
			// Without a profile the message view keeps whatever text the layout gives it.
			String msg = invitationReceivedProfile.getInvitationReceivedSetting().getMsg();
			tvProfileMessage.setText(msg);
		}

		// Runs last so the more-info row's visibility reflects the profile loaded above.
		showMoreInfoItem();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		Bundle bundle = msg.getData();
		switch (msg.what)
		{
		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
			String id = msg.getData().getString("key.id");
			// Only a download for this invitation's pid triggers a reload; downloads for other ids
			// are ignored.
			if (invitationReceivedProfile != null && !TextUtils.isEmpty(invitationReceivedProfile.getPid()) && invitationReceivedProfile.getPid().equals(id))
			{
				// The reload is delayed by 300 ms instead of running inside the callback.
				ivAvatar.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ImageUtil.imageLoaderAvatar(TAG, ivAvatar, invitationReceivedProfile);
					}
				}, 300);

			}
			break;

		// Every accept answer, including unrecognised codes, ends the screen and opens the
		// conversation for the invitation's item id; only the toast depends on the code.
		case InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT:
			String resCode = bundle.getString("key.request.code");
			if ("InvitationAccept.ProfileNotFound".equals(resCode))
			{
				Print.toast(getString(R.string.STRID_050_069));
			}
			else if ("InvitationAccept.InvitationNotFound".equals(resCode))
			{
				Print.toast(getString(R.string.STRID_050_134));
			}
			else if ("InvitationAccept.Success".equals(resCode))
			{
				Print.toast(getResources().getString(R.string.STRID_079_003));
			}
			finish();
			enterMsgListActivity(invitationReceivedProfile.getItemId());
			break;

		case InvitationUiMessage.MSG_REJECT_INVITATION_WHAT:
			String requestCode = bundle.getString("key.request.code");
			if ("InvitationReject.Success".equals(requestCode))
			{// got event, then remove it
				// ignored for two weeks
				long pulpTime = System.currentTimeMillis() + 1209600000L;
				invitationReceivedProfile.getInvitationReceivedSetting().setIgnoreExpiration(pulpTime);
				invitationReceivedProfile.getInvitationReceivedSetting().setIsChecked(0);
				// RESULT_OK tells the caller that the invitation was rejected. Error codes leave
				// the screen open, and unlisted codes do nothing.
				setResult(RESULT_OK, new Intent());
				finish();
			}
			else if ("InvitationReject.InvitationNotFound".equals(requestCode)
					|| "InvitationReject.TransmitTimeout".equals(requestCode)
					|| "InvitationReject.Denied".equals(requestCode))
			{
				Print.toast("Server Error");
			}
			break;
		}
		// Returning false reports the message as not consumed.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ButtonConfirm:
			// Without a network no request is sent, and handleNoNetworkState handles the tap
			// instead.
			if (HttpUtil.isInternetAvailable())
			{
				String profileId = invitationReceivedProfile != null ? invitationReceivedProfile.getPid() : null;
				// An accept tap with no profile or an empty pid is silently ignored.
				if (invitationReceivedProfile != null && !TextUtils.isEmpty(profileId))
				{
					InvitationManager.getInstance().requestInvitationAccept(Util.getCurrentProfileId(), invitationReceivedProfile.getPid());
					Log.d("ACCEPT INVIT", "Accept invite for name::" + invitationReceivedProfile.getName());
				}
			}
			else
			{
				handleNoNetworkState();
			}
			break;
		case R.id.ButtonReject:
			if (HttpUtil.isInternetAvailable())
			{
				// A reject is keyed by the friend profile id in the invitation setting, while an
				// accept uses the profile's pid.
				String profileId = invitationReceivedProfile.getInvitationReceivedSetting().getFriendProfileId();
				InvitationManager.getInstance().requestInvitationReject(Util.getCurrentProfileId(), profileId);
			}
			else
			{
				handleNoNetworkState();
			}
			break;
		case R.id.prof_detail_headview:
			if (!TextUtils.isEmpty(invitationReceivedProfile.getAvatarUrl()))
			{
				DialogFactory.showAvatarDialog(this, invitationReceivedProfile.getPid());
			}
			break;
		case R.id.rl_more_info:
			// rlMoreInfo can only be tapped when showMoreInfoItem has made it visible.
			startMoreInfoActivity();
			break;
		case R.id.rl_moment_item:
			Navigator.navigateToMoment(this, invitationReceivedProfile.getPid(), 0);
			break;
		}
	}

	private void startMoreInfoActivity()
	{
		Intent intent = new Intent(this, FriendMoreInfoActivity.class);
		// Converts the invitation into a FriendProfile so it can be parcelled under the same
		// "Profile" key that this activity reads.
		FriendProfile profile = new FriendProfile(invitationReceivedProfile);
		intent.putExtra("Profile", profile);
		startActivity(intent);
	}

	private void showMoreInfoItem()
	{
		boolean isShowIcon = false;
		if (invitationReceivedProfile != null)
		{
			// The row is shown if any one of the seven profile switches equals 1. For example, if
			// only isGenderSwitch() returns 1, isShowIcon becomes true and the row is VISIBLE.
			if (invitationReceivedProfile.isLocaleSwitch() == 1 || invitationReceivedProfile.isGenderSwitch() == 1
					|| invitationReceivedProfile.isBirthdaySwitch() == 1 || invitationReceivedProfile.isInterestSwitch() == 1
					|| invitationReceivedProfile.isEducationSwitch() == 1 || invitationReceivedProfile.isMarriageSwitch() == 1
					|| invitationReceivedProfile.isCompanySwitch() == 1)
			{
				isShowIcon = true;
			}
		}

		if (isShowIcon)
		{
			rlMoreInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			rlMoreInfo.setVisibility(View.GONE);
		}
	}

	private void enterMsgListActivity(String convId)
	{
		Intent intent = new Intent(this, MsgListActivity.class);
		// The conversation id is passed under the "conv_id" extra expected by MsgListActivity.
		intent.putExtra("conv_id", convId);
		startActivity(intent);
	}

}
