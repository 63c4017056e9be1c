/*
 * Builds an incoming-call slider: a draggable handle showing the caller's photo sits in the
 * centre, with a decline target on its left and an answer target and looping animation on its
 * right, all laid out around an invisible placeholder. Touch events move the handle sideways under
 * the finger, and reaching either target swaps the photo background and calls the registered
 * listener. Releasing discards the dragged handle and builds a fresh one in the centre, reusing
 * the drawable kept by setContactDrawable.
 */
package com.quarovex.freeppmobile.android.ui.call.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.utility.Print;

public class SlideTab extends RelativeLayout {

	/**
	 * With no listener set, drags still move and highlight the handle but fire no callback.
	 */
	public void setSliderTabListener(SlideTabListener l) {
		listener = l;
	}
	
	private String TAG = getClass().getSimpleName();

	public interface SlideTabListener {
		void answer();

		void hangup();
	}

	private SlideTabListener listener;

	/**
	 * Holds the centred placeholder only while init positions the targets; init then points it at
	 * the handle's photo, and each release points it at the new handle's photo.
	 */
	private ImageView contact;

	private ImageView hangup;

	private ImageView answer;
	private ImageView animation;
	private RelativeLayout contactRoot;

	/**
	 * A null drawable is ignored and the previous one kept; the stored copy is what a release uses
	 * to refill the rebuilt handle.
	 */
	public void setContactDrawable(Drawable drawable) {
		if (drawable != null) {
			contact.setImageDrawable(drawable);
			this.drawable = drawable;
		}
	}

	public SlideTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlideTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideTab(Context context) {
		super(context);
		init();
	}

	private void init() {

		LayoutParams lp = new LayoutParams(
				(int) getResources().getDimension(R.dimen.in_coming_contact_photo_width),
				(int) getResources().getDimension(R.dimen.in_coming_contact_photo_height));
		contact = new ImageView(getContext());
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The fixed id must be set before the LEFT_OF and RIGHT_OF rules below read it, so the
		// targets and animation can be positioned relative to this placeholder.
		contact.setId(1000);
		// Invisible placeholder that the hangup and answer targets are positioned against
		contact.setVisibility(View.INVISIBLE);

		addView(contact, lp);

		LayoutParams hangupLayoutParams = new LayoutParams(
				(int) getResources().getDimension(R.dimen.in_coming_operta_height),
				(int) getResources().getDimension(R.dimen.in_coming_operta_height));
		hangup = new ImageView(getContext());
		hangup.setImageResource(R.drawable.ic_comingcall_target_decline);
		hangupLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		hangupLayoutParams.addRule(RelativeLayout.LEFT_OF, contact.getId());
		// The right margin keeps a gap between the decline target and the placeholder; the answer
		// target uses the same gap as a left margin.
		hangupLayoutParams.setMargins(
				0, 0,
				(int) getResources().getDimension(R.dimen.in_coming_operta_to_contact), 0);
		addView(hangup, hangupLayoutParams);

		LayoutParams answerLayoutParams = new LayoutParams(
				(int) getResources().getDimension(R.dimen.in_coming_operta_height),
				(int) getResources().getDimension(R.dimen.in_coming_operta_height));
		answer = new ImageView(getContext());
		answer.setImageResource(R.drawable.ic_comingcall_target_answer);
		answerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		answerLayoutParams.addRule(RelativeLayout.RIGHT_OF, contact.getId());
		answerLayoutParams.setMargins(
				(int) getResources().getDimension(R.dimen.in_coming_operta_to_contact),
				0, 0, 0);

		addView(answer, answerLayoutParams);

		Print.i(TAG, "R.dimen.contact_photo_width : " + getResources().getDimension(R.dimen.in_coming_contact_photo_width));

		LayoutParams animationLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		animationLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		animationLayoutParams.addRule(RelativeLayout.RIGHT_OF, contact.getId());

		// The frame animation runs only while attached to a window; the cast needs R.anim.incoming
		// to inflate to an AnimationDrawable, and reading the field works because it is assigned
		// before addView attaches the view.
		animation = new ImageView(getContext()){
			@Override
	        protected void onAttachedToWindow() {
	            super.onAttachedToWindow();
	            AnimationDrawable animationDrawable = (AnimationDrawable) animation
	    				.getDrawable();
	    		animationDrawable.start();
	        }
			@Override
	        protected void onDetachedFromWindow() {
	            super.onDetachedFromWindow();
	            AnimationDrawable animationDrawable = (AnimationDrawable) animation
	    				.getDrawable();
	    		animationDrawable.stop();
	        }
		};
		animation.setImageResource(R.anim.incoming);
		
		addView(animation, animationLayoutParams);
		
		// The handle container has the placeholder's size and centre rule, so it starts exactly
		// over the placeholder.
		LayoutParams contactRootParams = new LayoutParams((int) getResources()
				.getDimension(R.dimen.in_coming_contact_photo_width),
				(int) getResources()
						.getDimension(R.dimen.in_coming_contact_photo_height));
		contactRootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		contactRoot = new RelativeLayout(getContext());
		
		LayoutParams contactBGLp = new LayoutParams((int) getResources().getDimension(R.dimen.in_coming_photo_bg),
				(int) getResources().getDimension(R.dimen.in_coming_photo_bg));
		contactBGLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// From here on contact refers to the photo inside the handle, which is what drag
		// highlighting and setContactDrawable change.
		contact = new ImageView(getContext());
		contact.setImageResource(R.drawable.contact_header);
		
		contact.setPadding(
				(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding),
				(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding),
				(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding),
				(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding));
		contact.setBackgroundResource(R.drawable.incoming_normal);
		contactRoot.addView(contact, contactBGLp);
		
		// The listener is on the container, so the view passed to onTouch is the whole handle.
		contactRoot.setOnTouchListener(new ContactOnTouchListener());
		contactRoot.setPadding(
				(int) getResources().getDimension(R.dimen.in_coming_photo_padding),
				(int) getResources().getDimension(R.dimen.in_coming_photo_padding),
				(int) getResources().getDimension(R.dimen.in_coming_photo_padding),
				(int) getResources().getDimension(R.dimen.in_coming_photo_padding));
		contactRoot.setBackgroundResource(R.drawable.btn_comingcall_handle_normal);
		// Added last, the handle is drawn over the targets and the animation.
		addView(contactRoot, contactRootParams);

	}

