/*
 * Builds an incoming-call control whose round contact handle in the middle is dragged left onto
 * the decline target or right onto the answer target. init lays out a hidden anchor image, the two
 * targets on either side of it, an animated hint, and the draggable handle on top.
 * ContactOnTouchListener moves the handle with the finger and calls SlideTabListener.hangup or
 * answer once when the handle reaches a target. On release it replaces the handle with a fresh
 * centered copy. After construction the contact field points at the image inside the current
 * handle, so the photo setters change the handle, not the anchor.
 */
package com.elvefen.faces.android.ui.call.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;

public class SlideTab extends RelativeLayout {

	public interface SlideTabListener {
		public void answer();
		public void hangup();
	}
	
	/**
	 * Used as the log tag and as the tag passed to the image loader.
	 */
	private String TAG = getClass().getSimpleName();
	private ImageView contact;
	private ImageView hangup;
	private ImageView answer;
	private ImageView animation;
	private RelativeLayout contactRoot;
	private SlideTabListener listener;
	/**
	 * Photo from setContactDrawable, reused when the handle is rebuilt on release.
	 */
	private Drawable drawable;
	
	public void setSliderTabListener(SlideTabListener listener) {
		this.listener = listener;
	}
	
	/**
	 * A null drawable is ignored, so the earlier photo and the stored drawable stay in place.
	 */
	public void setContactDrawable(Drawable drawable) {
		if(drawable == null)
			return;
		contact.setImageDrawable(drawable);
		this.drawable = drawable;
	}

	public SlideTab(Context context) {
		super(context);
		init();
	}

