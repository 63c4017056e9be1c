/*
 * Builds and binds one row of the moments notification list, showing who acted, what they did,
 * when, and a preview of the affected moment. The constructor inflates the row and caches its
 * views once, and each bind goes through setItemContent, which runs resetUI, then setUIDisplay,
 * then setUIContent. setUIDisplay picks visibilities from flags that setUIFlags derives from the
 * moment and the event action, and setUIContent then fills text, avatar and preview, overriding
 * some of those visibilities. The TimeLineEvent must be stored through setFmn (or
 * setItemContentWithFmn) before binding, because both stages dereference getFmn() without a null
 * check.
 */
package com.elvefen.faces.android.ui.moments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.TimeLineEvent;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as a recyclable holder for one row view: the same instance is rebound to new moment and
 * event data, so every per-bind field and view state must be reset or overwritten on each
 * setItemContent.
 */
public class MomentItemOfNotify implements MomentItem {

	public final static String TAG = MomentItemOfNotify.class.getSimpleName();

	private View m_rootView;
	private TimeLineEvent m_fmn;
	private BaseMoment m_baseMoment;

	private RelativeLayout m_notify_item,m_notify_more;
	private TextView m_name,m_comment, m_date, m_attach_text;
	private ImageView m_avatar,m_like_img, m_attach_img, m_attach_voice, m_attach_voice_s,m_attach_video_s;
	private View m_devide_line,m_bottom_line;
	/**
	 * Flags computed by setUIFlags and read by setUIDisplay; setUIFlags only ever sets them to
	 * true, so resetUI must clear them first or a recycled row would keep the flags of earlier
	 * binds.
	 */
	public boolean m_isLike,m_isComment,m_isTag,m_attachIsImg,m_attachIsText,m_attachIsVoice,m_attachIsVideo;

	private Context m_context;
	private MomentNotifyListAdapter m_adapter;

