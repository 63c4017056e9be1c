/*
 * A settings screen for one device, reached through the IP in the launching intent. It builds its
 * own CamtalkCgiUtil from that IP and the intent's cookie, makes itself the listener, and asks for
 * USB info on create and again on every resume. Clicks open the Wi-Fi or auth-code screens for a
 * result, open the web settings page in UPnPSetWebActivity, or unmount the USB disk behind a
 * blocking dialog. onResponse checks each reply in turn: the unmount dialog, network failure, then
 * the session-timeout header. It then updates the USB rows for type 3 or reports the unmount for
 * type 4.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.upnp.UPnPSetWebActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CamTalkDeviceSettingActivity extends BaseActivity implements
		View.OnClickListener, CamtalkCgiUtil.OnCamtalkCgiResponse
	{
		private static final String TAG = CamTalkDeviceSettingActivity.class.getSimpleName();
		private View mSettingWifiCamTalk;
		private View mSettingAuthCode;
		private Button mBtnMoreSetting;
		private View mUsbOperRelative;
		/**
		 * Bound to mIp; its replies arrive in onResponse through setListener.
		 */
		private CamtalkCgiUtil mCamtalkCgiUtil;
		private String mIp;
		private String mNumber;
		private String mPassword;
		private TextView mDetailFactureTXT;
		private TextView mUsbInforTxt;
		private TextView mUsbInforNameTxt;
		private String mWebSettingUrl;
		private ProgressDialog mWaitProgressDialog;

		@Override
		protected void onCreate( Bundle savedInstanceState )
			{
				super.onCreate( savedInstanceState );
				setContentView( R.layout.camtalk_setting_device );
				mSettingWifiCamTalk = (View) findViewById( R.id.camtalk_wifi_setting );
				mSettingWifiCamTalk.setOnClickListener( this );
				mSettingAuthCode = (View) findViewById( R.id.camtalk_code_setting );
				mSettingAuthCode.setOnClickListener( this );
				mBtnMoreSetting = (Button) findViewById( R.id.btn_bottom_more_setting );
				mBtnMoreSetting.setOnClickListener( this );
				mDetailFactureTXT = (TextView) findViewById( R.id.camtalk_detail_facture );
				mUsbInforNameTxt = (TextView) findViewById( R.id.camtalk_detail_flash_drive_name );
				mUsbInforTxt = (TextView) findViewById( R.id.camtalk_detail_flash_drive );
				// The facture text is set only when the extra is present; otherwise the layout's
				// own text stays.
				if ( getIntent().getStringExtra( "facture" ) != null )
					mDetailFactureTXT.setText( getIntent().getStringExtra( "facture" ) );
				mUsbOperRelative = findViewById( R.id.set_camtalk_usb );
				mUsbOperRelative.setOnClickListener( this );
				mIp = getIntent().getStringExtra( "ip" );
				String cookie = getIntent().getStringExtra( "cookie" );
				mPassword = getIntent().getStringExtra( "pawd" );
				mNumber = getIntent().getStringExtra( "number" );
				mWebSettingUrl = getIntent().getStringExtra( "url" );
				// The intent's cookie goes to this instance. The intents for the screens opened
				// from here read CamtalkCgiUtil.getCookie() instead.
				mCamtalkCgiUtil = new CamtalkCgiUtil( mIp );
				mCamtalkCgiUtil.setCookie( cookie );
				mCamtalkCgiUtil.setListener( this );
				// onResume runs right after this on first start, so two USB info requests go out.
				mCamtalkCgiUtil.getUsbInfor();
			}

		@Override
		protected void onResume()
			{
				super.onResume();
				// Refreshes the USB row on each return to this screen, for example after a child
				// settings screen closes.
				mCamtalkCgiUtil.getUsbInfor();
			}

		@Override
		protected void onDestroy()
			{
				super.onDestroy();
			}

		@Override
		public void onClick( View v )
			{
				// A single Intent serves whichever branch launches a screen; the unmount branch
				// never uses it.
				Intent intent = new Intent( );
				switch ( v.getId() )
					{
						case R.id.camtalk_wifi_setting :
							intent.setClass( this, CamtalkDeviceSettingWifiActvity.class );
							intent.putExtra( "ip", mIp );
							intent.putExtra( "cookie", CamtalkCgiUtil.getCookie() );
							intent.putExtra( "password", mPassword );
							intent.putExtra( "number", mNumber );
							// Request codes 0 and 1 are not checked in onActivityResult, which
							// acts only on the "finish" extra.
							startActivityForResult( intent, 0 );
							break;

						case R.id.camtalk_code_setting :
							intent.setClass( this, CamtalkSettingAuthCodeActivity.class );
							intent.putExtra( "ip", mIp );
							intent.putExtra( "cookie", CamtalkCgiUtil.getCookie() );
							intent.putExtra( "password", mPassword );
							intent.putExtra( "number", mNumber );
							startActivityForResult( intent, 1 );
							break;
						case R.id.set_camtalk_usb :
							// The dialog is shown before the request and can't be cancelled by the
							// user. A type 4 reply in onResponse dismisses it.
							showUmountUsbDisk();
							mCamtalkCgiUtil.umountUSB();
							break;

						case R.id.btn_bottom_more_setting :
							intent.setClass( this, UPnPSetWebActivity.class );
							intent.putExtra( "cookie", CamtalkCgiUtil.getCookie() );
							intent.setData( Uri.parse( mWebSettingUrl ) );
							startActivity( intent );
							break;

						default :
							break;
					}
			}
		
		/**
		 * Created on first use, with a fixed message; Back and outside touches do not dismiss it.
		 */
		private void showUmountUsbDisk(){
			if(mWaitProgressDialog == null){
				mWaitProgressDialog = new ProgressDialog(this);
				mWaitProgressDialog.setCancelable(false);
				mWaitProgressDialog.setCanceledOnTouchOutside(false);
				mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
			}
			mWaitProgressDialog.show();
		}
		
		private void hideUmountUsbDisk(){
			if(mWaitProgressDialog != null){
				mWaitProgressDialog.dismiss();
			}
		}

		@Override
		protected void onActivityResult( int requestCode, int resultCode, Intent data )
			{
				super.onActivityResult( requestCode, resultCode, data );
				// A child that closes without a result Intent, such as on Back, leaves this screen
				// open.
				if ( null == data )
					{
						return;
					}
				if ( data.hasExtra( "finish" ) )
					{
						if ( data.getBooleanExtra( "finish", false ) )
							{
								// Passes the child's data up and closes, so a "finish" request
								// from a child closes this screen as well.
								setResult( RESULT_OK, data );
								finish();
							}
					}
			}

		@Override
		public void onResponse( CamtalkCgiUtil.CamtalkCgiResponse response )
			{
				// Replies can arrive after the screen has started finishing; returning here avoids
				// touching its views.
				if (isFinishing()) {
					Print.w(TAG, "this activity was finish, so onResponse return;");
					return;
				}
				// request type 4: umount USB
				if(4 == response.requestType){
					hideUmountUsbDisk();
				}
				if ( null != response.exception || 200 != response.httpResponseCode  )
					{
						Toast.makeText( this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT ).show();
						return;
					}
				String timeoutStr = "";
				// The first header value is lower-cased, so "TRUE" counts as a timeout. A missing
				// header gives "", which is not a timeout.
				List<String> timeoutStrs = response.httpReqponseHeader.get( "x-camtalk-session-timeout" );
				if ( null == timeoutStrs )
					timeoutStr = "";
				else
					timeoutStr = timeoutStrs.get( 0 ).toLowerCase( Locale.US );
				if ( "true".equals( timeoutStr ) )
					{
						// Clears this instance's cookie, then lets CamtalkCgiUtil show its timeout
						// dialog with the number and IP; no view is updated.
						mCamtalkCgiUtil.setCookie( null );
						CamtalkCgiUtil.showCookieTimeoutDialog( this, mNumber, mIp );
						return;
					}
				try
					{
						TextView tv = (TextView) findViewById( R.id.camtalk_detail_flash_drive_name );
						switch ( response.requestType )
							{
								// USB info
								case 3 :
									JSONObject jo =  new JSONObject(response.content); 
									// 0 means no disk: the texts turn grey and the row stops
									// responding to clicks, so an unmount can't be started. Any
									// other value shows usb_disk_info and enables the row.
									int usbStatuCode = jo.getInt("usb_disk_on");
									if(usbStatuCode == 0){
										mUsbInforTxt.setText("No USB DISK");
										mUsbInforNameTxt.setTextColor(getResources().getColor(R.color.text_disable));
										tv.setTextColor(getResources().getColor(R.color.calllog_text_gray));
										mUsbOperRelative.setClickable(false);
									} else {
										mUsbInforTxt.setText(jo.getString("usb_disk_info"));
										mUsbInforNameTxt.setTextColor(getResources().getColor(R.color.contact_name_color));
										tv.setTextColor(getResources().getColor(R.color.calllog_name_black));
										mUsbOperRelative.setClickable(true);
									}
									break;
								// USB umount
								case 4 :
									JSONObject obj = new JSONObject( response.content );
									// Code 0 gives the same greyed "No USB DISK" look as a missing
									// disk, plus a success toast. Any other code only toasts
									// failure.
									int umountCode = obj.getInt( "code" );
									if ( umountCode == 0 )
										{
											mUsbInforTxt.setText("No USB DISK");
											mUsbInforNameTxt.setTextColor(getResources().getColor(R.color.text_disable));
											tv.setTextColor(getResources().getColor(R.color.calllog_text_gray));
											Toast.makeText( this, getString(R.string.STR_UNISTALL_SUCCESSFULL), Toast.LENGTH_SHORT ).show();
										}
									else
										Toast.makeText( this, getString(R.string.STR_UNISTALL_FAILED), Toast.LENGTH_SHORT ).show();
									break;
								default :
									break;
							}
					}
				catch ( Exception e )
					{
						e.printStackTrace();
						Toast.makeText( this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT ).show();
					}

			}
	}
