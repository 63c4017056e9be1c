/*
 * Builds the header row of a moments list that carries a three-tab switcher. The constructor
 * inflates the layout, selects the tab matching the hosting FriendMomentActivity's current flag,
 * wires tab clicks to switchTab and gives the three tab labels one shared color state list.
 * setItemContent stores the profile id and hides the empty-list placeholder through update.
 * switchTab selects the clicked tab and, only under FriendMomentActivity, asks the activity to
 * switch moments.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.TopOfMoment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.widget.TabGroup;
import com.elvefen.faces.android.utility.Util;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import java.util.List;

public class TopMomentOpenItem implements MomentItem {	
	
	private String 			TAG = getClass().getSimpleName();
	private Context 					m_context;
	private View 						m_rootView;
	private final List<BaseMoment> 	m_momentList;
	private FrameLayout				mRlNoMoment;
	
	private int[] resoures = {R.drawable.moments_header_bg_001, R.drawable.moments_header_bg_002, R.drawable.moments_header_bg_003, R.drawable.moments_header_bg_004, R.drawable.moments_header_bg_005, R.drawable.moments_header_bg_006};
	private String 						m_freeppId;
	Transformation 						transformation = new RoundedTransformationBuilder()
	    .borderColor(Color.BLACK)
	    .borderWidthDp(2)
	    .cornerRadiusDp(12)
	    .oval(false)
	    .build();
	private LinearLayout tab0, tab1, tab2;
	private TabGroup tabGroup;
	private TextView tvOpen;
	private TextView tvFriend;
	private TextView tvMy;
	
	public TopMomentOpenItem(final Context context, List<BaseMoment> momentList) {
		m_context 		= context;
		m_momentList	= momentList;
		// Inflated with no parent; the adapter attaches the view it gets from getItemView.
		m_rootView 		= LayoutInflater.from(context).inflate(R.layout.item_moments_main_top_open, null, false);

		mRlNoMoment		= (FrameLayout) m_rootView.findViewById(R.id.rl_no_moment);		
		
		boolean showOpenAndTab = !(context instanceof UserMomentActivity);
		tab0 = (LinearLayout) m_rootView.findViewById(R.id.tab0);
		tab1 = (LinearLayout) m_rootView.findViewById(R.id.tab1);
		tab2 = (LinearLayout) m_rootView.findViewById(R.id.tab2);
		tabGroup = (TabGroup) m_rootView.findViewById(R.id.tabGroup);
		// Outside FriendMomentActivity the first tab is selected; inside it, the activity's
		// current flag decides, e.g. 2 selects the third tab.
		int flag = 0;
		int selectedFlag = flag;
		if (context instanceof FriendMomentActivity) {
			selectedFlag = ((FriendMomentActivity) context).getCurrentMomentFlag();
		}
		tabGroup.select(selectedFlag);
		tabGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// switchTab acts only on the ids tab0, tab1 and tab2; any other id is ignored.
				switchTab(id);
			}
		});
		
		tvOpen = (TextView) m_rootView.findViewById(R.id.tvOpen);
		tvFriend = (TextView) m_rootView.findViewById(R.id.tvFriend);
		tvMy = (TextView) m_rootView.findViewById(R.id.tvMy);
		
		int NOM_COLOR = m_context.getResources().getColor(R.color.trgb_ffa5a5a5);
		int ACTIVE_COLOR = m_context.getResources().getColor(R.color.theme_color_3);
		// Only two real colors exist: PRESSED_COLOR equals ACTIVE_COLOR and SELECTED_COLOR equals
		// NOM_COLOR.
		int PRESSED_COLOR = ACTIVE_COLOR;		
		int SELECTED_COLOR = NOM_COLOR;

		ColorStateList colorStates = createColorStateList(NOM_COLOR, ACTIVE_COLOR, PRESSED_COLOR, SELECTED_COLOR);
		
		// All three labels share one ColorStateList, so each label's color follows its own
		// pressed, selected and focused state.
		tvOpen.setTextColor(colorStates);
		tvFriend.setTextColor(colorStates);
		tvMy.setTextColor(colorStates);
	}

	
	@Override
	public View getItemView() {
		return m_rootView;
	}
	
	public void update(List<BaseMoment> momentList) {
		// The placeholder is hidden once the list holds more than the single TOP moment, and an
		// empty list throws IndexOutOfBoundsException.
		BaseMoment moment = momentList.get(0);
		List<?> types = moment.getMomentTypes();
		String typeName = ((BaseMoment.MomentType) types.get(0)).name();
		if (!(momentList.size() == 1 && typeName.equals("TOP"))) {
			mRlNoMoment.setVisibility(View.GONE);
		}
	}

	@Override
	public void setItemContent(BaseMoment moment, MomentAdapter momentAdapter) {
		TopOfMoment topOfMoment = (TopOfMoment) moment;
		// Stores the profile id for this item and refreshes the placeholder from the constructor's
		// list.
		m_freeppId = topOfMoment.getProfileId();
		topOfMoment.getBackgroundImagePath();
		
		BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getProfile(m_freeppId);

		update(m_momentList);		
		if (profile != null) {
			profile.getAvatarUrl();
			Util.getNameOrAlias(profile.getPid(), Util.getCurrentProfileId());
		}
		
		if (!(m_context instanceof UserMomentActivity)) {
			MomentsManager.getInstance().getDisplayTimelineEventCount();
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
	
	private void switchTab(int resId) {
		// Each tab id maps to its index 0 to 2; the visual selection changes in every host, but
		// only FriendMomentActivity is told to switch moments.
		switch (resId) {
		case R.id.tab0:
			tabGroup.select(0);
			if (m_context instanceof FriendMomentActivity) {
				((FriendMomentActivity)m_context).switchMoment(0);
			}
			break;
		case R.id.tab1:
			tabGroup.select(1);
			if (m_context instanceof FriendMomentActivity)
				((FriendMomentActivity)m_context).switchMoment(1);
			break;
		case R.id.tab2:
			tabGroup.select(2);
			if (m_context instanceof FriendMomentActivity)
				((FriendMomentActivity) m_context).switchMoment(2);
			break;
		default:
			break;
		}
	}
	private ColorStateList createColorStateList(int NOM_COLOR, int ACTIVE_COLOR, int PRESSED_COLOR, int SELECTED_COLOR) {
	    // colors[i] is paired with states[i], so both arrays must keep the same length and order.
	    int[] colors = new int[] 
	    						{
	    		ACTIVE_COLOR, 
	    		ACTIVE_COLOR, 
	    		PRESSED_COLOR, 
	    		NOM_COLOR, 
	    		PRESSED_COLOR, 
	    		SELECTED_COLOR,
	    		NOM_COLOR
	    						};
	    // ColorStateList uses the first state set that the view's state contains, so order
	    // decides: pressed+enabled and selected+enabled give ACTIVE_COLOR, enabled+focused gives
	    // PRESSED_COLOR, plain enabled gives NOM_COLOR, and the empty set catches the rest. E.g.
	    // an enabled, selected, unpressed label gets ACTIVE_COLOR, and an enabled unselected one
	    // gets NOM_COLOR.
	    int[][] states = new int[][] 
	    						{
	    		new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled}, 
	    		new int[]{ android.R.attr.state_selected, android.R.attr.state_enabled},
	    		new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused},
	    		new int[]{ android.R.attr.state_enabled},
	    		new int[]{ android.R.attr.state_focused},
	    		new int[]{ android.R.attr.state_window_focused},
	    		new int[]{}
	    						};
	    return new ColorStateList(states, colors);
	}
}