	SimpleDateFormat m_dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.US);

	/**
	 * Created lazily by showDebugDialog and then reused for the life of this item.
	 */
	private ProgressDialog m_debugDialog;
	/**
	 * Resolved in setUIContent and read later by the like, comment and create text setters through
	 * String.format, so those setters must run after the name lookup.
	 */
	private String originProfileName;
	private BaseProfile originProfile;


	/**
	 * Constructor
	 */
	public MomentItemOfNotify(Context context) {
		m_context = context;

		// Inflated with a null parent, so the layout parameters of the XML root are not applied
		// here; the list that hosts the view supplies its own.
		m_rootView = LayoutInflater.from(m_context).inflate(R.layout.item_moments_notify, null);
		m_notify_item = (RelativeLayout) m_rootView.findViewById(R.id.rl_notify_item);
		m_name = (TextView) m_rootView.findViewById(R.id.tv_name);
		m_comment = (TextView) m_rootView.findViewById(R.id.tv_comment);
		m_date = (TextView) m_rootView.findViewById(R.id.tv_date);
		m_attach_text = (TextView) m_rootView.findViewById(R.id.tv_attach_text);
		m_avatar = (ImageView) m_rootView.findViewById(R.id.iv_avatar);
		m_like_img = (ImageView) m_rootView.findViewById(R.id.iv_like_img);
		m_attach_img = (ImageView) m_rootView.findViewById(R.id.iv_attach_img);
		m_attach_voice = (ImageView) m_rootView.findViewById(R.id.iv_attach_voice);
		m_attach_voice_s = (ImageView)m_rootView.findViewById(R.id.iv_attach_voice_s);
		m_attach_video_s = (ImageView) m_rootView.findViewById(R.id.iv_attach_video_s);
		m_devide_line = (View) m_rootView.findViewById(R.id.v_devide_line);
		m_bottom_line = (View) m_rootView.findViewById(R.id.v_bottom_line);

	}

	@Override
	public View getItemView() {
		return m_rootView;
	}

	@Override
	public int getPosition() {
		// Returns 0 for every row, whatever its place in the list.
		return 0;
	}

	public TimeLineEvent getFmn() {
		return m_fmn;
	}

	public void setFmn(TimeLineEvent fmn) {
		m_fmn = fmn;
	}


	@Override
	public void playAudio() {


	}

	/**
	 * Clears flags, texts and images left by a previous bind; text colours, visibilities and click
	 * listeners are not touched here because setUIDisplay and setUIContent set them again on every
	 * bind.
	 */
	private void resetUI() {
		m_attachIsVoice=false;
		m_attachIsImg=false;
		m_attachIsText=false;
		m_attachIsVideo=false;
		m_notify_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
		m_isTag=false;
		m_isComment=false;
		m_isLike=false;
		m_name.setText("");
		m_comment.setText("");
		m_date.setText("");
		m_attach_text.setText("");

		m_avatar.setImageResource(R.drawable.sidebar_avatar_individual_default);
		m_attach_img.setImageResource(R.drawable.gallery_image_error);

	}
	/**
	 * Shows the full-width bottom line and hides the divider; the two are mutually exclusive, and
	 * hideBottomLine does the reverse, so the caller chooses per row which one appears.
	 */
	public void showBottomLine(){
		m_bottom_line.setVisibility(View.VISIBLE);
		m_devide_line.setVisibility(View.GONE);

	}
	public void hideBottomLine(){
		m_bottom_line.setVisibility(View.GONE);
		m_devide_line.setVisibility(View.VISIBLE);
	}
	/**
	 * Stores the event before binding because setUIFlags and setUIContent read getFmn() during
	 * setItemContent.
	 */
	public void setItemContentWithFmn(BaseMoment baseMoment, MomentAdapter adapter, TimeLineEvent fmn) {
		setFmn(fmn);
		setItemContent(baseMoment, adapter);
	}
	@Override
	public void setItemContent(BaseMoment baseMoment, MomentAdapter adapter) {

		m_baseMoment = baseMoment;
		// The cast throws ClassCastException if any other MomentAdapter is passed in.
		m_adapter = (MomentNotifyListAdapter) adapter;

		// The order matters: setUIContent runs last so it can override visibilities and listeners
		// chosen by setUIDisplay, for example hiding the whole preview for an unknown action.
		resetUI();
		setUIDisplay();
		setUIContent();
	}

	private void setUIFlags() {
		Moment moment = (Moment) m_baseMoment;
		// A null moment leaves all flags false, but setUIDisplay and setUIContent still
		// dereference the moment afterwards.
		if (moment == null) {
			return;
		}

		if(!TextUtils.isEmpty(moment.getMsg())){
			m_attachIsText=true;
		}

		// Only the first attachment decides the media flag, and it needs an exact mime match, so
		// at most one of the image, voice and video flags is set here; setUIContent instead tests
		// the mime with startsWith.
		if(moment.getAttachList()!=null&& moment.getAttachList().size() >0){
			if(moment.getAttachList().get(0).getMine().equals("image")){
				m_attachIsImg=true;
			}else if(moment.getAttachList().get(0).getMine().equals("audio")){
				m_attachIsVoice=true;
			}else if(moment.getAttachList().get(0).getMine().equals("video")){
				m_attachIsVideo=true;
			}
		}

		// Each action is compared independently; getAction() must be non-null or equals throws.
		if(getFmn().getAction().equals(TimeLineEvent.TYPE_TAG)){
			m_isTag=true;
		}
		if(getFmn().getAction().equals(TimeLineEvent.TYPE_REMARK)){
			m_isLike=true;
		}
		if(getFmn().getAction().equals(TimeLineEvent.TYPE_COMMENT)){
			m_isComment=true;
		}

	}

	private void setUIDisplay() {
		setUIFlags();
		// Both branches below currently lay out the row the same way (comment visible, like icon
		// invisible, date below the comment); they differ only in that the first one also sets the
		// click listener.
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) m_date.getLayoutParams();

		if(!m_isComment && !m_isLike){
			m_comment.setVisibility(View.VISIBLE);
			m_like_img.setVisibility(View.INVISIBLE);
			params.addRule(RelativeLayout.BELOW, R.id.tv_comment);
			// invalid moments are handled in setUIContent
			Moment mmt = (Moment) m_baseMoment;
			// The cast and getIsValid() call here are unguarded, so binding requires a non-null
			// Moment.
			if(mmt.getIsValid()!=0){
				m_notify_item.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Opens the detail screen unless the preview text is visible and equals
						// STRID_067_036; the two branches together reduce to that single
						// condition, read at click time from the current view state.
						if (m_baseMoment != null && !TextUtils.isEmpty(((Moment) m_baseMoment).getMomentId()))
						{
							String txt=m_context.getResources().getString(R.string.STRID_067_036);
							boolean compare=TextUtils.equals(m_attach_text.getText(),txt);
							if(m_attach_text.getVisibility()!=View.VISIBLE){
								Intent intent = new Intent(m_context, MomentDetailActivity.class);
								// The moment is passed whole as the "moment_base" extra, so
								// BaseMoment must be a type that Intent.putExtra accepts.
								intent.putExtra("moment_base", m_baseMoment);
								m_context.startActivity(intent);
							}else if(m_attach_text.getVisibility()==View.VISIBLE&&!compare){
								Intent intent = new Intent(m_context, MomentDetailActivity.class);
								intent.putExtra("moment_base", m_baseMoment);
								m_context.startActivity(intent);
							}





						}
					}
				});
			}else {
				m_notify_item.setOnClickListener(null);
			}

		}else{
			m_comment.setVisibility(View.VISIBLE);
			m_like_img.setVisibility(View.INVISIBLE);
			params.addRule(RelativeLayout.BELOW, R.id.tv_comment);
		}


		m_date.setLayoutParams(params);

		// All five attachment views are hidden first and then revealed by a priority chain: voice,
		// then image, then text, then video. For example a moment with text and a video shows only
		// the text, because the text branch is reached before the video branch.
		m_attach_text.setVisibility(View.GONE);
		m_attach_img.setVisibility(View.GONE);
		m_attach_voice.setVisibility(View.GONE);
		m_attach_voice_s.setVisibility(View.GONE);
		m_attach_video_s.setVisibility(View.GONE);

		if(m_attachIsVoice){
			if(m_attachIsImg){
				m_attach_img.setVisibility(View.VISIBLE);
				m_attach_voice_s.setVisibility(View.VISIBLE);
			}else{
				// Voice with message text shows the text plus a small voice badge; voice alone
				// shows the large voice icon.
				if(m_attachIsText){
					m_attach_text.setVisibility(View.VISIBLE);
					m_attach_voice_s.setVisibility(View.VISIBLE);
				}else{
					m_attach_voice.setVisibility(View.VISIBLE);
				}
			}
		}else if(m_attachIsImg){
			m_attach_img.setVisibility(View.VISIBLE);
			m_attach_voice.setVisibility(View.GONE);
			m_attach_voice_s.setVisibility(View.GONE);
		}else if(m_attachIsText){
			m_attach_text.setVisibility(View.VISIBLE);
		}else if(m_attachIsVideo){
			m_attach_img.setVisibility(View.VISIBLE);
			m_attach_video_s.setVisibility(View.VISIBLE);
		}





	}

	/**
	 * Read rows turn grey and unread rows white; setUIContent sets its own background, so this
	 * must be called after setItemContent for its colour to stay.
	 */
	public void setisRead(boolean hasRead){
		if(hasRead){
			m_notify_item.setBackgroundColor(Color.parseColor("#DDDDDD"));
		}else{
			m_notify_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
	}


	/**
	 * Resolves the actor shown on the row: the default name STRID_050_067 is replaced by the local
	 * profile for the current user, or by the stored profile name and then the friend alias when
	 * the actor is a friend. getOrigin() must be non-null because equals is called on it.
	 */
	private void setUIContent() {
		String avatorUrl="";
		String origin = getFmn().getOrigin();
		originProfileName = m_context.getString(R.string.STRID_050_067);
		BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileByPid(origin, "");



		if(origin.equals(Util.getCurrentProfileId())){
			// The same local-profile map entry is looked up three times and cast to MyProfile for
			// name and avatar.
			originProfileName=((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(origin)).getName();
			avatorUrl=((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(origin)).getAvatarUrl();
			originProfile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(origin);
		}else{
			if(baseProfile!=null){
				originProfileName = baseProfile.getName();
			}
			originProfile = NIMFriendManager.getInstance().queryFriendsProfile(Util.getCurrentProfileId(), origin);
			if (originProfile != null){
				originProfileName = Util.getNameOrAlias(origin, Util.getCurrentProfileId());
				avatorUrl=originProfile.getAvatarUrl();
			}
		}

		// avatorUrl only selects the branch; both branches load baseProfile.getItemAvatarUrl()
		// through Picasso with a circle crop. When avatorUrl is set but that item URL is null,
		// nothing is loaded and the default avatar from resetUI stays.
		if(!TextUtils.isEmpty(avatorUrl)){
			m_avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (baseProfile!=null && baseProfile.getItemAvatarUrl() != null){
				Picasso.with(Freepp.context)
						.load(baseProfile.getItemAvatarUrl())
						.transform(new ImageUtil.CircleTransform())
						.placeholder(R.drawable.sidebar_avatar_individual_default)
						.error(R.drawable.sidebar_avatar_individual_default)
						.into(m_avatar);
			}
		}else{
			m_avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if(baseProfile!=null&&!TextUtils.isEmpty(baseProfile.getItemAvatarUrl())){
				Picasso.with(Freepp.context)
						.load(baseProfile.getItemAvatarUrl())
						.transform(new ImageUtil.CircleTransform())
						.placeholder(R.drawable.sidebar_avatar_individual_default)
						.error(R.drawable.sidebar_avatar_individual_default)
						.into(m_avatar);

			}else{
				ImageUtil.imageLoaderDisplayDrawble(
						TAG, m_avatar,
						R.drawable.sidebar_avatar_individual_default,
						R.drawable.sidebar_avatar_individual_default);
			}

		}

		// Falls back to STRID_000_043 when the resolved name is empty, for example a profile
		// stored with no name.
		if (!TextUtils.isEmpty(originProfileName)) {
			m_name.setText(originProfileName);
		} else {
			m_name.setText(R.string.STRID_000_043);
		}

		// set time
		m_date.setText(DateUtil.convertISOTimeToShort(getFmn().getTime(),false));
		// try to get comment from mmt of fmn.payload
		Moment moment = (Moment) m_baseMoment;
		Comment comment = null;

		// A moment with isValid 0 is shown greyed out with the STRID_067_054 text and the delete
		// icon, and the row gets no click listener.
		if(moment.getIsValid()==0){
			m_date.setTextColor(m_context.getResources().getColor(R.color.trgb_ffa7a7a7));
			m_name.setTextColor(m_context.getResources().getColor(R.color.trgb_ff878787));

			m_comment.setTextColor(m_context.getResources().getColor(R.color.trgb_ffa7a7a7));
			m_comment.setText(R.string.STRID_067_054);
			m_attach_img.setImageResource(R.drawable.icon_moment_delete);

			m_attach_img.setVisibility(View.VISIBLE);
			m_notify_item.setBackgroundColor(m_context.getResources().getColor(R.color.trgb_fffafafa));
			m_notify_item.setOnClickListener(null);


		}else{
			// Scans from the end so the newest comment by the event's actor wins; with comments by
			// A "hi", B "x", A "bye" and origin A, i=2 matches and "bye" is chosen. The cast
			// requires the list to be a LinkedList.
			LinkedList<Comment> comments = (LinkedList<Comment>) moment.getCommentList();
			if (comments != null) {
				for (int i = comments.size() - 1; i > -1; i--) {
					if (getFmn().getOrigin().equals(comments.get(i).getAuthor())) {
						comment = comments.get(i);
						break;
					}
				}
			}

			// True when the actor has no comment on the moment or the comment text is empty; only
			// then is STRID_067_054 written, otherwise the text is left for the action-specific
			// setters below.
			boolean isCommnentTexEmpty = false;
			if (null != comment) {

				if (TextUtils.isEmpty(comment.getMsg())) {
					isCommnentTexEmpty = true;
				} else {
					isCommnentTexEmpty = false;
				}
			} else {
				isCommnentTexEmpty = true;
			}

			if (isCommnentTexEmpty) {
				m_comment.setTextColor(m_context.getResources().getColor(R.color.trgb_ff181818));
				m_comment.setText(R.string.STRID_067_054);
			} else {
				m_comment.setTextColor(m_context.getResources().getColor(R.color.trgb_ff181818));
			}
			// Replaces any listener from setUIDisplay or an earlier bind, so every valid moment
			// row opens the detail screen under the same rule as above.
			m_notify_item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (m_baseMoment != null && !TextUtils.isEmpty(((Moment) m_baseMoment).getMomentId()))
					{
						String txt=m_context.getResources().getString(R.string.STRID_067_036);
						boolean compare=TextUtils.equals(m_attach_text.getText(),txt);
						if(m_attach_text.getVisibility()!=View.VISIBLE){
							Intent intent = new Intent(m_context, MomentDetailActivity.class);
							intent.putExtra("moment_base", m_baseMoment);
							m_context.startActivity(intent);
						}else if(m_attach_text.getVisibility()==View.VISIBLE&&!compare){
							Intent intent = new Intent(m_context, MomentDetailActivity.class);
							intent.putExtra("moment_base", m_baseMoment);
							m_context.startActivity(intent);
						}



					}
				}
			});

			m_date.setTextColor(m_context.getResources().getColor(R.color.trgb_ff8b8b8b));
			m_name.setTextColor(m_context.getResources().getColor(R.color.trgb_ff269533));
			// Overrides the white background set by resetUI.
			m_notify_item.setBackgroundResource(R.color.bg_list_item_color);
			//get smaller emoji
			m_attach_text.setText(getEmojiString(moment.getMsg()));

			// The first image or video attachment with a usable path supplies the thumbnail and
			// ends the loop. Images try local thumbnail, local file, remote thumbnail, then remote
			// path; videos try only the local and remote thumbnails. Local sources use
			// moment_default_picture as placeholder, remote ones gallery_image_error.
			// getAttachList() must be non-null whenever getHasAttach() is non-zero.
			if (moment.getHasAttach() != 0) {
				m_rootView.findViewById(R.id.iv_attach_background).setVisibility(View.VISIBLE);
				LinkedList<Attachment> attachments = (LinkedList<Attachment>) moment.getAttachList();
				for (Attachment attach : attachments) {


					// stop at the first attachment that has a displayable image
					if (attach.getMine().startsWith("image")) {
						m_attach_img.setVisibility(View.VISIBLE);

						if (!TextUtils.isEmpty(attach.getThumbnailImageLocal())) {
							String imgPath = attach.getThumbnailImageLocal();
							ImageUtil.imageLoaderDisplayByPath(
									TAG,
									m_attach_img,
									imgPath,
									R.drawable.moment_default_picture);
							break;
						} else if (!TextUtils.isEmpty(attach.getPathLocal())) {
							String imgPath = attach.getPathLocal();
							ImageUtil.imageLoaderDisplayByPath(
									TAG,
									m_attach_img,
									imgPath,
									R.drawable.moment_default_picture);
							break;
						} else if (!TextUtils.isEmpty(attach.getThumbnailImagePath())) {
							String imgPath = attach.getThumbnailImagePath();
							ImageUtil.imageLoaderDisplayByPath(
									TAG, m_attach_img,
									imgPath,
									R.drawable.gallery_image_error);
							break;
						} else if (!TextUtils.isEmpty(attach.getPath())) {
							String imgPath = attach.getPath();
							ImageUtil.imageLoaderDisplayByPath(
									TAG,
									m_attach_img,
									imgPath,
									R.drawable.gallery_image_error);
							break;
						}
					}else if (attach.getMine().startsWith("video")) {
						m_attach_img.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(attach.getThumbnailImageLocal())) {
							String imgPath = attach.getThumbnailImageLocal();
							ImageUtil.imageLoaderDisplayByPath(
									TAG,
									m_attach_img,
									imgPath,
									R.drawable.moment_default_picture);
							break;

						} else if (!TextUtils.isEmpty(attach.getThumbnailImagePath())) {
							String imgPath = attach.getThumbnailImagePath();
							ImageUtil.imageLoaderDisplayByPath(
									TAG, m_attach_img,
									imgPath,
									R.drawable.gallery_image_error);
							break;
						}

					}
				}
			}

			// Chooses the sentence for m_comment from the event action; any other action hides the
			// preview area and its text, image and voice views.
			if (getFmn().getAction().equals(TimeLineEvent.TYPE_TAG)) {
				setTagUIContent();
			} else if (getFmn().getAction().equals(TimeLineEvent.TYPE_REMARK)) {
				setLikeUIContent();
			} else if (getFmn().getAction().equals(TimeLineEvent.TYPE_COMMENT)) {
				setCommentUIContent();
			}else if (getFmn().getAction().equals(TimeLineEvent.TYPE_CREATE)) {
				setCreateMntContent();
			}
			else {
				m_rootView.findViewById(R.id.iv_attach_background).setVisibility(View.GONE);
				m_attach_text.setVisibility(View.GONE);
				m_attach_img.setVisibility(View.GONE);
				m_attach_voice.setVisibility(View.GONE);
				m_attach_voice_s.setVisibility(View.GONE);
			}
			// without an origin, hide the attachment preview
			Moment mmt = (Moment) m_baseMoment;
			// A moment without an origin id also gets its preview hidden, after the action text
			// has been set.
			if(mmt == null||TextUtils.isEmpty(mmt.getOriginId())){
				m_rootView.findViewById(R.id.iv_attach_background).setVisibility(View.GONE);
				m_attach_text.setVisibility(View.GONE);
				m_attach_img.setVisibility(View.GONE);
				m_attach_voice.setVisibility(View.GONE);
				m_attach_voice_s.setVisibility(View.GONE);
			}


		}


	}

	/**
	 * Shows the tag sentence only when the moment came from someone else and the current profile
	 * appears in the relatedIds JSON array; for example relatedIds ["p1","p2"] with current
	 * profile p2 matches. Malformed JSON is only logged, leaving m_comment as setUIContent left
	 * it.
	 */
	private void setTagUIContent() {
		Moment moment = (Moment) m_baseMoment;

		String myProfileId = Util.getCurrentProfileId();

		// If there is no moment from fmn, nothing to show
		if (moment == null) {
			Log.d(TAG, "FMN action 1 (someone tag me), moment from fmn is null");
			return;
		}

		// If I made this FMN, do nothing
		if (moment.getOriginId().equals(myProfileId)) {
			Log.d(TAG, "FMN action 1 (someone tag me), " + moment.getMomentId() + " should not sent by " + myProfileId);
			return;
		}

		// Check if I am really tagged in the moment
		String tags = moment.getRelatedIds();
		Boolean tagMeFound = false;
		try {
			JSONArray tagJArr = new JSONArray(tags);
			for (int tagNo = 0; tagNo < tagJArr.length(); tagNo++) {
				if (myProfileId.equals(tagJArr.getString(tagNo))) {
					tagMeFound = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (tagMeFound) {
			m_comment.setText(R.string.STR_MOMENT_NOTIFY_TAG);
		} else {
			Log.d(TAG, "FMN action 1 (someone tag me), tag not found");
		}

	}

	/**
	 * Formats STRID_067_053 with originProfileName, which setUIContent has already resolved.
	 */
	private void setLikeUIContent() {
		Moment moment = (Moment) m_baseMoment;

		// If there is no moment from fmn, nothing to show
		if (moment == null) {
			Log.d(TAG, "FMN action 2 (someone like my moment), moment from fmn is null");
			return;

			// Normal case, show like in UI
		} else {
			m_comment.setText(String.format(m_context.getString(R.string.STRID_067_053), originProfileName));
		}


	}

	/**
	 * Writes the comment sentence only when the current profile created the moment; otherwise
	 * m_comment keeps what setUIContent set and the case is only logged.
	 */
	private void setCommentUIContent() {
		Moment moment = (Moment) m_baseMoment;

		// If there is no moment from fmn, nothing to show
		if (moment == null) {
			Log.d(TAG, "FMN action 4 (someone comment my moment), moment from fmn is null");
			return;

			// Only show the comment text if I created this moment
		} else if (moment.getOriginId() != null && moment.getOriginId().equals(Util.getCurrentProfileId())) {
			m_comment.setText(String.format(m_context.getString(R.string.STRID_067_052), originProfileName));
			return;

		} else {
			Log.d(TAG, "FMN action 4 (someone comment my moment), " + moment.getMomentId() + " was not sent by " + Util.getCurrentProfileId());

		}


	}

	private void setCommentByCommentUIContent() {
		Moment moment = (Moment) m_baseMoment;

		// If there is no moment from fmn, nothing to show
		if (moment == null) {
			Log.d(TAG, "FMN action 6 (someone comment by my comment), moment from fmn is null");
			return;
		}

		LinkedList<Comment> comments = (LinkedList<Comment>) moment.getCommentList();
		Log.d(TAG, "FMN action 6 (someone comment by my comment), comment not found: ");


	}

	/**
	 * Picks the first comment in list order written by the event's actor and replying to the
	 * current profile, and shows its text with small emoji; if none matches, only a log line is
	 * written.
	 */
	private void setCommentReplyUIContent() {
		Moment moment = (Moment) m_baseMoment;

		// If there is no moment from fmn, nothing to show
		if (moment == null) {
			Log.d(TAG, "FMN action 7 (someone reply my comment), moment from fmn is null");
			return;
		}

		Comment comment = null;
		LinkedList<Comment> comments = (LinkedList<Comment>) moment.getCommentList();

		if (comments != null) {
			for (Comment singleComment : comments) {
				// Match : reply to me & sender is notification sender.
				if (getFmn().getOrigin().equals(singleComment.getAuthor()) && Util.getCurrentProfileId().equals(singleComment.getReplyTo()) && getFmn().getOrigin().equals(singleComment.getAuthor())) {
					comment = singleComment;
					break;
				}
			}

			if (null != comment) {
				m_comment.setText(getEmojiString(comment.getMsg()));
			} else {
				Log.d(TAG, "FMN action 7 (someone reply my comment), reply not found");
			}
		}
	}

	/**
	 * Shows STRID_067_057_1 with the actor's name for moments created by others; a missing origin
	 * id or the user's own moment only logs and leaves m_comment unchanged.
	 */
	private void setCreateMntContent() {
		Moment moment = (Moment) m_baseMoment;

		// If there is no moment from fmn, nothing to show
		if (moment == null || TextUtils.isEmpty(moment.getOriginId())) {
			Log.d(TAG, "Create mnt notify, moment from fmn is null");
			return;

			// If I did create this moment, do nothing
		} else if (moment.getOriginId().equals(Util.getCurrentProfileId())) {
			Log.d(TAG, "Receive my own MNT, pid=" + Util.getCurrentProfileId() + " , mid=" + moment.getMomentId());
			return;

			// Normal case, show content
		} else {
			m_comment.setText(String.format(m_context.getString(R.string.STRID_067_057_1), originProfileName));
		}

	}

	/**
	 * Returns null for null or empty text; otherwise parseMsgFace renders emoji codes with the
	 * small emoji set and the image_face_arr names.
	 */
	private SpannableString getEmojiString(String txt) {
		if ((txt != null) && (txt.length() != 0)) {
			return new SpannableString(ConvMsgUtil.parseMsgFace(m_context, txt, 0, 2, EmojiRes.SMALL_EMOJI_IDS, m_context.getResources().getStringArray(R.array.image_face_arr)));
		} else {
			return null;
		}
	}

	/**
	 * The message is set only when the dialog is first created, so later calls show it again with
	 * the first message, not the new string.
	 */
	private void showDebugDialog(String string) {
		if (m_debugDialog == null) {
			m_debugDialog = new ProgressDialog(m_context);
			m_debugDialog.setCancelable(true);
			m_debugDialog.setCanceledOnTouchOutside(true);
			m_debugDialog.setMessage(string);
		}

		m_debugDialog.show();
	}

	/**
	 * Returns a fixed description, the same for every row.
	 */
	@Override
	public String getDescription() {
		return "This is moment notify view";
	}

}
