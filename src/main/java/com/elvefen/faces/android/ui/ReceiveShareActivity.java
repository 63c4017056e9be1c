/*
 * Receives content shared into the app, or links opened with it, and forwards them to MainActivity
 * together with one of the user's local profiles. A signed-out user is sent to WelcomeActivity
 * instead. Otherwise each resume loads the local profiles: with none it finishes, with one it uses
 * that profile, and with several it asks the user to pick one in a dialog backed by
 * ProfileAdapter. The chosen profile goes first to gotoInvitationLink, which handles data links
 * whose scheme is not "vid" and finishes the activity. It then goes to gotoShare, which skips once
 * finishing and otherwise maps send, multi-send and "vid" view intents to navigation actions.
 */
package com.elvefen.faces.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows no layout of its own; the translucent no-title theme leaves only the profile dialog on
 * screen before it hands off and finishes.
 */
public class ReceiveShareActivity extends BaseActivity {

	public final String TAG = this.getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		// Without a signed-in account nothing can be shared, so the user is routed to the welcome
		// screen and this activity ends.
		String account = Util.getAccountId();
		if (TextUtils.isEmpty(account)) {
			Print.d(TAG, "[Account is empty]");
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
			return;
		}
	}
	
	private void findViews(){
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Profiles are reloaded on every resume, so the choice reflects the current local profiles
		// each time the activity comes back.
		final List<MyProfile> profileList = NIMProfileManager.getInstance().getAllLocalProfiles();

		if (profileList == null || profileList.size() == 0) {
			finish();
		} else if (profileList.size() == 1){
			// Both calls are made in this order; if gotoInvitationLink starts the invitation
			// screen and finishes, gotoShare sees isFinishing and does nothing.
			gotoInvitationLink(profileList.get(0));
			gotoShare(profileList.get(0));
		} else {
			List<String> names = new ArrayList<String>();
			for (MyProfile profile : profileList) {
				names.add(profile.getName());
			}

			// The listener's which is used as an index into profileList here, while the adapter
			// loads its own list, so both loads must return profiles in the same order.
			showSingleChoiceDialog(getResources().getString(R.string.STRID_079_007), new ProfileAdapter(this), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyProfile myProfile = profileList.get(which);	
					gotoInvitationLink(myProfile);
					gotoShare(myProfile);
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void gotoInvitationLink(MyProfile myProfile) {
		// A "vid" link (a call or a conversation) is gotoShare's.
		if (getIntent()!=null && getIntent().getData()!=null && !"vid".equals(getIntent().getScheme())) {
			// The data string must be at least 15 characters long, because substring throws
			// otherwise; everything after the first 15 characters is passed on as the PID.
			String pid = getIntent().getData().toString().substring(15);
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("PID", pid);
			intent.putExtra("profile", myProfile);
			intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_INVITATION);
			startActivity(intent);
			finish();
		}
	}
	
    private void gotoShare(MyProfile myProfile) {
        Intent it = getIntent();
        // An invitation link has already opened the main screen and finished this one.
        if (it != null && !isFinishing()) {
            String action = it.getAction();
            //Forward to mainActivity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("profile", myProfile);
            if (Intent.ACTION_SEND.equals(action)) {
                // For this action the incoming extras must be present, as getExtras is
                // dereferenced directly here and again below.
                Uri uri = (Uri) it.getExtras().getParcelable(Intent.EXTRA_STREAM);
                if (uri != null) {
                    if ("com.google.android.apps.photos.contentprovider".equals(uri.getAuthority())) {
                        String filePath = getImageUrlWithAuthority(this, uri);
                        Print.d(TAG, filePath);
                        if (!TextUtils.isEmpty(filePath)) {
                            Bundle extras = it.getExtras();
                            // getExtras returns a separate Bundle, so the new uri reaches the
                            // incoming intent only through putExtras; the copy to the outgoing
                            // intent below then carries the re-saved image.
                            extras.putParcelable(Intent.EXTRA_STREAM, Uri.parse(filePath));
                            it.putExtras(extras);
                        }
                    }
                }

                intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_SHARE);
                intent.setType(it.getType());
                intent.putExtras(it.getExtras());
                intent.putExtra("key.outside.share.ismutil", false);
            }

            // This is a separate if, not an else-if, but an intent has one action, so at most one
            // of the send branches applies.
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_SHARE);
                intent.setType(it.getType());
                intent.putExtras(it.getExtras());
                intent.putExtra("key.outside.share.ismutil", true);
            } else if (Intent.ACTION_VIEW.equals(action) && "vid".equals(it.getScheme())) {
                if (it.getData() != null) {
                    String url = it.getData().toString();
                    Uri uri = Uri.parse(url.toLowerCase(Locale.US));
                    String host = uri.getAuthority();
                    if ("callu".equals(host)) {
                        intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_DIALER_CALL);
                        intent.putExtra("src", uri.getEncodedQuery());
                        intent.putExtra("num", uri.getQueryParameter("calleenumber"));
                        intent.putExtra("via", uri.getQueryParameter("via"));
                        // log is true only for the exact value "1"; a missing or any other savelog
                        // gives false.
                        intent.putExtra("log", "1".equals(uri.getQueryParameter("savelog")) ? true : false);
                        intent.putExtra("schm", uri.getQueryParameter("backto"));
                    } else if ("messageto".equals(host)) {
                        intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONV);
                    }

                }
            }
            startActivity(intent);
            finish();
        }
    }
    
    /**
     * Returns the string form of a new MediaStore uri for a decodable image, or null when the uri
     * has no authority or cannot be opened. The stream is closed in every case.
     */
    public static String getImageUrlWithAuthority(Context context, Uri uri) {
         InputStream is = null;
         if (uri.getAuthority() != null) {
             try {
                 is = context.getContentResolver().openInputStream(uri);
                 Bitmap bmp = BitmapFactory.decodeStream(is);
                 if (bmp == null) {
                     return null; // not a picture: the share goes on with the uri as given, as for an unreadable one
                 }
                 return writeToTempImageAndGetPathUri(context, bmp).toString();
             } catch (FileNotFoundException e) {
                 e.printStackTrace();
             } finally {
                 try {
                     if (is != null) {
                         is.close();
                     }
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
         }
         return null;
    }
    
    /**
     * Inserts the bitmap into the device's image collection through MediaStore under the title
     * "Title" and returns the uri string it reports, parsed.
     */
    public static Uri writeToTempImageAndGetPathUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage,
                    "Title", null);
        return Uri.parse(path);
    }

	
	/**
	 * Holds a row's child views and is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	final class ViewCache{
		public View sectionView;
		public TextView sectionTextView;
		public ImageView photo;
		public TextView name;
		public View backGround_view;
		public ImageView deviceIcon;
		public View listDivider;
	}

	/**
	 * Lists the local profiles for the picker dialog, showing each one's name and avatar.
	 */
	private class ProfileAdapter extends BaseAdapter{
		private Context m_context;

		private List<MyProfile> profileList;

		public ProfileAdapter(Context context) {
			this.m_context = context;

			profileList = NIMProfileManager.getInstance().getAllLocalProfiles();
		}

		@Override
		public int getCount() {
			return profileList.size();
		}

		@Override
		public Object getItem(int position) {
			return profileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so callers must identify rows by position, as the dialog
			// listener does.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,final ViewGroup parent) {

			// A null convertView means there is no recycled row to reuse; newView inflates one and
			// attaches its ViewCache, which getView then reads from the tag.
			if(convertView == null){
				convertView = newView();
			}
			ViewCache cache = (ViewCache) convertView.getTag();
			MyProfile myProfile = profileList.get(position);
			cache.name.setText(myProfile.getName());
			// Profiles with an avatar url load it through ImageUtil; the rest show the default
			// individual avatar, which serves both as placeholder and as final image.
			if (myProfile.getAvatarUrl() != null && myProfile.getAvatarUrl() != "") {
				cache.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageUtil.imageLoaderAvatar(TAG, cache.photo, myProfile);
			} else {
				cache.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageUtil.imageLoaderDisplayDrawble(TAG, cache.photo, R.drawable.sidebar_avatar_individual_default, R.drawable.sidebar_avatar_individual_default);
			}
			return convertView;
		}

		public View newView(){
			View convertView = null;
			LayoutInflater inflater = ((Activity) m_context).getLayoutInflater();
			// Inflated without a parent, so the list row is not attached here; the list attaches
			// it when getView returns.
			convertView = inflater.inflate(R.layout.friend_list_item, null);
			ViewCache cache = new ViewCache();
			cache.sectionView = convertView.findViewById(R.id.Layout_section);
			cache.sectionTextView = (TextView) convertView.findViewById(R.id.section_textView);
			// The shared list item layout has a section header, which is hidden because this
			// picker has no sections.
			cache.sectionView.setVisibility(android.view.View.GONE);
			cache.sectionTextView.setVisibility(android.view.View.GONE);

			cache.photo = (ImageView) convertView.findViewById(R.id.contact_photo);
			cache.name = (TextView) convertView.findViewById(R.id.contact_name);
			cache.backGround_view = convertView.findViewById(R.id.Layout_ContactListItem);

			cache.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
			// INVISIBLE rather than GONE keeps the icon's space, so names stay aligned with other
			// rows that use this layout.
			cache.deviceIcon.setVisibility(android.view.View.INVISIBLE);

			convertView.setTag(cache);

			return convertView;
		}
	}

}
