/*
 * Lets the user name a new AI bot. The nickname is checked as it is typed, and the button sends a
 * SetProfileBot command for the current profile. The result comes back through callBackUIListener,
 * which ignores responses whose tag differs from the stored request id. On success with a bot id,
 * the profile is saved locally and the avatar step opens in this screen's place. Focus changes
 * enlarge or shrink the nickname box.
 */
package com.elvefen.faces.android.ui.aibot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.SetProfileBot;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.reg.SignUpActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class AiBotCreateNickActivity extends BaseActivity implements NIMHttpUICallbackListener, Handler.Callback, View.OnFocusChangeListener
{

	private static final String TAG = "AiBotCreateNickActivity";
	private ImageView mBtnBack;
	private EditText edtNickname;
	private Button btnNext;
	/**
	 * Updated on every text change to say whether the field is empty.
	 */
	private boolean isNickEmpty;

	/**
	 * Id returned by pushCommand; callbacks whose tag differs belong to other requests and are
	 * ignored.
	 */
	private int currentRequestId;
	private View mFoucsFalseNickEdit;
	private View mFoucsNickEdit;
	private LinearLayout mLLEditNick;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered for the whole activity life and removed in onDestroy, so no callbacks reach a
		// destroyed screen.
		NIMHttpCallbackManager.getInstance().registUIListener(this);
		setContentView(R.layout.activity_aibot_create_nick);
		// Opening this screen clears the AI-bot first-time config flag.
		Freepp.getConfig().put( "key.aibot.first", false );
		initViews();
		
		isNickEmpty = true;
		setListeners();
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}
	
	public void initViews(){
		
		RelativeLayout rlNavigationBar=(RelativeLayout)findViewById(R.id.rl_navigation_bar);
        rlNavigationBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		mBtnBack=(ImageView)findViewById(R.id.btn_back);
		
		edtNickname=(EditText)findViewById(R.id.edtNickname);
		btnNext=(Button)findViewById(R.id.btnNext);
		btnNext.setBackgroundColor(ThemeUtils.getColorByIndex());
		// Starts enabled, so an empty name is caught by checkData's length check rather than by
		// the button state.
		btnNext.setEnabled(true);
		edtNickname.setOnFocusChangeListener(this);
		
		mLLEditNick = (LinearLayout)findViewById(R.id.ll_edtNick);
		mFoucsFalseNickEdit = (View)findViewById(R.id.foucs_false_nick_edit);
		mFoucsNickEdit = (View)findViewById(R.id.foucs_nick_edit);
	}
	
	public void setListeners(){
		
		mBtnBack.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        } );
		
		edtNickname.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The error appears when a non-empty name contains a backslash, double quote,
				// single quote, < or >; for example "Bo<t" shows the error while "Bot 1" clears
				// it.
				if(s.toString().length() > 0 && !s.toString().matches("[^\\\\\"\\'\\<\\>]+$")){
					edtNickname.setError(getString(R.string.STRID_024_015));
				}else{
					edtNickname.setError(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs after onTextChanged, so setBtnNext sees the error just set or cleared.
				if ( TextUtils.isEmpty( s.toString() ) )
				{
					isNickEmpty = true;
				}
				else
				{
					isNickEmpty = false;
				}
				setBtnNext();
			}
		} );
		
		btnNext.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				// Sends the request only when the name length passes; otherwise checkData has
				// already shown the alert.
				if(checkData()){
					saveProfileBot();
				}
			}
		} );
	}
	
	private void saveProfileBot()
	{
		// Without a connection nothing is sent, and BaseActivity's no-network handling runs
		// instead.
		if ( HttpUtil.isInternetAvailable() )
		{
			// The progress dialog stays up until handleSetProfileBotResult hides it.
			showProDlg(getString(R.string.STRID_998_005), null);
			currentRequestId = CommandManager.getInstance().pushCommand(
					new SetProfileBot( Util.getCurrentProfileId(), edtNickname.getText().toString() ) );
		}
		else
		{
			handleNoNetworkState();
		}
	}

	/**
	 * Checks length only; the character rule is enforced through the field error and the button
	 * state.
	 */
	public boolean checkData()
	{
		
		if(!isNameValid(edtNickname.getText().toString())){
			// Hides any progress dialog before the alert.
			hideProDlg();
			showAlertDialogWithOK("", getString(R.string.STRID_024_014), null);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Matches names made only of letters, digits, whitespace and the punctuation listed in the
	 * pattern.
	 */
	public boolean checkNameFormat(String nickname){
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9-_\\.\\s]+$",Pattern.CASE_INSENSITIVE); 
	    java.util.regex.Matcher matcher = pattern.matcher(nickname); 
	    return matcher.matches(); 
       }
       
       public boolean isNameValid(String nickname){
       // Length is in UTF-16 chars: 1 to 16 passes, so "" and a 17-character name both fail.
       if(nickname.length()>=1&&nickname.length()<=16){
       	return true;
       }
       return false;
       }
       
       
	public void setBtnNext()
	{
		// The error set in onTextChanged decides the state: no error enables the button, any error
		// disables and greys it.
		if ( edtNickname.getError() == null )
		{
			enableBtnNext();
		}
		else
		{
			disableBtnNext();
		}
	}

	public void enableBtnNext()
	{
		btnNext.setEnabled( true );
		btnNext.setBackgroundColor(ThemeUtils.getColorByIndex());
	}

	public void disableBtnNext()
	{
		btnNext.setEnabled( false );
		btnNext.setBackgroundColor( getResources().getColor( R.color.trgb_ffcccccc ) );
	}

	@Override
	public void callBackUIListener(NIMReqResponse nimReqResponse)
	{
		// Stops on three cases: a null response, a response tagged for another request, or one
		// with no result.
		if ( nimReqResponse == null )
			return;

		if ( currentRequestId != nimReqResponse.getTag() )
			return;

		int requestId = Integer.valueOf( nimReqResponse.getRequestId() );

		if ( nimReqResponse.getResult() == null )
			return;

		String type = nimReqResponse.getResult().getType();
		// Only the SetProfileBot message type is handled here.
		if ( requestId == HttpUiMessage.TYPE_SET_PROFILE_BOT )
		{
			handleSetProfileBotResult(type, nimReqResponse);
		}
	}

	private void handleSetProfileBotResult( String type, NIMReqResponse nimReqResponse)
	{
		try
		{
			hideProDlg();
			// Any type other than the success string is shown to the user as an error.
			if ( type.equals( "SetProfileBot.Success" ) )
			{
				JSONObject setBotJson = new JSONObject( nimReqResponse.getResult().getValue() );
				String bid = setBotJson.optString( "bid" );
				String createTime = setBotJson.optString( "createTime" );
				// A success without a bot id leaves the user on this screen with the dialog
				// closed.
				if ( !TextUtils.isEmpty( bid ) )
				{
					AiBotProfile botProfile = new AiBotProfile();
					botProfile.setNickname( edtNickname.getText().toString() );
					botProfile.setBid( bid );
					botProfile.setCreateTime( createTime );
					botProfile.setPid( Util.getCurrentProfileId() );
					// Saved before moving on, so the next screens can read the bot from local
					// storage.
					AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(botProfile);
					
					Intent intent=new Intent(AiBotCreateNickActivity.this,AiBotCreateAvatarActivity.class);
					startActivity(intent);
					// Finishing means Back from the avatar step doesn't return to nickname entry.
					this.finish();
				}
			}
			else
			{
				showErrorAlertDialog( getString( R.string.STRID_998_004 ), type, null );
			}
		}
		catch (Exception e)
		{
			// Covers JSON parse failures in the success branch; HttpUtil.showError reports the
			// result.
			e.printStackTrace();
			HttpUtil.showError(nimReqResponse.getResult(), "SetUserSetting");
		}
		
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// No message types are handled; the key is read and ignored, and false is returned.
		Bundle dataBundle = msg.getData();
		String key = dataBundle.getString( "key.request.code" );
		switch ( msg.what )
		{

		}
		return false;
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		  switch (v.getId())
	        {
	            case R.id.edtNickname:
	            {
	                // Gaining focus raises the container height to 60 (via dip2px) and the text
	                // size to 25 sp, and opens the soft keyboard. Losing focus sets 48 and 17 sp.
	                if (hasFocus)
	                {
	                	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditNick
						        .getLayoutParams();
						layoutParams.height = SignUpActivity.dip2px(Freepp.context, 60);
						mLLEditNick.setLayoutParams(layoutParams);
						
						edtNickname.setTextSize(25);
						
	                    mFoucsFalseNickEdit.setVisibility(View.GONE);
	                    mFoucsNickEdit.setVisibility(View.VISIBLE);
	                    // Focus is requested before showSoftInput, which acts on the focused view.
	                    edtNickname.requestFocus();
	                    ((InputMethodManager)edtNickname.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edtNickname, 0);
	                }
	                else
	                {
	                	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditNick
						        .getLayoutParams();
						layoutParams.height = SignUpActivity.dip2px(Freepp.context, 48);
						mLLEditNick.setLayoutParams(layoutParams);
						
						edtNickname.setTextSize(17);
						
	                    mFoucsNickEdit.setVisibility(View.GONE);
	                    mFoucsFalseNickEdit.setVisibility(View.VISIBLE);
	                }
	                break;
	            }
	        }
		
	}
	

}