	private Drawable drawable;

	private class ContactOnTouchListener implements View.OnTouchListener {

		/**
		 * Blocks repeated callbacks during one drag; each handle gets its own listener, so a
		 * rebuilt handle starts with it false.
		 */
		private boolean triggered;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getX();
			// Turns the touch position into an offset from the handle's centre: with width 200 and
			// getX 130, x is 30 and the handle shifts 30 pixels right so its centre sits under the
			// finger.
			x = x - (v.getWidth() / 2);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Print.d(TAG, "ACTION_DOWN");
				triggered = false;
				v.offsetLeftAndRight(x);
				// The handle's own background is removed for the drag; the rebuilt handle gets it
				// back.
				v.setBackgroundDrawable(null);
				break;
			case MotionEvent.ACTION_MOVE:
				
				Print.d(TAG, "ACTION_MOVE");
				v.offsetLeftAndRight(x);

				int answerLX = answer.getLeft();
				int answerRX = answer.getRight();
				// Target centres are in this layout's coordinates, the same space as v.getLeft,
				// since targets and handle are siblings; a target spanning 500 to 600 has centre
				// 550.
				int answerCenterX = answerLX + (answerRX - answerLX) / 2;

				int hangupLX = hangup.getLeft();
				int hangupRX = hangup.getRight();
				int hangupCenterX = hangupLX + (hangupRX - hangupLX) / 2;
				// Left edge of the handle's content inside its padding; with left 100, width 200
				// and padding 10 this is 110, and the answer test compares 110 + 200 - 30 = 280
				// against the answer centre.
				int VLX = v.getLeft()
						+ (int) getResources().getDimension(R.dimen.in_coming_photo_padding);
				// Reaching the decline target's centre wins over answer; a callback fires only once
				// per drag.
				if (VLX <= hangupCenterX) {
					Print.i(TAG, "hangup");
					contact.setBackgroundResource(R.drawable.incoming_hangup);
					if (listener != null && !triggered) {
						triggered = true;
						listener.hangup();
					}
				} else if (VLX + v.getWidth()
						- (int) getResources().getDimension(R.dimen.in_coming_photo_padding) * 3 >= answerCenterX) {
					Print.i(TAG, "answer");
					// The highlight stays until release replaces the handle, even if the finger
					// moves back.
					contact.setBackgroundResource(R.drawable.incoming_answer);
					if (listener != null && !triggered) {
						triggered = true;
						listener.answer();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				Print.d(TAG, "ACTION_UP");
				// Replace the dragged handle with a fresh one in the center
				removeView(v);
				// Rebuilds the handle as init does, except the photo comes from the stored
				// drawable when there is one.
				RelativeLayout.LayoutParams contactRootParams = new RelativeLayout.LayoutParams(
						(int) getResources()
								.getDimension(R.dimen.in_coming_contact_photo_width),
						(int) getResources()
								.getDimension(R.dimen.in_coming_contact_photo_height));
				contactRootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				contactRoot = new RelativeLayout(getContext());

				RelativeLayout.LayoutParams contactBGLp = new RelativeLayout.LayoutParams(
						(int) getResources().getDimension(R.dimen.in_coming_photo_bg),
						(int) getResources().getDimension(R.dimen.in_coming_photo_bg));
				contactBGLp.addRule(RelativeLayout.CENTER_IN_PARENT);
				contact = new ImageView(getContext());
				
				if(drawable != null){
					contact.setImageDrawable(drawable);
				} else {
					contact.setImageResource(R.drawable.contact_header);
				}

				contact.setPadding(
						(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding),
						(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding),
						(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding),
						(int) getResources().getDimension(R.dimen.in_coming_photo_bg_padding));
				contact.setBackgroundResource(R.drawable.incoming_normal);
				contactRoot.addView(contact, contactBGLp);
				contactRoot.setOnTouchListener(new ContactOnTouchListener());
				contactRoot.setPadding(
						(int) getResources().getDimension(R.dimen.in_coming_photo_padding),
						(int) getResources().getDimension(R.dimen.in_coming_photo_padding),
						(int) getResources().getDimension(R.dimen.in_coming_photo_padding),
						(int) getResources().getDimension(R.dimen.in_coming_photo_padding));
				contactRoot.setBackgroundResource(R.drawable.btn_comingcall_handle_normal);
				addView(contactRoot, contactRootParams);
			// ACTION_UP has no break and falls through into default, which only breaks.
			default:
				break;
			}
			v.invalidate();
			// Consuming every event, ACTION_DOWN included, is what keeps MOVE and UP events coming
			// to this listener.
			return true;
		}
	}

}