	public SlideTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlideTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// This first contact image stays invisible and serves only, through id 1000, as the anchor
		// that the targets and the hint are placed beside.
		LayoutParams params = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_contact_photo_width), (int) getResources().getDimension(R.dimen.in_coming_contact_photo_height));
		contact = new ImageView(getContext());
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		contact.setId(1000);
		contact.setVisibility(View.INVISIBLE);
		addView(contact, params);

		LayoutParams hangupParams = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_operta_height), (int) getResources().getDimension(R.dimen.in_coming_operta_height));
		hangup = new ImageView(getContext());
		hangup.setImageResource(R.drawable.ic_comingcall_target_decline);
		hangupParams.addRule(RelativeLayout.CENTER_VERTICAL);
		hangupParams.addRule(RelativeLayout.LEFT_OF, contact.getId());
		hangupParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.in_coming_operta_to_contact),0);
		this.addView(hangup, hangupParams);

		LayoutParams answerParams = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_operta_height), (int) getResources().getDimension(R.dimen.in_coming_operta_height));
		answer = new ImageView(getContext());
		answer.setImageResource(R.drawable.ic_comingcall_target_answer);
		answerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		answerParams.addRule(RelativeLayout.RIGHT_OF, contact.getId());
		answerParams.setMargins((int) getResources().getDimension(R.dimen.in_coming_operta_to_contact),0, 0, 0);
		this
				.addView(answer, answerParams);
		
		Print.i(TAG, "R.dimen.contact_photo_width : " + getResources().getDimension(R.dimen.in_coming_contact_photo_width));

		LayoutParams animationParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		animationParams.addRule(RelativeLayout.CENTER_VERTICAL);
		animationParams.addRule(RelativeLayout.RIGHT_OF, contact.getId());
		
		// The hint's drawable is cast to AnimationDrawable, so R.anim.incoming must inflate to
		// one. The animation runs only while the view is attached to a window.
		animation = new ImageView(getContext()) {

			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				((AnimationDrawable) animation.getDrawable()).start();
			}

			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				((AnimationDrawable) animation.getDrawable()).stop();
			}

		};
		animation.setImageResource(R.anim.incoming);
		addView(animation, animationParams);

		// The draggable handle is a padded frame holding the contact image. It is added last so it
		// draws above the anchor and the targets.
		params = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_contact_photo_width), (int) getResources().getDimension(R.dimen.in_coming_contact_photo_height));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		contactRoot = new RelativeLayout(getContext());
		
		LayoutParams contactParams = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_photo_bg), (int) getResources().getDimension(R.dimen.in_coming_photo_bg));
		contactParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Reassigns contact, so from here on it refers to the handle's image rather than the
		// anchor.
		contact = new ImageView(getContext());
		contact.setImageResource(R.drawable.sidebar_avatar_individual_default);
		contact.setPadding((int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding));
		contact.setBackgroundResource(R.drawable.incoming_normal);
		contactRoot.addView(contact, contactParams);
		contactRoot.setOnTouchListener(new ContactOnTouchListener());
		contactRoot.setPadding((int)getResources().getDimension(R.dimen.in_coming_photo_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_padding));
		contactRoot.setBackgroundResource(R.drawable.btn_comingcall_handle_normal);
		this.addView(contactRoot, params);
	}

	public void setContactImage(Context context, String url) {
		// Null, empty or blank URLs are ignored; otherwise loading is left to ImageUtil, with an
		// error placeholder.
		if (url == null || url.trim().length() <= 0 )
			return;
		
		ImageUtil.imageLoaderDisplayUrl(this.TAG, this.contact, url, R.drawable.gallery_image_error);
	}

	private class ContactOnTouchListener implements OnTouchListener {

		/**
		 * Set when a target fires and cleared on ACTION_DOWN; each rebuilt handle also gets a new
		 * listener with this flag false.
		 */
		private boolean triggered;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int width = v.getWidth();

			// m is the touch x relative to the handle's center, so offsetting by m recenters the
			// handle under the finger. Example: a width of 200 and a touch x of 150 give m 50, a
			// shift of 50 px to the right.
			int m = (int) event.getX();
			m = m - width / 2;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Print.d(TAG, "ACTION_DOWN");
				triggered = false;
				v.offsetLeftAndRight(m);
				// Clears the idle frame background while dragging.
				v.setBackgroundDrawable(null);
				break;
			case MotionEvent.ACTION_MOVE:
				Print.d(TAG, "ACTION_MOVE");
				v.offsetLeftAndRight(m);

				// Target centers are recomputed on every move from the targets' current bounds.
				int answerLeft = answer.getLeft();
				int answerCenter = answerLeft + (answer.getRight() - answerLeft) / 2;

				int hangupLeft = hangup.getLeft();
				int hangupCenter = hangupLeft + (hangup.getRight() - hangupLeft) / 2;

				// Left edge of the handle's content, just past its padding.
				int contactLeft = v.getLeft() + (int) getResources().getDimension(R.dimen.in_coming_photo_padding);
			
				// The trigger fires only once per drag, so the listener gets a single
				// answer() or hangup() for one gesture.
				if (contactLeft <= hangupCenter) {
					Print.i(TAG, "hangup");
					contact.setBackgroundResource(R.drawable.incoming_hangup);
					if(listener != null && !triggered) {
						triggered = true;
						listener.hangup();
					}
				}else if(contactLeft + v.getWidth() - (int) getResources().getDimension(R.dimen.in_coming_photo_padding) * 3 >= answerCenter){
					Print.i(TAG, "answer");
					contact.setBackgroundResource(R.drawable.incoming_answer);
					if(listener != null && !triggered) {
						triggered = true;
						listener.answer();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				Print.d(TAG, "ACTION_UP");
				// The dragged handle is not moved back. It is removed and rebuilt centered with
				// the same setup as init, using the stored drawable or else the default avatar.
				removeView(v);
				
				RelativeLayout.LayoutParams params = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_contact_photo_width), (int) getResources().getDimension(R.dimen.in_coming_contact_photo_height));
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				contactRoot = new RelativeLayout(getContext());
				
				LayoutParams contactParams = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_photo_bg), (int) getResources().getDimension(R.dimen.in_coming_photo_bg));
				contactParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				contact = new ImageView(getContext());
				if(drawable != null)
					contact.setImageDrawable(drawable);
				else
					contact.setImageResource(R.drawable.sidebar_avatar_individual_default);
				contact.setPadding((int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_bg_padding));
				contact.setBackgroundResource(R.drawable.incoming_normal);
				contactRoot.addView(contact, contactParams);
				contactRoot.setOnTouchListener(new ContactOnTouchListener());
				contactRoot.setPadding((int)getResources().getDimension(R.dimen.in_coming_photo_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_padding), (int)getResources().getDimension(R.dimen.in_coming_photo_padding));
				contactRoot.setBackgroundResource(R.drawable.btn_comingcall_handle_normal);
				SlideTab.this.addView(contactRoot, params);
				
				break;
			}

			// Returning true consumes the gesture, so this listener keeps getting the move and up
			// events.
			v.invalidate();
			return true;
		}

	}

}
