/*
 * Shows a blocked contact passed in the launching Intent, with name, alias, identity, avatar and
 * up to three images from their moments, and offers unblock or delete. onCreate reads the profile
 * first, then binds the views, then fills them, since filling reads the profile. Button taps send
 * a request through NIMFriendManager and show a progress dialog. The result arrives as a message
 * on the subscribed topics, and handleMessage then hides the dialog and either closes the screen
 * or shows the returned code. Avatar download events reload the head image when they concern this
 * profile.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BlockFriendInfoActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {
	/**
	 * Extra key under which callers put the parcelable profile; it is reused when starting
	 * FriendMoreInfoActivity.
	 */
	public static final String INTENT_PROFILE = "Profile";
	private static final String TAG = BlockFriendInfoActivity.class.getSimpleName();
	/**
	 * Cap on collected moment images, matching the three image views bound in findViews.
	 */
	private static final int MAX_MOMENT_IMAGE = 3;
	private LinearLayout llBack;
	private BaseProfile profile;
	private ImageView ivProfileDetailHead;
	private TextView tvProfileName;
	private TextView tvAlias;
	private TextView tvProfileId;
	private RelativeLayout rlTitleBar;
	private RelativeLayout rlMoment;
	private RelativeLayout rlMoreInfo;
	private ImageView ivMomentImage1;
	private ImageView ivMomentImage2;
	private ImageView ivMomentImage3;
	private Button btnDelete;
	private Button btnUnblock;
	private ArrayList<Attachment> attachmentList;
	private View mMainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainView = getLayoutInflater().inflate(R.layout.activity_block_friend_info, null);
		setContentView(mMainView);

		// Must run before initViewData, which calls methods on profile without a null check.
		resolveIntent();
		findViews();
		initViewData();
	}

	private void resolveIntent() {
		profile = (BaseProfile) getIntent().getParcelableExtra(INTENT_PROFILE);
	}

	/*
	 * find views and add listeners
	 */
	public void findViews() {
		// The returned value is used as a colour, passed straight to setBackgroundColor.
		int themeIndex = ThemeUtils.getColorByIndex();

		llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);

		rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
		rlTitleBar.setBackgroundColor(themeIndex);

		ivProfileDetailHead = (ImageView) findViewById(R.id.prof_detail_headview);
		ivProfileDetailHead.setOnClickListener(this);

		tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
		tvAlias = (TextView) findViewById(R.id.tv_profile_message);
		tvProfileId = (TextView) findViewById(R.id.tv_profile_id);

		ivMomentImage1 = (ImageView) findViewById(R.id.iv_moment_image1);
		ivMomentImage2 = (ImageView) findViewById(R.id.iv_moment_image2);
		ivMomentImage3 = (ImageView) findViewById(R.id.iv_moment_image3);

		rlMoment = (RelativeLayout) findViewById(R.id.rl_moment_item);
		rlMoment.setOnClickListener(this);

		rlMoreInfo = (RelativeLayout) findViewById(R.id.rl_more_info);
		rlMoreInfo.setOnClickListener(this);

		btnDelete = (Button) findViewById(R.id.ButtonDelete);
		btnDelete.setOnClickListener(this);

		btnUnblock = (Button) findViewById(R.id.ButtonUnblock);
		btnUnblock.setOnClickListener(this);
	}

	private void initViewData() {

		setHeadImage();

		setProfileName();

		tvAlias.setText(Util.getNameOrAlias(profile.getPid(), Util.getCurrentProfileId()));

		handleMomentImage();

		showMoreInfoItem();

		tvProfileId.setText(profile.getIdentity());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unsubscribes in onPause, so this screen listens only between resume and
		// pause.
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * On Events
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Request code from the message bundle; it carries either the success marker or the text
		// shown to the user.
		final String reqCode = msg.getData().getString("key.request.code");

		switch (msg.what) {
		case NIMFriendUiMessage.MSG_DELETE_BLACKLIST_ENTRY_WHAT:
		// Both delete requests are judged by the same success string. On success the screen
		// closes; otherwise the code itself is shown in an OK dialog.
		case NIMFriendUiMessage.MSG_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY_WHAT:
			hideProDlg();
			if ("DeleteBlackListEntry.Success".equals(reqCode)) {
				finish();
			} else {
				showAlertDialogWithOK(null, reqCode, null);
			}
			break;
		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
			final String pid = msg.getData().getString("key.id");
			final BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileByPid(pid, "");
			// Only avatar updates for this profile matter; the reload onto the head view is posted
			// 300 ms later.
			if (pid.equals(profile.getPid())) {
				ivProfileDetailHead.postDelayed(new Runnable() {
					@Override
					public void run() {
						ImageUtil.imageLoaderAvatar(TAG, ivProfileDetailHead, baseProfile);
					}
				}, 300);
			}
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, per the
		// Handler.Callback contract.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonUnblock:
			NIMFriendManager.getInstance().requestDeleteBlackListEntry(Util.getCurrentProfileId(), profile.getPid());
			// The progress dialog opened here is hidden in handleMessage when the result message
			// arrives.
			showProDlg(null);
			break;
		case R.id.ButtonDelete:
			NIMFriendManager.getInstance().requestDeleteFriendAndDeleteBlockEntry(Util.getCurrentProfileId(), profile.getPid());
			showProDlg(null);
			break;
		case R.id.rl_more_info:
			startMoreInfoActivity();
			break;
		case R.id.prof_detail_headview:
			// The avatar dialog opens only when the profile has a non-blank avatar URL, the same
			// test setHeadImage applies.
			if (profile != null && profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0) {
				DialogFactory.showAvatarDialog(this, profile.getPid());
			}
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}

	private void startMoreInfoActivity() {
		Intent intent = new Intent(this, FriendMoreInfoActivity.class);
		intent.putExtra(INTENT_PROFILE, profile);
		startActivity(intent);
	}

	/**
	 * set Contact Profile Head Image
	 */
	private void setHeadImage() {
		// Check the profile whether has Avatar Url
		if (profile != null && profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0) {
			ImageUtil.imageLoaderAvatar(TAG, ivProfileDetailHead, profile);
		}
	}

	/**
	 * Show the profile name if it is not empty, otherwise the default name.
	 */
	private void setProfileName() {
		if (profile != null && !TextUtils.isEmpty(profile.getName())) {
			tvProfileName.setText(profile.getName());
		} else
			tvProfileName.setText(R.string.STRID_050_067);
	}

	private void handleMomentImage() {
		attachmentList = new ArrayList<Attachment>();
		attachmentList.clear();
		// The cast requires the manager to return an ArrayList; a null or empty result leaves
		// attachmentList empty.
		List<Moment> momentList = (ArrayList<Moment>) MomentsManager.getInstance().getMomentsOfSomeone("", profile.getPid());
		if (null != momentList && momentList.size() > 0) {
			for (Moment moment : momentList) {
				LinkedList<Attachment> attachList = (LinkedList<Attachment>) moment.getAttachList();
				// Only moments whose first attachment is of type image contribute, and then their
				// attachments are taken up to the cap. For example, two such moments with two
				// attachments each yield both from the first and one from the second.
				if (null != attachList && attachList.size() > 0 && "image".equals(attachList.getFirst().getMine())) {
					for (Attachment attachment : attachList) {
						if (attachmentList.size() < MAX_MOMENT_IMAGE) {
							attachmentList.add(attachment);
						} else {
							break;
						}
					}
				}
				// Stops scanning moments once three attachments are collected.
				if (attachmentList.size() >= MAX_MOMENT_IMAGE) {
					break;
				}
			}
		}

		setMomentImage();
	}

	private void setMomentImage() {
		// Images fill the slots from the right: one image goes to the third view, two go to the
		// second and third, and three fill all. Zero leaves every view untouched.
		switch (attachmentList.size()) {
		case 1:
			setMomentImage(attachmentList.get(0), ivMomentImage3);
			break;
		case 2:
			setMomentImage(attachmentList.get(0), ivMomentImage2);
			setMomentImage(attachmentList.get(1), ivMomentImage3);
			break;
		case 3:
			setMomentImage(attachmentList.get(0), ivMomentImage1);
			setMomentImage(attachmentList.get(1), ivMomentImage2);
			setMomentImage(attachmentList.get(2), ivMomentImage3);
			break;
		}
	}

	private void setMomentImage(final Attachment attachment, ImageView ivAttachment) {
		ivAttachment.setScaleType(ImageView.ScaleType.CENTER_CROP);

		String thumbLocalPath = attachment.getThumbnailImageLocal();
		String pathLocal = attachment.getPathLocal();
		String thumbPath = attachment.getThumbnailImagePath();
		String path = attachment.getPath();
		// White placeholder handed to each loader call below.
		final ColorDrawable defaultDrawable = new ColorDrawable(this.getResources().getColor(R.color.white));
		// Sources are tried in order: local thumbnail, local full image downscaled, remote
		// thumbnail, remote full image. If all are empty, nothing is loaded into the view.
		if (!TextUtils.isEmpty(thumbLocalPath)) {
			// show thumbnail image local
			ImageUtil.imageLoaderDisplayByPath(TAG, ivAttachment, thumbLocalPath, defaultDrawable);
		} else if (!TextUtils.isEmpty(pathLocal)) {
			// resize a image to thumb
			Map<String, Integer> thumbnailSize = ImageUtil.getThumbnailResize(pathLocal);
			// Width and height come from the "width" and "height" keys of the map returned by
			// getThumbnailResize.
			ImageSize imageSize = new ImageSize(thumbnailSize.get("width"), thumbnailSize.get("height"));
			ImageUtil.imageLoaderDisplayByPathWithSizeAndCallback(TAG, ivAttachment, pathLocal, imageSize, attachment, defaultDrawable);
		} else if (!TextUtils.isEmpty(thumbPath)) {
			ImageUtil.imageLoaderDisplayByPathWithCallBack(TAG, ivAttachment, thumbPath, attachment, defaultDrawable);
		} else if (!TextUtils.isEmpty(path)) {
			ImageUtil.imageLoaderDisplayByPathWithCallBack(TAG, ivAttachment, path, attachment, defaultDrawable);
		}
	}

	private void showMoreInfoItem() {
		rlMoreInfo.setVisibility(View.VISIBLE);
	}

}
