/*
 * Builds and binds the header row of a moments list: avatar, display name, a cover picture and a
 * count of unread timeline events. The constructor inflates the layout once and wires click
 * handlers whose behavior depends on whether the hosting context is a FriendMomentActivity or a
 * UserMomentActivity. setItemContent then stores the shown profile id in m_freeppId, which the
 * avatar and cover handlers read, so it must run before either is clicked. Cover pictures fall
 * back to one of six bundled drawables, and a view tag records whether a cover is already shown so
 * the random choice is not repeated.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.TopOfMoment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;
import java.util.Random;

public class TopMomentItem implements MomentItem {	
	
	private String 			TAG = getClass().getSimpleName();
	private RoundedImageView 	m_avatar;
	private RelativeLayout 	m_messageCountLinearLayout;
	private TextView 					m_name;
	private TextView					m_momentCount;
	private ImageView					m_backgroundPicture;
	private View						m_messagePromptView;
	private FrameLayout				m_messagePromptClickFrameLayout;
	private Context 					m_context;
	private View 						m_rootView;
	private final List<BaseMoment> 	m_momentList;
	private FrameLayout				mRlNoMoment;
	
	/**
	 * The six bundled fallback covers; randomChangeBackground indexes this with nextInt(6), so its
	 * length must stay 6.
	 */
	private int[] resoures = {R.drawable.moments_header_bg_001, R.drawable.moments_header_bg_002, R.drawable.moments_header_bg_003, R.drawable.moments_header_bg_004, R.drawable.moments_header_bg_005, R.drawable.moments_header_bg_006};
	private String 						m_freeppId;
	Transformation 						transformation;
	
	public TopMomentItem(final Context context, List<BaseMoment> momentList) {
		m_context 		= context;
		m_momentList	= momentList;
		// Inflated with no parent; the adapter attaches the view it gets from getItemView.
		m_rootView 		= LayoutInflater.from(context).inflate(R.layout.item_moments_main_top, null, false);
		m_avatar 		= (RoundedImageView) m_rootView.findViewById(R.id.iv_avatar);
		m_messageCountLinearLayout	= (RelativeLayout) m_rootView.findViewById(R.id.ll_count);
		// The count badge starts hidden and becomes visible only in setItemContent, outside
		// UserMomentActivity, when the timeline event count is above zero.
		m_messageCountLinearLayout.setVisibility(View.INVISIBLE);
		m_name 			= (TextView) m_rootView.findViewById(R.id.tv_name);
		m_momentCount	= (TextView) m_rootView.findViewById(R.id.tv_moment_count);
		m_backgroundPicture = (ImageView) m_rootView.findViewById(R.id.iv_background);
		m_messagePromptView = (View) m_rootView.findViewById(R.id.rl_message_prompt);
		m_messagePromptClickFrameLayout = (FrameLayout) m_rootView.findViewById(R.id.fl_message_prompt);
		// The cast requires the context to implement View.OnClickListener or construction throws
		// ClassCastException; the listener set further down replaces this one.
		m_messageCountLinearLayout.setOnClickListener((View.OnClickListener) m_context);
		mRlNoMoment		= (FrameLayout) m_rootView.findViewById(R.id.rl_no_moment);
		// Inside UserMomentActivity the notification prompt is hidden here and again on every
		// bind.
		if (m_context instanceof UserMomentActivity)
			m_messagePromptView.setVisibility(View.INVISIBLE);
		
		m_messagePromptClickFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {								
				m_context.startActivity(new Intent(m_context, MomentNotifyActivity.class));
			}
		});
		m_messageCountLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_context.startActivity(new Intent(m_context, MomentNotifyActivity.class));				
			}
		});
		
		m_avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// From the friends feed the avatar opens the current profile's own moments page;
				// on a user page it opens the avatar dialog only when that profile has a non-empty
				// avatar URL.
				if(m_context instanceof FriendMomentActivity){
					Intent intent = new Intent(m_context, UserMomentActivity.class);
					intent.putExtra("freepp_id", Util.getCurrentProfileId());
			        m_context.startActivity(intent);
				}else if(m_context instanceof UserMomentActivity){
					BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getProfile(m_freeppId);
					if (profile != null) {
						String avatarUrl = profile.getAvatarUrl();					
						if(TextUtils.isEmpty(avatarUrl))
							return;
						DialogFactory.showAvatarDialog(m_context, profile.getPid());
					}
				} else {
					m_freeppId.equals(Util.getCurrentProfileId());
				}				
			}
		});
		transformation = new RoundedTransformationBuilder()
	    .borderColor(Color.BLACK)
	    .borderWidthDp(2)
	    .cornerRadiusDp(12)
	    .oval(false)
	    .build();
		// The tag starts false so the first call to randomChangeBackground picks a cover; it turns
		// true once a cover URL or a random drawable is shown.
		m_backgroundPicture.setTag(R.id.MomentCover_hasImage, false);
		m_backgroundPicture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the signed-in profile's own cover offers the change-cover item; m_freeppId
				// must have been set by setItemContent, or this throws NullPointerException.
				if (m_freeppId.equals(Util.getCurrentProfileId())) {
					FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(m_context);
			        builder.setItems(new String[]{m_context.getResources().getString(R.string.STRID_067_051)}, new FreeppDialogInterface.OnClickListener() {
			            @Override
			            public void onClick(FreeppDialogInterface dialog, int which) {
			            	// Index 0 is the single change-cover item; the hosting activity does
			            	// the picking, and the dialog is dismissed whatever was tapped.
			            	if (which == 0) {
			            		if(m_context instanceof FriendMomentActivity)
			            			((FriendMomentActivity)m_context).changeCover();
			            		else if (m_context instanceof UserMomentActivity)
			            			((UserMomentActivity)m_context).changeCover();
			            	}
			            	dialog.dismiss();
			            }
			        });
			        FreeppAlertDialog dialog = builder.create();
			        dialog.setCanceledOnTouchOutside(true);
			        dialog.show();
				}
			}
		});
	}

	
	@Override
	public View getItemView() {
		return m_rootView;
	}
	
	public void update(List<BaseMoment> momentList) {
		// Reads the first type of the first moment, so an empty list or a moment with no types
		// throws IndexOutOfBoundsException.
		BaseMoment moment = momentList.get(0);
		List<?> types = moment.getMomentTypes();
		String typeName = ((BaseMoment.MomentType) types.get(0)).name();
		// The placeholder is hidden once the list holds anything besides the single TOP entry,
		// e.g. a size of 3 hides it; nothing here shows it again.
		if (!(momentList.size() == 1 && typeName.equals("TOP"))) {
			mRlNoMoment.setVisibility(View.GONE);
		}
	}

	@Override
	public void setItemContent(BaseMoment moment, MomentAdapter momentAdapter) {
		TopOfMoment topOfMoment = (TopOfMoment) moment;
		m_freeppId = topOfMoment.getProfileId();
		String backgroundImagePath = topOfMoment.getBackgroundImagePath();
		
		BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getProfile(m_freeppId);

		// Uses the list given to the constructor, not the moment argument, to decide on the
		// placeholder.
		update(m_momentList);		
		if (profile != null) {
			String avatarUrl = profile.getAvatarUrl();
			if (!TextUtils.isEmpty(avatarUrl)) {
				String url = avatarUrl;				
				// Rounded corners and a border come from transformation; fit() scales the image to
				// the view's measured size.
				Picasso.with(Freepp.context)
						.load(url)
						.fit()
						.placeholder(R.drawable.sidebar_avatar_current_profile_default)
						.error(R.drawable.sidebar_avatar_current_profile_default)
						.transform(transformation)
						.into(m_avatar);
			} else {
				Picasso.with(Freepp.context)
						.load(R.drawable.sidebar_avatar_current_profile_default)
						.placeholder(R.drawable.sidebar_avatar_current_profile_default)
						.error(R.drawable.sidebar_avatar_current_profile_default)
						.into(m_avatar);
			}
			// With name X and alias Y the label reads "X (Y)"; when the two are equal only the
			// name is shown.
			String nameOrAlias = Util.getNameOrAlias(profile.getPid(), Util.getCurrentProfileId());
			if (nameOrAlias.equals(profile.getName())) {
				m_name.setText(profile.getName());
			} else {
				m_name.setText(profile.getName() + " (" + nameOrAlias + ")");
			}

			// A background path on the moment wins over the profile's cover URL, and the random
			// drawable is used only when both are empty.
			if (!TextUtils.isEmpty(backgroundImagePath)) {
				Picasso.with(Freepp.context)
						.load(backgroundImagePath)
						.placeholder(R.drawable.gallery_image_error)
						.error(R.drawable.gallery_image_error)
						.into(m_backgroundPicture);
			} else {
				String originUrl = profile.getMomentCoverUrl();
				if (!TextUtils.isEmpty(originUrl) ) {
					Picasso.with(Freepp.context)
							.load(originUrl)
							.placeholder(R.drawable.gallery_image_error)
							.error(R.drawable.gallery_image_error)
							.into(m_backgroundPicture);
					// Marks the cover as shown so later binds with no cover do not replace it with
					// a random drawable.
					m_backgroundPicture.setTag(R.id.MomentCover_hasImage, true);
				} else {
					randomChangeBackground();
				}
            }
		} else {
			// With no stored profile the header shows the default avatar, an empty name and a
			// random cover.
			Picasso.with(Freepp.context)
					.load(R.drawable.sidebar_avatar_current_profile_default)
					.placeholder(R.drawable.sidebar_avatar_current_profile_default)
					.error(R.drawable.sidebar_avatar_current_profile_default)
					.into(m_avatar);
			m_name.setText("");
			randomChangeBackground();
		}
		
		
		if (m_context instanceof UserMomentActivity) {
			m_messagePromptView.setVisibility(View.INVISIBLE);
		} else {
			// A count of 0 removes the badge from layout; e.g. 5 shows it with the text "5".
			int timelineEventCount = MomentsManager.getInstance().getDisplayTimelineEventCount();
			if (timelineEventCount == 0) {
				m_messageCountLinearLayout.setVisibility(View.GONE);
			} else {
				m_messageCountLinearLayout.setVisibility(View.VISIBLE);
				m_momentCount.setText(String.valueOf(timelineEventCount));
			}
		}
		
	}
	
	private String getAvatar(String profileId){
		BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getProfile(profileId);
		if (profile != null)
			return profile.getAvatarUrl();
		else
			return null;
	}
	
	private String getName(String profileId){
		BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getProfile(profileId);
		if (profile != null)
			return profile.getName();
		else
			return null;
	}

	@Override
	public void playAudio() {
	}

	@Override
	public String getDescription() {
		return "This is Top view";
	}

	@Override
	public int getPosition() {
		return 0;
	}
	
	private void randomChangeBackground() {
		// The tag was set to false in the constructor, so this cast never meets null.
		boolean hasImage = (Boolean) m_backgroundPicture.getTag(R.id.MomentCover_hasImage);
		if (!hasImage) {
			int ran_max = 6;
			Random m_random = new Random();
			// nextInt(6) yields 0 to 5, e.g. 3 selects moments_header_bg_004; the tag set below
			// keeps that choice across later binds.
			int randomInt = m_random.nextInt(ran_max);
			Print.i(TAG, "randomInt = " + randomInt);
			m_backgroundPicture.setImageResource(resoures[randomInt]);
			m_backgroundPicture.setTag(R.id.MomentCover_hasImage, true);
		}
	}
}
