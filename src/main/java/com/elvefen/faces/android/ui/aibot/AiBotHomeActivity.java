/*
 * Home screen for the current profile's AI bot. Rows open the reply, learn, token and data
 * screens. The nickname and avatar come from the locally stored bot profile. The view is redrawn
 * whenever the NIM_PROFILE_TOPIC subscription delivers a profile-change message through
 * handleMessage. getProfileBot can request the bot list from the server, and
 * handleGetProfileBotListResult stores what comes back.
 */
package com.elvefen.faces.android.ui.aibot;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.GetProfileBotList;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiBotHomeActivity extends BaseActivity implements NIMHttpUICallbackListener,
		Handler.Callback
{

	private TextView mTvTile;
	private ImageView mIvBack;

	private RelativeLayout mRlAutoReply;
	private RelativeLayout mRlCommunity;
	private RelativeLayout rlLearn;
	private RelativeLayout rlToken;
	private RelativeLayout mRlData;
	private TextView tvNick;
	private ImageView iv_aibot_avatar;
	private ImageView iv_aibot_avatar_sex;

	/**
	 * Re-read from AiBotProfileManager on each UI update; null when no bot is stored for the
	 * current profile.
	 */
	private AiBotProfile mAiBotProfile;
	/**
	 * Set by getProfileBot and matched against each response's tag.
	 */
	private int currentRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both registrations are undone in onDestroy.
		NIMHttpCallbackManager.getInstance().registUIListener(this);
		UiEventCenter.subscribe( "NIM_PROFILE_TOPIC", this );
		setContentView(R.layout.activity_aibot_home);

		findViews();
		// Opening this screen clears the AI-bot first-time config flag.
		Freepp.getConfig().put( "key.aibot.first", false );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		UiEventCenter.unSubscribe( "NIM_PROFILE_TOPIC", this );
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	private void findViews()
	{
		mTvTile = (TextView) findViewById(R.id.tv_title);
		findViewById( R.id.rl_title ).setBackgroundColor( ThemeUtils.getColorByIndex() );
		mIvBack = (ImageView) findViewById(R.id.btn_back);
		mIvBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		mRlAutoReply = (RelativeLayout) findViewById(R.id.rl_auto_reply);
		mRlAutoReply.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AiBotHomeActivity.this,
						AiBotSetReplyActivity.class);
				startActivity(intent);
			}
		});

		mRlCommunity = (RelativeLayout) findViewById(R.id.rl_community);
		mRlCommunity.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}

		});
		
		rlLearn = (RelativeLayout) findViewById(R.id.rl_learn);
		rlLearn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AiBotHomeActivity.this,
						AiBotLearnActivity.class);
				startActivity(intent);
			}

		});
		
		rlToken = (RelativeLayout) findViewById(R.id.rl_token);
		rlToken.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AiBotHomeActivity.this,
						AiBotTokenActivity.class);
				startActivity(intent);
			}

		});
		
		mRlData = (RelativeLayout) findViewById(R.id.rl_data);
		mRlData.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AiBotHomeActivity.this,
						AiBotDataActivity.class);
				startActivity(intent);
			}

		});
		tvNick = (TextView) findViewById(R.id.tv_nick);
		iv_aibot_avatar = (ImageView) findViewById(R.id.iv_aibot_avatar);
		iv_aibot_avatar_sex = (ImageView) findViewById(R.id.iv_aibot_avatar_sex);
		
		// Fills the header from local data at creation, before any server response.
		updateUIByAiBotProfile();
	}
	
	private void getProfileBot(){
		if ( HttpUtil.isInternetAvailable() )
		{
			// The progress dialog is not shown here, though the result handler hides it.
			currentRequestId = CommandManager.getInstance().pushCommand(
					new GetProfileBotList() );
		}
		else
		{
			handleNoNetworkState();
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		Bundle dataBundle = msg.getData();
		String key = dataBundle.getString( "key.request.code" );
		switch ( msg.what )
		{
		// The only handled case; every message still returns false.
		case NIMProfileUiMessage.MSG_AI_BOT_PROFILE_CHANGE_WHAT:
			updateUIByAiBotProfile();
		}
		return false;
	}

	private void updateUIByAiBotProfile()
	{
		mAiBotProfile = AiBotProfileManager.getInstance().queryAiBotProfileByPid( Util.getCurrentProfileId() );
		// With no stored bot, the views keep their layout defaults.
		if (mAiBotProfile != null) {
			mTvTile.setText( R.string.STRID_075_014 );
			tvNick.setText( mAiBotProfile.getNickname() );
			String avatar = mAiBotProfile.getAvatarUrl();
			// With an avatar URL, the main image loads it (default avatar as placeholder and on
			// error) and the sex badge is shown. Without one, the main image shows the man or
			// woman drawable and the badge is hidden.
			if (!TextUtils.isEmpty(avatar))
			{
				Picasso.with( Freepp.context ).load( avatar ).placeholder( R.drawable.sidebar_avatar_individual_default )
						.error( R.drawable.sidebar_avatar_individual_default ).into( iv_aibot_avatar );
				iv_aibot_avatar_sex.setVisibility( View.VISIBLE );
				
				// Any value other than "Male", including a null sex, gets the woman icon.
				if("Male".equals( mAiBotProfile.getSex() )){
					Picasso.with( Freepp.context ).load(R.drawable.aibot_avatar_man).into( iv_aibot_avatar_sex );
				}else{
					Picasso.with( Freepp.context ).load(R.drawable.aibot_avatar_woman).into( iv_aibot_avatar_sex );
				}
			} else {
				// Same rule as above: only "Male" gives the man drawable; anything else, null
				// included, gives the woman one.
				iv_aibot_avatar_sex.setVisibility( View.GONE );
				if("Male".equals( mAiBotProfile.getSex() )){
					Picasso.with( Freepp.context ).load(R.drawable.aibot_avatar_man).into( iv_aibot_avatar );
				}else{
					Picasso.with( Freepp.context ).load(R.drawable.aibot_avatar_woman).into( iv_aibot_avatar );
				}
			}
		}
	}
	
	@Override
	public void callBackUIListener(NIMReqResponse nimReqResponse)
	{
		if ( nimReqResponse == null )
			return;

		// Ignores null responses, responses for other requests and responses without a result.
		if ( currentRequestId != nimReqResponse.getTag() )
			return;

		int requestId = Integer.valueOf( nimReqResponse.getRequestId() );

		if ( nimReqResponse.getResult() == null )
			return;

		String type = nimReqResponse.getResult().getType();
		if ( requestId == HttpUiMessage.TYPE_GET_PROFILE_BOT_LIST )
		{
			handleGetProfileBotListResult( type, nimReqResponse);
		}
	}
	
	private void handleGetProfileBotListResult( String type, NIMReqResponse nimReqResponse )
	{
		try
		{
			hideProDlg();
			// Any other type is shown as an error dialog.
			if ( type.equals( "GetProfileBotList.Success" ) )
			{
				JSONObject resultJson = new JSONObject( nimReqResponse.getResult().getValue() );
				JSONArray profileBotJsonAry = resultJson.getJSONArray( "profilebots" );
				// An empty array stores nothing; otherwise fastjson maps each element onto
				// AiBotProfile before the list is inserted.
				if( profileBotJsonAry.length() > 0 )
				{
					List<AiBotProfile> profilebots = JSON.parseArray( profileBotJsonAry.toString(), AiBotProfile.class );
					AiBotProfileManager.getInstance().insertAiBotProfileList( profilebots );					
				}
			}
			else
			{
				showErrorAlertDialog( getString( R.string.STRID_998_004 ), type, null );
			}
		}
		catch (Exception e)
		{
			// Catches failures such as a missing "profilebots" array and reports them through
			// HttpUtil.showError.
			e.printStackTrace();
			HttpUtil.showError(nimReqResponse.getResult(), "SetUserSetting");
		}
		
	}
}
