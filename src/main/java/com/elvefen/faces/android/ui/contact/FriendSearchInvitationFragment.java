/*
 * Shows three invite rows (SMS, email, other) and sends clicks on all of them to one listener
 * supplied from outside. The listener is attached only in onCreateView, so setOnClickListener must
 * be called before the view is created. A listener set later, or none at all, leaves the rows
 * without click handling.
 */
package com.elvefen.faces.android.ui.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;

public class FriendSearchInvitationFragment extends Fragment {
	
	RelativeLayout rl_sms;
	RelativeLayout rl_email;
	RelativeLayout rl_other;
	
	View.OnClickListener onClickListener = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_friend_invitation, container, false);
		rl_sms = (RelativeLayout) view.findViewById(R.id.rl_invite_sms);
		rl_email = (RelativeLayout) view.findViewById(R.id.rl_invite_email);
		rl_other = (RelativeLayout) view.findViewById(R.id.rl_invite_other);
		
		if (onClickListener != null) {
			rl_sms.setOnClickListener(onClickListener);
			rl_email.setOnClickListener(onClickListener);
			rl_other.setOnClickListener(onClickListener);
		}
		return view;
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener  = listener;
	}
}
