/*
 * Builds the screen for sending a friend invitation to another profile. The "method" extra picks
 * one of three paths: "scan" (a profile found by pid), "search" (a parcelled profile) or
 * "searchPhoneNo" (a bare sid). onCreate must bind the views before initViewData fills them and
 * wires the invite button. When the invite button is tapped, a request goes to NIMFriendManager.
 * Its answer, and the avatar-download and profile-search events, come back through handleMessage
 * while the activity is subscribed between onResume and onPause. A ResizeLayout keyboard listener
 * posts resize messages to UiHandler, which hides the profile header while the soft keyboard is
 * shown.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.base.ResizeLayout;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class FriendInvitationActivity extends BaseActivity implements Handler.Callback
{
	public static final String TAG = FriendInvitationActivity.class.getSimpleName();
	public static final String REMOTE_PROFILE = "remoteProfile";

	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity.
	 */
	private UiHandler mUiHandler = new UiHandler();
	private LinearLayout llBack;
	private RelativeLayout rlTitleBar;
	private TextView tvProfileName;
	private TextView tvInvite;
	private EditText etMessage;
	private ResizeLayout root;
	private ImageView ivProfileDetailHead;
	/**
	 * Overwritten in onCreate from the "method" extra; initViewData compares it against "scan",
	 * "search" and "searchPhoneNo".
	 */
	private String action = "";
	private FriendProfile profile;
	/**
	 * Set only on the "searchPhoneNo" path.
	 */
	private String sid;
	/**
	 * Read from the intent only on the "search" path; the other paths pass null to
	 * requestAddFriends.
	 */
	private String sourceType;
	private View m_mainView;
	/**
	 * Rounds the corners by 12dp and adds a 2dp white border, without making the image oval. It is
	 * applied only when a remote avatar URL is loaded, never to the default drawable.
	 */
	Transformation transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE).borderWidthDp(2).cornerRadiusDp(12).oval(false)
			.build();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// getExtras() is used without a null check, so every launch must carry extras that include
		// "method".
		action = bundle.getString("method");
		m_mainView = getLayoutInflater().inflate(R.layout.activity_friend_invitation, null);
		setContentView(m_mainView);
		// Bound before findViews because the "searchPhoneNo" branch of initViewData loads into it.
		ivProfileDetailHead = (ImageView) findViewById(R.id.prof_detail_headview);
		findViews();
		initViewData();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Subscribing here and unsubscribing in onPause means events that arrive while the
		// activity is in the background are not delivered to it.
		UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
	}

	public void findViews()
	{
		root = (ResizeLayout) findViewById(R.id.root);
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
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

		tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
		tvInvite = (TextView) findViewById(R.id.tv_invitation);
		// Despite the tv_ id, this is the editable invitation message.
		etMessage = (EditText) findViewById(R.id.tv_message);

	}

	private void initViewData()
	{

		tvInvite.setBackgroundColor(ThemeUtils.getColorByIndex());

		if (action.equals("scan"))
		{
			// On the scan path the "pid" extra carries the scanned profile id.
			String url = getIntent().getExtras().getString("pid");
			if (HttpUtil.isInternetAvailable())
			{
				NIMProfileManager.getInstance().requestSearchProfileId(1, 0, url);
			}
			else
			{
				handleNoNetworkState();
			}

			// The scan path invites the scanned pid. Its name and avatar are filled in
			// handleMessage when the profile search by pid answers.
			profile = new FriendProfile();
			profile.setPid(url);
		}
		else if (action.equals("search"))
		{
			Bundle bundle = getIntent().getExtras();
			// The "search" path gets a full profile, so its name and avatar are known immediately.
			profile = (FriendProfile) bundle.getParcelable(REMOTE_PROFILE);
			sourceType = bundle.getString("sourceType");

		}
		else if (action.equals("searchPhoneNo"))
		{
			// The sid extra is the found profile's id; it is shown as the name, with the default
			// avatar, and is the pid of the profile invited.
			sid = getIntent().getExtras().getString("sid");
			tvProfileName.setText(sid);
			ivProfileDetailHead.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Picasso.with(Freepp.context).load(R.drawable.me_avatar_current_profile_default).placeholder(R.drawable.me_avatar_current_profile_default)
					.error(R.drawable.me_avatar_current_profile_default).into(ivProfileDetailHead);
			profile = new FriendProfile();
			profile.setPid(sid);
			profile.setName(sid);
			// Only a sid that is not yet a friend gets an invite handler.
			if (!NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId()).contains(profile.getPid()))
			{
				tvInvite.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (HttpUtil.isInternetAvailable())
						{
							String str = etMessage.getText().toString();
							NIMFriendManager.getInstance().requestAddFriends(Util.getCurrentProfileId(), profile.getPid(), profile, str,
									sourceType);
						}
						else
						{
							handleNoNetworkState();
						}

					}
				});
				// Returning here skips the keyboard listener and the avatar code below. On this
				// path the message is also sent as typed, even when empty, with no default text.
				return;
			}
			else
			{
				tvInvite.setText(R.string.STRID_079_006);
				tvInvite.setAlpha(0.5f);
			}
		}

		root.setKeyBoardStatusListener(new ResizeLayout.KeyBoardStatusListener()
		{

			@Override
			public void getKeyBoardStatus(boolean isShow, int keyboardHeight)
			{
				Message message = new Message();
				// When the keyboard is shown the message carries SIZE_HALF, which uiResize uses to
				// hide the profile header; otherwise SIZE_FULL shows the header again.
				message.what = UiHandler.UI_RESIZE;
				if (isShow)
					message.arg1 = UiHandler.SIZE_HALF;
				else
					message.arg1 = UiHandler.SIZE_FULL;
				// Sent through the handler, so the layout change runs as a later message rather
				// than inside the ResizeLayout callback.
				mUiHandler.sendMessage(message);
			}
		});

		if (profile != null)
			tvProfileName.setText(profile.getName());

		// Reached by the scan and search paths, or by the phone-number path when the pid is
		// already a friend. profile must be non-null here: the null check above only guards the
		// name line.
		if (profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0)
		{
			// The URL check reads getAvatarUrl, but the image is loaded from getItemAvatarUrl.
			Picasso.with(Freepp.context).load(profile.getItemAvatarUrl()).fit().placeholder(R.drawable.me_avatar_current_profile_default)
					.error(R.drawable.me_avatar_current_profile_default).transform(transformation).into(ivProfileDetailHead);
		}
		else
		{
			Picasso.with(Freepp.context).load(R.drawable.me_avatar_current_profile_default)
					.placeholder(R.drawable.me_avatar_current_profile_default).error(R.drawable.me_avatar_current_profile_default)
					.into(ivProfileDetailHead);
		}

		if (NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId()).contains(profile.getPid()))
		{
			// For an existing friend the button is dimmed to half opacity and gets no click
			// listener, so tapping it does nothing.
			tvInvite.setText(R.string.STRID_079_006);
			tvInvite.setAlpha(0.5f);
		}
		else
		{
			tvInvite.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (HttpUtil.isInternetAvailable())
					{
						String str = etMessage.getText().toString();
						// An empty or null message is replaced with the default invitation text
						// before sending.
						if (TextUtils.isEmpty(str))
							str = getString(R.string.STRID_077_003);
						NIMFriendManager.getInstance().requestAddFriends(Util.getCurrentProfileId(), profile.getPid(), profile, str, sourceType);
					}
					else
					{
						handleNoNetworkState();
					}

				}
			});
		}
	}

	/**
	 * Shows the scanned profile once its search answers. Loads the avatar through ImageUtil with
	 * the sidebar default, unlike initViewData, which uses Picasso with the rounded transformation.
	 */
	private void refreshViewChange()
	{
		tvProfileName.setText(profile.getName());
		if (profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0)
		{
			ivProfileDetailHead.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageUtil.imageLoaderAvatar(TAG, ivProfileDetailHead, profile);
		}
		else
		{
			ivProfileDetailHead.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageUtil.imageLoaderDisplayDrawble(TAG, ivProfileDetailHead, R.drawable.sidebar_avatar_individual_default,
					R.drawable.sidebar_avatar_individual_default);
		}
	}

	@Override
	public void onStop()
	{
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		Bundle bundle = msg.getData();
		switch (msg.what)
		{
		case NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT:
			String requestCode = bundle.getString("key.request.code");
			// InvitationSent and SearchTimeout both finish the screen with the same toast.
			// CannotAddSelf uses its own string, and unlisted codes leave the screen open.
			if ("AddFriend.InvitationSent".equals(requestCode))
			{
				finish();
				Print.toast(getResources().getString(R.string.STRID_078_002));
			}
			else if ("AddFriend.Success".equals(requestCode))
			{
				Print.toast(getResources().getString(R.string.STRID_079_003));
				// Success only navigates when a profile exists; the conversation is opened by the
				// profile's item id.
				if (profile != null)
				{
					finish();
					enterMsgListActivity(profile.getItemId());
				}
			}
			else if ("AddFriend.SearchTimeout".equals(requestCode))
			{
				finish();
				Print.toast(getResources().getString(R.string.STRID_078_002));
			}
			else if ("AddFriend.CannotAddSelf".equals(requestCode))
			{
				finish();
				Print.toast(getResources().getString(R.string.STRID_050_098));
			}
			break;
		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
			String id = msg.getData().getString("key.id");
			// Only an avatar download for the shown pid triggers the delayed reload.
			if (profile != null && id.equals(profile.getPid()))
			{
				ivProfileDetailHead.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The URL is checked again when the runnable runs, 300 ms later, so the
						// loader picks whatever avatar state the profile has at that moment.
						if (profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0)
						{
							Picasso.with(Freepp.context).load(profile.getItemAvatarUrl()).fit()
									.placeholder(R.drawable.me_avatar_current_profile_default)
									.error(R.drawable.me_avatar_current_profile_default).transform(transformation).into(ivProfileDetailHead);
						}
						else
						{
							Picasso.with(Freepp.context).load(R.drawable.me_avatar_current_profile_default)
									.placeholder(R.drawable.me_avatar_current_profile_default)
									.error(R.drawable.me_avatar_current_profile_default).into(ivProfileDetailHead);
						}

					}
				}, 300);

			}
			break;
		case NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT:
			// The scan path's search by the scanned pid answers with that profile.
			if (action.equals("scan") && "SearchProfile.Success".equals(bundle.getString("key.request.code")))
			{
				// Only the first result is used. Its name, nickname, locale and avatar URL are
				// copied onto the profile, while the scanned pid is kept.
				ArrayList<MyProfile> resultArr = bundle.getParcelableArrayList("key.data");
				profile.setName(resultArr.get(0).getName());
				profile.setNickname(resultArr.get(0).getNickname());
				profile.setLocale(resultArr.get(0).getLocale());
				profile.setAvatarUrl(resultArr.get(0).getAvatarUrl());
				refreshViewChange();
			}
			break;
		}
		return false;
	}

	private class UiHandler extends Handler
	{
		/**
		 * UI_RESIZE is the message type; SIZE_FULL and SIZE_HALF are the arg1 values it carries.
		 */
		public static final int UI_RESIZE = 10;
		public static final int SIZE_FULL = 101;
		public static final int SIZE_HALF = 102;

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Drops resize messages that arrive once the activity is finishing.
			if (isFinishing())
			{
				return;
			}
			if (msg.what == UI_RESIZE)
			{
				uiResize(msg.arg1);
			}
		}
	}

	public void uiResize(int arg)
	{
		// Looked up on each call rather than cached in findViews.
		LinearLayout ll_pro = (LinearLayout) findViewById(R.id.ll_profile_background);

		// Any value other than SIZE_HALF, including SIZE_FULL, makes the header visible.
		if (arg == UiHandler.SIZE_HALF)
		{
			ll_pro.setVisibility(View.GONE);
		}
		else
		{
			ll_pro.setVisibility(View.VISIBLE);
		}

	}

	private void enterMsgListActivity(String convId)
	{
		Intent intent = new Intent(this, MsgListActivity.class);
		// Same "conv_id" extra used by the invitation detail screen when it opens a conversation.
		intent.putExtra("conv_id", convId);
		startActivity(intent);

	}
}
